package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * The colors a painter draws with: foreground (lines, labels), background,
 * selection and highlight, and the CPK colors of the elements.
 */
public class ColorCollection implements java.io.Serializable {

    private Color foreground;
    private Color background;
    /**
     * These defaults stay until the setters replace them; foreground and background always come
     * from the constructor.
     */
    private Color selectionColor = new Color(0x3060ff);
    private Color highlightColor = new Color(0x00c000);

    /**
     * CPK colors by atomic number (index 0: any/unknown atom); elements past the
     * table are drawn in pink.
     */
    private static final int[] CPK = {
        0xff1493, // 0 any
        0xffffff, 0xd9ffff, 0xcc80ff, 0xc2ff00, 0xffb5b5, // H He Li Be B
        0x909090, 0x3050f8, 0xff0d0d, 0x90e050, 0xb3e3f5, // C N O F Ne
        0xab5cf2, 0x8aff00, 0xbfa6a6, 0xf0c8a0, 0xff8000, // Na Mg Al Si P
        0xffff30, 0x1ff01f, 0x80d1e3, 0x8f40d4, 0x3dff00, // S Cl Ar K Ca
        0xe6e6e6, 0xbfc2c7, 0xa6a6ab, 0x8a99c7, 0x9c7ac7, // Sc Ti V Cr Mn
        0xe06633, 0xf090a0, 0x50d050, 0xc88033, 0x7d80b0, // Fe Co Ni Cu Zn
        0xc28f8f, 0x668f8f, 0xbd80e3, 0xffa100, 0xa62929, // Ga Ge As Se Br
        0x5cb8d1, 0x702eb0, 0x00ff00, 0x94ffff, 0x94e0e0, // Kr Rb Sr Y Zr
        0x73c2c9, 0x54b5b5, 0x3b9e9e, 0x248f8f, 0x0a7d8c, // Nb Mo Tc Ru Rh
        0x006985, 0xc0c0c0, 0xffd98f, 0xa67573, 0x668080, // Pd Ag Cd In Sn
        0x9e63b5, 0xd47a00, 0x940094, 0x429eb0          // Sb Te I Xe
    };

    /** Pink for elements without an own color. */
    private static final int OTHER = 0xff1493;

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

    public Color getSelectionColor() {
        return selectionColor;
    }

    public void setSelectionColor(Color c) {
        selectionColor = c;
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(Color c) {
        highlightColor = c;
    }

    /**
     * Whether the background is dark, so light element colors show on it.
     */
    public boolean isDarkBackground() {
        Color b = background;
        // Luma with weights 299, 587 and 114 per mille. Example: Color(100,100,100) gives 100 and
        // counts as dark, while white gives 255. A null background counts as light.
        return b != null && (b.getRed() * 299 + b.getGreen() * 587 + b.getBlue() * 114) / 1000 < 128;
    }

    /**
     * Returns the CPK color of an element.
     *
     * @param atno the atomic number
     * @param dark true for drawing on a dark background; on a light one the
     *             light colors (carbon, hydrogen, halogens, ...) are darkened so
     *             that labels stay readable
     */
    public static Color getColor(int atno, boolean dark) {
        // CPK has 55 entries, so atomic numbers 0 to 54 are looked up; negative or larger ones
        // fall back to OTHER.
        int rgb = (atno >= 0 && atno < CPK.length) ? CPK[atno] : OTHER;
        if (dark) {
            // On a dark background the table color is used unchanged.
            return new Color(rgb);
        }
        if (atno == 6 || atno == 1) {
            return Color.black;
        }
        Color c = new Color(rgb);
        // Scale bright colors down until their luminance allows reading on white.
        int lum = (c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114) / 1000;
        // Example: chlorine 0x1ff01f has luminance 153, so f = 120/153 ≈ 0.784 and the color
        // becomes (24,188,24). The hue is kept, and truncation keeps the result at or below 120.
        // Oxygen, at 85, stays unchanged.
        if (lum > 120) {
            double f = 120.0 / lum;
            c = new Color((int) (c.getRed() * f), (int) (c.getGreen() * f), (int) (c.getBlue() * f));
        }
        return c;
    }
}
