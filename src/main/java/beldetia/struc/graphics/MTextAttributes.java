package beldetia.struc.graphics;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

/**
 * Formatting attributes of a run of text in an {@link MTextDocument}: sub level
 * (negative = subscript, positive = superscript, 0 = normal), foreground color,
 * base font, scale of the font, horizontal offset before the run (<code>dx</code>)
 * and vertical offset (<code>dy</code>); offsets are in units of the scaled font size,
 * <code>dy</code> is positive upwards.
 * <p>
 * The <code>set</code> mask tells which attributes carry a value. For the attributes
 * of a section it marks the attributes that differ from the defaults; for the
 * attributes of a range (see {@link MTextDocument#getAttributes(int, int, int)}) it marks
 * the attributes that are the same in the whole range; for attributes to apply
 * (see {@link MTextDocument#setAttributes(int, int, MTextAttributes)}) it marks the
 * attributes to change.
 * Instances are immutable.
 */
public class MTextAttributes implements Serializable
{
    private static final long serialVersionUID = -4215160396744419075L;

    /** Mask bit: sub level, scale and the offsets. */
    public static final int SET_SUBLEVEL = 1;
    /** Mask bit: foreground color. */
    public static final int SET_FOREGROUND = 2;
    /** Mask bit: font family. */
    public static final int SET_FAMILY = 4;
    /** Mask bit: bold style. */
    public static final int SET_BOLD = 8;
    /** Mask bit: italic style. */
    public static final int SET_ITALIC = 16;
    /** Mask bit: font size. */
    public static final int SET_SIZE = 32;
    /** All font bits. */
    public static final int SET_FONT = SET_FAMILY | SET_BOLD | SET_ITALIC | SET_SIZE;
    /** All bits. */
    public static final int SET_ALL = SET_SUBLEVEL | SET_FOREGROUND | SET_FONT;

    /** Default attributes: nothing set. */
    public static final MTextAttributes DEFAULT = new MTextAttributes();

    private final int set;
    private final byte subLevel;
    private final Color foreground;
    private final MFont baseFont;
    private final double scale;
    private final double dx;
    private final double dy;

    /**
     * Creates the default attributes.
     */
    public MTextAttributes()
    {
	this(0, (byte) 0, null, null, 1.0, 0.0, 0.0);
    }

    /**
     * Creates attributes.
     *
     * @param set      mask of the attributes that carry a value (SET_XXX bits)
     * @param subLevel sub level
     * @param fg       foreground color, null for the default
     * @param baseFont base font, null for the default font of the document
     * @param scale    scale of the font
     * @param dx       horizontal offset before the run
     * @param dy       vertical offset, upwards
     */
    public MTextAttributes(int set, byte subLevel, Color fg, MFont baseFont,
			   double scale, double dx, double dy)
    {
	this.set = set;
	this.subLevel = subLevel;
	this.foreground = fg;
	this.baseFont = baseFont;
	this.scale = scale;
	this.dx = dx;
	this.dy = dy;
    }

    public int getSet()
    {
	return set;
    }

    public byte getSubLevel()
    {
	return subLevel;
    }

    public Color getForeground()
    {
	return foreground;
    }

    public MFont getBaseFont()
    {
	return baseFont;
    }

    public double getScale()
    {
	return scale;
    }

    public double getDx()
    {
	return dx;
    }

    public double getDy()
    {
	return dy;
    }

    /**
     * Returns the font used for drawing: the base font (or the given default) scaled.
     */
    public MFont getEffectiveFont(MFont defaultFont)
    {
	MFont f = baseFont != null ? baseFont : defaultFont;
	// Exactly 1.0 returns the font object itself. With no base font and a null defaultFont this
	// returns null at scale 1.0 and throws NullPointerException at any other scale.
	if (scale == 1.0) {
	    return f;
	}
	return new MFont(f.getFamily(), f.getStyle(), f.getSizeDouble() * scale);
    }

