package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Display state shared by the painters: the display option word (layout in
 * {@link DispOptConsts}) and the drawing quality. Only the part used by the line
 * painter so far.
 */
public class MolPainterCommon implements DispOptConsts {

    private int dispopts = 0;
    private int dispQuality = 1;

    public int getDispopts() {
        return dispopts;
    }

    public void setDispopts(int opts) {
        dispopts = opts;
    }

    /**
     * Sets the bits of the display options selected by a mask.
     */
    public void setDispopts(int opts, int mask) {
        dispopts = (dispopts & ~mask) | (opts & mask);
    }

    /**
     * Returns the rendering style bits: WIREFRAME, WIREKNOBS, STICKS, BALLSTICK or
     * SPACEFILL.
     */
    public int getRenderingStyle() {
        return dispopts & RENDERING_MASK;
    }

    /**
     * Returns the drawing quality: 0 low, 1 high (antialiased).
     */
    public int getDispQuality() {
        return dispQuality;
    }

    public void setDispQuality(int q) {
        dispQuality = q;
    }

    /**
     * Turns antialiasing on or off; it is only turned on at high quality.
     */
    public void setAntialiasing(Graphics g, boolean on) {
        GraphicsUtil.setAntialias(g, on && dispQuality > 0);
    }

    /**
     * Returns the shades to draw an atom or bond with.
     *
     * @param atom   the atom (null for bonds and arrows)
     * @param color  the color to shade, or null for the foreground of the colors
     * @param colors the colors of the painter
     */
    public Shades getShades(MolAtom atom, Color color, ColorCollection colors) {
        Color c = color != null ? color : colors != null ? colors.getForeground() : Color.black;
        return new Shades(c);
    }
}
