package beldetia.marvin.sketch.swing.templates;

import java.awt.Color;

/**
 * How template icons are drawn: icon size in pixels, atom label size, background,
 * S-group display mode (0: as stored, 1: expanded, 2: contracted) and the scale used
 * for a lone atom or bond, which would otherwise be blown up to the icon size.
 */
public class TemplateDisplayOption implements java.io.Serializable {

    private int size;
    private double atomSize = 0.4;
    /**
     * Color is serializable, so this field does not keep the options from being serialized.
     */
    private Color background = Color.white;
    /**
     * Any int is stored; the value is not checked against 0 to 2.
     */
    private int displayMode = 0;
    /**
     * A lone atom or bond is drawn at this scale, 28.0 unless it is changed.
     */
    private double simpleMoleculeScale = 28.0;

    /**
     * @param size icon width and height in pixels
     */
    public TemplateDisplayOption(int size) {
        // The size is not checked; a zero or negative size is stored as given.
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public double getAtomSize() {
        return atomSize;
    }

    public void setAtomSize(double atomSize) {
        this.atomSize = atomSize;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public double getSimpleMoleculeScale() {
        return simpleMoleculeScale;
    }

    public void setSimpleMoleculeScale(double simpleMoleculeScale) {
        this.simpleMoleculeScale = simpleMoleculeScale;
    }
}