    /**
     * Tests whether all values are the defaults.
     */
    public boolean isDefault()
    {
	return subLevel == 0 && foreground == null && baseFont == null
	    && scale == 1.0 && dx == 0.0 && dy == 0.0;
    }

    /**
     * Tests whether the font is the default font.
     *
     * @param defaultFont the default font of the document
     */
    public boolean isFontDefault(MFont defaultFont)
    {
	return baseFont == null || baseFont.equals(defaultFont);
    }

    /**
     * Tests whether the base font is neither bold nor italic
     * (the default font counts as regular).
     */
    public boolean isFontRegular()
    {
	return baseFont == null || baseFont.getStyle() == Font.PLAIN;
    }

    /**
     * Returns the attributes of text continuing this run: the same, without the
     * horizontal offset that only applies before the first character of a run.
     */
    public MTextAttributes createNext()
    {
	// Without dx the same instance is returned. dy is kept because the vertical offset applies to
	// every character of the run.
	if (dx == 0.0) {
	    return this;
	}
	return new MTextAttributes(set, subLevel, foreground, baseFont, scale, 0.0, dy);
    }

    /**
     * Returns these attributes changed by the attributes set in <code>at</code>.
     *
     * @param at          the attributes to apply; only the attributes of its mask are used
     * @param prev        attributes the result starts from before this one is applied,
     *                    or null
     * @param defaultFont the default font of the document
     * @param doc         the document (may be null)
     * @return the combined attributes, with the mask of the non-default values
     */
    public MTextAttributes createCompatible(MTextAttributes at, MTextAttributes prev,
					    MFont defaultFont, MTextDocument doc)
    {
	// With prev null this is this.apply(at). The mask of the result marks the non-default values
	// of the result, not the mask of at.
	MTextAttributes base = prev != null ? prev.apply(this, defaultFont) : this;
	return base.apply(at, defaultFont);
    }

    /**
     * Returns <code>at</code> completed with the defaults for the attributes named in
     * <code>flags</code>: a missing base font becomes the default font, and the
     * mask gets the flags.
     *
     * @param at          the attributes to complete
     * @param defaultFont the default font of the document
     * @param doc         the document (may be null)
     * @param flags       SET_XXX bits to fill in
     */
    public MTextAttributes getCompatibleAttributes(MTextAttributes at, MFont defaultFont,
						   MTextDocument doc, int flags)
    {
	MTextAttributes a = at != null ? at : this;
	MFont f = a.baseFont;
	// Only a missing font is filled in. The other flags enter the mask with the values as they
	// are.
	if (f == null && (flags & SET_FONT) != 0) {
	    f = defaultFont;
	}
	return new MTextAttributes(a.set | flags, a.subLevel, a.foreground, f,
				   a.scale, a.dx, a.dy);
    }

