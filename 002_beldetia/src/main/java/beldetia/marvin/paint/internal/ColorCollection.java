package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * The colors a painter draws with: foreground (lines, labels) and background.
 */
public class ColorCollection {

    private Color foreground;
    private Color background;

    /**
     * Creates black on white.
     */
    public ColorCollection() {
        this(Color.black, Color.white);
    }

    public ColorCollection(Color foreground, Color background) {
        this.foreground = foreground;
        this.background = background;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color c) {
        foreground = c;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color c) {
        background = c;
    }
}
