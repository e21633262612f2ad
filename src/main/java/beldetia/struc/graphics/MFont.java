package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;

import java.awt.Font;
import java.io.Serializable;

/**
 * A font description with a fractional size: family, style
 * (<code>Font.PLAIN</code>, <code>BOLD</code>, <code>ITALIC</code> or their sum)
 * and size in points. The AWT font is made on demand.
 * The string form is <code>family-STYLE-size</code>, for example
 * <code>SansSerif-BOLD-10.5</code>, as accepted by {@link #MFont(String)}.
 */
public class MFont implements Serializable
{
    /**
     * The string form is what gets reparsed, so changes to toString and MFont(String) must stay in
     * step.
     */
    private static final long serialVersionUID = 2519271416720581733L;

    /** The family used when a description names none. */
    public static final String DEFAULT_FAMILY = "SansSerif";

    /** The size used when a description names none. */
    public static final double DEFAULT_SIZE = 10.0;

    private final String family;
    private final int style;
    private final double size;
    private transient Font awtFont;

    /**
     * Creates a font.
     *
     * @param family font family name
     * @param style  font style: a sum of Font.BOLD and Font.ITALIC, or Font.PLAIN
     * @param size   size in points
     */
    public MFont(String family, int style, double size)
    {
	this.family = family != null ? family : DEFAULT_FAMILY;
	// Only the BOLD and ITALIC bits are kept, so toString always meets one of its four cases.
	this.style = style & (Font.BOLD | Font.ITALIC);
	this.size = size;
    }

    /**
     * Creates a font from its string form <code>family-style-size</code>.
     * The style is PLAIN, BOLD, ITALIC or BOLDITALIC (any case); style and size may be
     * omitted, e.g. <code>Serif-12</code> or <code>Serif</code>.
     *
     * @param s the description
     * @throws IllegalArgumentException if the size is not a number
     */
    public MFont(String s)
    {
	String fam = s.trim();
	int st = Font.PLAIN;
	double sz = DEFAULT_SIZE;
	int i = fam.lastIndexOf('-');
	// A dash at position 0 is part of the family, not a separator, so "-Foo" stays a family name.
	if (i > 0) {
	    String last = fam.substring(i + 1).trim();
	    // The last part counts as a size only if it starts with a digit or '.'. Otherwise it may
	    // still be a style or part of the family.
	    if (last.length() > 0 && (Character.isDigit(last.charAt(0)) || last.charAt(0) == '.')) {
		try {
		    sz = Double.parseDouble(last);
		} catch (NumberFormatException e) {
		    throw new IllegalArgumentException("bad font size in " + s);
		}
		fam = fam.substring(0, i);
		i = fam.lastIndexOf('-');
	    }
	}
	// After a size was cut off, i points to the dash before the style, if there is one.
	if (i > 0) {
	    int parsed = parseStyle(fam.substring(i + 1).trim());
	    // A part that is not a style name stays in the family, so "Times-Roman-12" gives family
	    // "Times-Roman", plain, size 12.
	    if (parsed >= 0) {
		st = parsed;
		fam = fam.substring(0, i);
	    }
	}
	// An empty family (for example, from "-12") falls back to the default.
	family = fam.length() > 0 ? fam : DEFAULT_FAMILY;
	style = st;
	size = sz;
    }

    /** Returns the style for a name, or -1 if it is not a style name. */
    private static int parseStyle(String name)
    {
	String n = name.toUpperCase();
	if (n.equals("PLAIN")) {
	    return Font.PLAIN;
	} else if (n.equals("BOLD")) {
	    return Font.BOLD;
	} else if (n.equals("ITALIC")) {
	    return Font.ITALIC;
	} else if (n.equals("BOLDITALIC")) {
	    return Font.BOLD | Font.ITALIC;
	}
	return -1;
    }

    public String getFamily()
    {
	return family;
    }

    public int getStyle()
    {
	return style;
    }

    public boolean isBold()
    {
	return (style & Font.BOLD) != 0;
    }

    public boolean isItalic()
    {
	return (style & Font.ITALIC) != 0;
    }

    public double getSizeDouble()
    {
	return size;
    }

    /**
     * Returns the AWT font with the fractional size.
     */
    public Font getAWTFont()
    {
	// awtFont is transient, so it is rebuilt here after deserialization.
	if (awtFont == null) {
	    awtFont = GraphicsUtil.newFont(family, style, (float) size);
	}
	return awtFont;
    }

    /**
     * Returns a font of the same family and size with another style.
     */
    public MFont deriveStyle(int newStyle)
    {
	// The constructor masks extra style bits, so a style with other bits set yields a new object
	// with the masked style.
	return newStyle == style ? this : new MFont(family, newStyle, size);
    }

    public boolean equals(Object o)
    {
	if (!(o instanceof MFont)) {
	    return false;
	}
	MFont f = (MFont) o;
	return family.equals(f.family) && style == f.style && size == f.size;
    }

    public int hashCode()
    {
	return family.hashCode() * 31 + style * 7 + Double.hashCode(size);
    }

    /**
     * Returns the string form accepted by {@link #MFont(String)}.
     */
    public String toString()
    {
	String st;
	switch (style) {
	case Font.BOLD: st = "BOLD"; break;
	case Font.ITALIC: st = "ITALIC"; break;
	case Font.BOLD | Font.ITALIC: st = "BOLDITALIC"; break;
	default: st = "PLAIN"; break;
	}
	// Whole sizes print without ".0": 10.0 gives "10" and 10.5 gives "10.5". Both parse back to
	// the same size.
	String sz = size == Math.rint(size) ? String.valueOf((long) size) : String.valueOf(size);
	return family + "-" + st + "-" + sz;
    }
}