    /**
     * Applies the attributes set in <code>at</code> to this one.
     * A resulting font equal to the default font is stored as null (default).
     */
    MTextAttributes apply(MTextAttributes at, MFont defaultFont)
    {
	if (at == null) {
	    return this;
	}
	int m = at.set;
	byte sl = subLevel;
	double sc = scale, x = dx, y = dy;
	// SET_SUBLEVEL carries sub level, scale, dx and dy as one group. They are taken from at
	// together or not at all.
	if ((m & SET_SUBLEVEL) != 0) {
	    sl = at.subLevel;
	    sc = at.scale;
	    x = at.dx;
	    y = at.dy;
	}
	Color fg = (m & SET_FOREGROUND) != 0 ? at.foreground : foreground;
	MFont f = baseFont;
	// Each font bit takes its part from the font of at and the rest from the current font. A null
	// font on either side stands for defaultFont. For example, a current bold font of size 12 with
	// at masking only SET_SIZE at size 14 gives the same family, still bold, at size 14.
	if ((m & SET_FONT) != 0) {
	    MFont from = at.baseFont != null ? at.baseFont : defaultFont;
	    MFont cur = baseFont != null ? baseFont : defaultFont;
	    String family = (m & SET_FAMILY) != 0 ? from.getFamily() : cur.getFamily();
	    int style = cur.getStyle();
	    if ((m & SET_BOLD) != 0) {
		// Only the bold bit is replaced. For example, a current style of BOLD | ITALIC (3) with a
		// plain font in at gives ITALIC (2).
		style = (style & ~Font.BOLD) | (from.getStyle() & Font.BOLD);
	    }
	    if ((m & SET_ITALIC) != 0) {
		style = (style & ~Font.ITALIC) | (from.getStyle() & Font.ITALIC);
	    }
	    double size = (m & SET_SIZE) != 0 ? from.getSizeDouble() : cur.getSizeDouble();
	    f = new MFont(family, style, size);
	    // A font equal to the document default is stored as null. normalized then leaves SET_FONT
	    // clear, and the run follows later changes of the default font.
	    if (f.equals(defaultFont)) {
		f = null;
	    }
	}
	return normalized(sl, fg, f, sc, x, y);
    }

    /**
     * Creates attributes whose mask marks the non-default values.
     */
    static MTextAttributes normalized(byte sl, Color fg, MFont f, double sc,
				      double x, double y)
    {
	int m = 0;
	// The mask is rebuilt from the values, so any mask the caller had is dropped. A non-null font
	// sets all four font bits at once.
	if (sl != 0 || sc != 1.0 || x != 0.0 || y != 0.0) {
	    m |= SET_SUBLEVEL;
	}
	if (fg != null) {
	    m |= SET_FOREGROUND;
	}
	if (f != null) {
	    m |= SET_FONT;
	}
	return new MTextAttributes(m, sl, fg, f, sc, x, y);
    }

    /**
     * Returns the mask of the attributes whose values equal those of <code>a</code>.
     */
    int sameMask(MTextAttributes a)
    {
	int m = 0;
	if (subLevel == a.subLevel && scale == a.scale && dx == a.dx && dy == a.dy) {
	    m |= SET_SUBLEVEL;
	}
	if (foreground == null ? a.foreground == null : foreground.equals(a.foreground)) {
	    m |= SET_FOREGROUND;
	}
	MFont f1 = baseFont, f2 = a.baseFont;
	if (f1 == null ? f2 == null : f1.equals(f2)) {
	    m |= SET_FONT;
	} else if (f1 != null && f2 != null) {
	    if (f1.getFamily().equals(f2.getFamily())) {
		m |= SET_FAMILY;
	    }
	    if ((f1.getStyle() & Font.BOLD) == (f2.getStyle() & Font.BOLD)) {
		m |= SET_BOLD;
	    }
	    if ((f1.getStyle() & Font.ITALIC) == (f2.getStyle() & Font.ITALIC)) {
		m |= SET_ITALIC;
	    }
	    if (f1.getSizeDouble() == f2.getSizeDouble()) {
		m |= SET_SIZE;
	    }
	}
	return m;
    }

    /**
     * Tests whether the values (not the mask) are equal.
     */
    public boolean equals(Object o)
    {
	// The masks are not compared, so attributes with equal values but different masks are equal.
	return o instanceof MTextAttributes && sameMask((MTextAttributes) o) == SET_ALL;
    }

    public int hashCode()
    {
	// Built only from values that equals compares, so equal attributes hash alike. Scale and
	// offsets are left out.
	return subLevel * 31 + (foreground != null ? foreground.hashCode() : 0)
	    + (baseFont != null ? baseFont.hashCode() * 7 : 0);
    }

    public String toString()
    {
	return "MTextAttributes[set=" + set + ",subL=" + subLevel + ",fg=" + foreground
	    + ",font=" + baseFont + ",scale=" + scale + ",dx=" + dx + ",dy=" + dy + "]";
    }
}
