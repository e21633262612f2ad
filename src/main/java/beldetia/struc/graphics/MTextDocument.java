package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Rich text: a string divided into sections, each with its own
 * {@link MTextAttributes}. There is always at least one section, the first one
 * starts at 0, and no section is empty unless the whole text is.
 * <p>
 * String form ({@link #toString()}, {@link #readFromString(String)}): text runs
 * preceded by attribute blocks in braces, e.g.
 * <code>H{subL=-1,scale=0.7,dy=-0.4}2{subL=0,scale=1,dy=0}O</code>. A block changes
 * the listed attributes of the text that follows; keys are <code>subL</code>,
 * <code>scale</code>, <code>dx</code>, <code>dy</code>, <code>fg=#rrggbb</code> (or
 * <code>fg=none</code>), <code>font=family</code>, <code>size=points</code>,
 * <code>bold</code>/<code>nobold</code>, <code>italic</code>/<code>noitalic</code> and
 * <code>deffont</code> (back to the default font). A leading block starting with
 * <code>D </code> sets the default font of the document with the same font keys.
 * The characters <code>{ } \</code> of the text are escaped with a backslash.
 */
public class MTextDocument implements Serializable
{
    private static final long serialVersionUID = 6046452335307409286L;

    /** The default font of new documents. */
    public static final MFont DEFAULT_FONT = new MFont(MFont.DEFAULT_FAMILY, Font.PLAIN,
						       MFont.DEFAULT_SIZE);

    private StringBuilder text;
    private List<Section> sections;
    private MFont defaultFont;

    /**
     * The shared off-screen graphics is created on first use and guarded by the class lock.
     */
    private static Graphics2D scratchGraphics;

    /**
     * Creates an empty document with the default font.
     */
    public MTextDocument()
    {
	text = new StringBuilder();
	sections = new ArrayList<Section>();
	sections.add(new Section(0, MTextAttributes.DEFAULT));
	defaultFont = DEFAULT_FONT;
    }

    /**
     * Copy constructor.
     */
    public MTextDocument(MTextDocument doc)
    {
	// Sections are mutable and read the text of their enclosing document, so each copy needs its
	// own sections. The attribute objects are shared.
	text = new StringBuilder(doc.text);
	sections = new ArrayList<Section>(doc.sections.size());
	for (Section s : doc.sections) {
	    sections.add(new Section(s.position, s.attributes));
	}
	defaultFont = doc.defaultFont;
    }

    //------------------------------------------------------------------------------
    //                         plain text access
    //------------------------------------------------------------------------------

    public int length()
    {
	return text.length();
    }

    public char charAt(int i)
    {
	return text.charAt(i);
    }

    public boolean endsWith(char c)
    {
	return text.length() > 0 && text.charAt(text.length() - 1) == c;
    }

    public String substring(int start, int end)
    {
	return text.substring(start, end);
    }

    /**
     * Returns the text without formatting.
     */
    public String getPlainText()
    {
	return text.toString();
    }

    /**
     * Replaces the text with unformatted text.
     */
    public void setPlainText(String s)
    {
	text.setLength(0);
	text.append(s);
	// All attributes are dropped, but the default font stays.
	sections.clear();
	sections.add(new Section(0, MTextAttributes.DEFAULT));
    }

    public MFont getDefaultFont()
    {
	return defaultFont;
    }

    public void setDefaultFont(MFont f)
    {
	defaultFont = f != null ? f : DEFAULT_FONT;
	// explicit fonts that became equal to the default are default from now on
	for (Section s : sections) {
	    MTextAttributes at = s.attributes;
	    if (at.getBaseFont() != null && at.getBaseFont().equals(defaultFont)) {
		s.attributes = MTextAttributes.normalized(at.getSubLevel(), at.getForeground(),
			null, at.getScale(), at.getDx(), at.getDy());
	    }
	}
	// Sections whose fonts just became null may now equal their neighbours.
	mergeSections();
    }

    //------------------------------------------------------------------------------
    //                            sections
    //------------------------------------------------------------------------------

    public int getSectionCount()
    {
	return sections.size();
    }

    public Section getSection(int i)
    {
	return sections.get(i);
    }

    /**
     * Returns the index of the section holding the character at <code>pos</code>.
     * Positions at or after the end give the last section.
     */
    public int getSectionIndexOfCharAt(int pos)
    {
	// This searches for the last section with position <= pos, and mid rounds up so that lo = mid
	// always progresses. With positions {0, 3, 7}, pos 5 gives 1, pos 7 and pos 100 give 2, and a
	// negative pos gives 0.
	int lo = 0, hi = sections.size() - 1;
	while (lo < hi) {
	    int mid = (lo + hi + 1) >>> 1;
	    if (sections.get(mid).position <= pos) {
		lo = mid;
	    } else {
		hi = mid - 1;
	    }
	}
	return lo;
    }

    private int sectionEnd(int i)
    {
	return i + 1 < sections.size() ? sections.get(i + 1).position : text.length();
    }

    /**
     * Returns the attributes of a range.
     * The mask of the result marks the attributes that are the same in the whole
     * range, the values are those of its first section.
     *
     * @param start first character
     * @param len   length of the range; 0 gives the attributes at <code>start</code>
     * @param flags SET_XXX bits whose defaults are filled in, see
     *              {@link MTextAttributes#getCompatibleAttributes}
     */
    public MTextAttributes getAttributes(int start, int len, int flags)
    {
	int first = getSectionIndexOfCharAt(start);
	MTextAttributes at = sections.get(first).attributes;
	int mask = MTextAttributes.SET_ALL;
	// With len 0 only the section at start counts; otherwise it is the section of the last
	// character.
	int last = len > 0 ? getSectionIndexOfCharAt(start + len - 1) : first;
	for (int i = first + 1; i <= last; i++) {
	    mask &= at.sameMask(sections.get(i).attributes);
	}
	MTextAttributes r = new MTextAttributes(mask, at.getSubLevel(), at.getForeground(),
		at.getBaseFont(), at.getScale(), at.getDx(), at.getDy());
	if (flags != 0) {
	    r = r.getCompatibleAttributes(r, defaultFont, this, flags);
	}
	return r;
    }

    /**
     * Changes the attributes of a range: the attributes set in <code>at</code> are
     * applied to every section in it.
     */
    public void setAttributes(int start, int len, MTextAttributes at)
    {
	if (len <= 0 || at == null) {
	    return;
	}
	// Splitting at both ends confines the change to the range. A start at or past the end splits
	// nothing and changes nothing.
	int end = Math.min(start + len, text.length());
	int i0 = splitAt(start);
	int i1 = splitAt(end);
	for (int i = i0; i < i1; i++) {
	    Section s = sections.get(i);
	    s.attributes = s.attributes.apply(at, defaultFont);
	}
	mergeSections();
    }

    /**
     * Makes a section start at <code>pos</code>; returns its index (the section count
     * for the end of the text).
     */
    private int splitAt(int pos)
    {
	// The end of the text needs no section; the index past the last section serves as the
	// exclusive bound.
	if (pos >= text.length()) {
	    return sections.size();
	}
	int i = getSectionIndexOfCharAt(pos);
	Section s = sections.get(i);
	if (s.position == pos) {
	    return i;
	}
	// The new section goes right after the one it splits, which keeps positions ascending.
	sections.add(i + 1, new Section(pos, s.attributes.createNext()));
	return i + 1;
    }

    /**
     * Drops empty sections and joins a section to the previous one when it only
     * continues it (same attributes, no offset of its own).
     */
    private void mergeSections()
    {
	// The loop runs backwards so removals do not shift the indices still to visit, and at least
	// one section is kept. A section is empty when the next one starts at or before it.
	for (int i = sections.size() - 1; i >= 0 && sections.size() > 1; i--) {
	    if (sections.get(i).position >= sectionEnd(i)) {
		sections.remove(i);
	    }
	}
	// For empty text there is one default section again, so the attributes of removed text do not
	// linger.
	if (text.length() == 0) {
	    sections.clear();
	    sections.add(new Section(0, MTextAttributes.DEFAULT));
	    return;
	}
	// This keeps the rule that the first section starts at 0.
	sections.get(0).position = 0;
	for (int i = sections.size() - 1; i > 0; i--) {
	    MTextAttributes prev = sections.get(i - 1).attributes;
	    if (sections.get(i).attributes.equals(prev.createNext())) {
		sections.remove(i);
	    }
	}
    }

    //------------------------------------------------------------------------------
    //                              editing
    //------------------------------------------------------------------------------

    /**
     * Inserts text.
     *
     * @param pos position of the insertion
     * @param s   the text
     * @param at  attributes of the new text, or null to continue the section before
     *            <code>pos</code> (the first section at position 0)
     */
    public void insert(int pos, String s, MTextAttributes at)
    {
	int len = s.length();
	if (len == 0) {
	    return;
	}
	if (at == null) {
	    // With null attributes the new text joins the section holding the character before pos,
	    // because only later sections move; at 0, section 0 takes it. No section is added, so
	    // nothing needs merging.
	    int k = pos > 0 ? getSectionIndexOfCharAt(pos - 1) : 0;
	    text.insert(pos, s);
	    for (int i = k + 1; i < sections.size(); i++) {
		sections.get(i).position += len;
	    }
	    return;
	}
	// Sections from the split on move behind the new text, and the new section then takes the slot
	// at pos. For "ab" inserting "X" at 1, the split gives sections at {0, 1}, shifting gives {0,
	// 2}, and adding gives {0, 1, 2}.
	int i = splitAt(pos);
	text.insert(pos, s);
	for (int j = i; j < sections.size(); j++) {
	    sections.get(j).position += len;
	}
	// A font equal to the default is stored as null, as in setDefaultFont and parseBlock.
	MTextAttributes full = MTextAttributes.normalized(at.getSubLevel(), at.getForeground(),
		at.getBaseFont() != null && at.getBaseFont().equals(defaultFont)
		? null : at.getBaseFont(), at.getScale(), at.getDx(), at.getDy());
	sections.add(i, new Section(pos, full));
	mergeSections();
    }

    /**
     * Removes <code>len</code> characters from <code>start</code>.
     */
    public void remove(int start, int len)
    {
	if (len <= 0 || start >= text.length()) {
	    return;
	}
	int end = Math.min(start + len, text.length());
	// len is recounted from the clamped end before the sections are shifted by it.
	len = end - start;
	text.delete(start, end);
	// Sections after the range move back, and those starting inside it collapse onto start. With
	// sections at 0, 2 and 5, remove(1, 5) clamps end to 6 and moves the positions to 0, 1, 1; the
	// later section at 1 keeps the text from 1 on.
	for (Section s : sections) {
	    if (s.position >= end) {
		s.position -= len;
	    } else if (s.position > start) {
		s.position = start;
	    }
	}
	// of sections starting at the same place only the last one keeps text
	for (int i = sections.size() - 2; i >= 0; i--) {
	    if (sections.get(i).position == sections.get(i + 1).position) {
		sections.remove(i);
	    }
	}
	mergeSections();
    }

    //------------------------------------------------------------------------------
    //                       queries used by the text box
    //------------------------------------------------------------------------------

    /**
     * Returns the script depth at a position: the sub level of the character before
     * <code>pos</code> (of the first one at 0), if it is a script of the given type
     * (positive: superscript, negative: subscript, 0: any), else 0.
     */
    public int getScriptCount(int pos, int scriptType)
    {
	// The character before pos decides, so a cursor right after a script still counts as inside
	// it.
	int level = sections.get(getSectionIndexOfCharAt(pos > 0 ? pos - 1 : 0))
	    .attributes.getSubLevel();
	if (scriptType > 0) {
	    return level > 0 ? level : 0;
	} else if (scriptType < 0) {
	    return level < 0 ? -level : 0;
	}
	return Math.abs(level);
    }

    /**
     * Returns the upward shift of the baseline of a section, in points:
     * its dy times its font size.
     */
    public double getSectionShiftY(int i)
    {
	MTextAttributes at = sections.get(i).attributes;
	MFont f = at.getBaseFont() != null ? at.getBaseFont() : defaultFont;
	// With dy -0.4, size 10 and scale 0.7 this gives -2.8. Negative values lower the section and
	// add to its descent.
	return at.getDy() * f.getSizeDouble() * at.getScale();
    }

    public boolean isFontDefaultInRange(int start, int len)
    {
	// len 0 checks the character at start, and positions past the end check the last section.
	int i1 = getSectionIndexOfCharAt(start + Math.max(len, 1) - 1);
	for (int i = getSectionIndexOfCharAt(start); i <= i1; i++) {
	    if (!sections.get(i).attributes.isFontDefault(defaultFont)) {
		return false;
	    }
	}
	return true;
    }

    public boolean isFontRegularInRange(int start, int len)
    {
	int i1 = getSectionIndexOfCharAt(start + Math.max(len, 1) - 1);
	for (int i = getSectionIndexOfCharAt(start); i <= i1; i++) {
	    if (!sections.get(i).attributes.isFontRegular()) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Records where text after a section starts for its sub level: element
     * |sub level| of <code>levelX</code> gets <code>x</code>. A following script of the
     * opposite sign restarts at the x stored for the level below it.
     */
    public void updateSubLevel(double[] levelX, double x, int sectionIndex)
    {
	int level = Math.abs(sections.get(sectionIndex).attributes.getSubLevel());
	if (level < levelX.length) {
	    levelX[level] = x;
	}
    }

    /**
     * Returns a portion of the text.
     */
    public Portion getPortion(int start, int end)
    {
	return new Portion(start, end);
    }

    //------------------------------------------------------------------------------
    //                           string form
    //------------------------------------------------------------------------------

    /**
     * Reads the string form (see the class comment); replaces the content.
     * Text without blocks is read as plain text.
     */
    public void readFromString(String s)
    {
	text.setLength(0);
	sections.clear();
	sections.add(new Section(0, MTextAttributes.DEFAULT));
	// Everything is reset first, so a string without a D block gets the standard default font.
	defaultFont = DEFAULT_FONT;
	MTextAttributes cur = MTextAttributes.DEFAULT;
	int n = s.length();
	int i = 0;
	while (i < n) {
	    char c = s.charAt(i);
	    // A backslash takes the next character as text. A lone backslash at the end stays as text.
	    if (c == '\\' && i + 1 < n) {
		appendRun(String.valueOf(s.charAt(i + 1)), cur);
		i += 2;
	    } else if (c == '{' && s.indexOf('}', i) > 0) {
		// A brace with no closing brace after it is text. A block ends at the first closing brace.
		int close = s.indexOf('}', i);
		String block = s.substring(i + 1, close);
		// Blocks are resolved against the default font in force when they are read, so a D block
		// affects only the blocks after it.
		if (block.startsWith("D ")) {
		    defaultFont = parseFont(block.substring(2), DEFAULT_FONT);
		} else {
		    cur = parseBlock(block, cur);
		}
		i = close + 1;
	    } else {
		appendRun(String.valueOf(c), cur);
		++i;
	    }
	}
	mergeSections();
    }

    private void appendRun(String s, MTextAttributes at)
    {
	// Characters are added one at a time, and a new section starts only when the attributes
	// change. A last section that is still empty (the initial one, or after two blocks in a row)
	// is relabelled instead.
	Section last = sections.get(sections.size() - 1);
	if (!last.attributes.equals(at)) {
	    if (last.position == text.length()) {
		last.attributes = at;
	    } else {
		sections.add(new Section(text.length(), at));
	    }
	}
	text.append(s);
    }

    private MTextAttributes parseBlock(String block, MTextAttributes cur)
    {
	byte sl = cur.getSubLevel();
	double sc = cur.getScale(), x = cur.getDx(), y = cur.getDy();
	Color fg = cur.getForeground();
	MFont f = cur.getBaseFont();
	String family = f != null ? f.getFamily() : null;
	// Without a base font the style starts from the default font, so "bold" on an italic default
	// gives bold italic. A size of -1 means the default size.
	int style = f != null ? f.getStyle() : defaultFont.getStyle();
	double size = f != null ? f.getSizeDouble() : -1;
	boolean fontSet = f != null;
	for (String item : block.split(",")) {
	    item = item.trim();
	    if (item.length() == 0) {
		continue;
	    }
	    int eq = item.indexOf('=');
	    String key = eq >= 0 ? item.substring(0, eq).trim() : item;
	    String val = eq >= 0 ? item.substring(eq + 1).trim() : "";
	    try {
		// Unknown keys are ignored.
		if (key.equalsIgnoreCase("subL")) {
		    sl = (byte) Integer.parseInt(val);
		} else if (key.equalsIgnoreCase("scale")) {
		    sc = Double.parseDouble(val);
		} else if (key.equalsIgnoreCase("dx")) {
		    x = Double.parseDouble(val);
		} else if (key.equalsIgnoreCase("dy")) {
		    y = Double.parseDouble(val);
		} else if (key.equalsIgnoreCase("fg")) {
		    // Any value not starting with # clears the colour.
		    fg = val.startsWith("#") ? new Color(Integer.parseInt(val.substring(1), 16)) : null;
		} else if (key.equalsIgnoreCase("font")) {
		    family = val;
		    fontSet = true;
		} else if (key.equalsIgnoreCase("size")) {
		    size = Double.parseDouble(val);
		    fontSet = true;
		} else if (key.equalsIgnoreCase("bold")) {
		    style |= Font.BOLD;
		    fontSet = true;
		} else if (key.equalsIgnoreCase("nobold")) {
		    style &= ~Font.BOLD;
		    fontSet = true;
		} else if (key.equalsIgnoreCase("italic")) {
		    style |= Font.ITALIC;
		    fontSet = true;
		} else if (key.equalsIgnoreCase("noitalic")) {
		    style &= ~Font.ITALIC;
		    fontSet = true;
		} else if (key.equalsIgnoreCase("deffont")) {
		    family = null;
		    style = defaultFont.getStyle();
		    size = -1;
		    fontSet = false;
		}
	    } catch (NumberFormatException e) {
		// Number errors become IllegalArgumentException naming the item.
		throw new IllegalArgumentException("bad text attribute " + item);
	    }
	}
	MFont nf = null;
	// Any font key yields a complete font, with missing parts taken from the default. A result
	// equal to the default is stored as null.
	if (fontSet) {
	    nf = new MFont(family != null ? family : defaultFont.getFamily(), style,
			   size >= 0 ? size : defaultFont.getSizeDouble());
	    if (nf.equals(defaultFont)) {
		nf = null;
	    }
	}
	return MTextAttributes.normalized(sl, fg, nf, sc, x, y);
    }

    private static MFont parseFont(String block, MFont base)
    {
	String family = base.getFamily();
	// The style starts plain, and only bold and italic can be added. Family and size default to
	// the base font. A bad size throws NumberFormatException.
	int style = Font.PLAIN;
	double size = base.getSizeDouble();
	for (String item : block.split(",")) {
	    item = item.trim();
	    int eq = item.indexOf('=');
	    String key = eq >= 0 ? item.substring(0, eq).trim() : item;
	    String val = eq >= 0 ? item.substring(eq + 1).trim() : "";
	    if (key.equalsIgnoreCase("font")) {
		family = val;
	    } else if (key.equalsIgnoreCase("size")) {
		size = Double.parseDouble(val);
	    } else if (key.equalsIgnoreCase("bold")) {
		style |= Font.BOLD;
	    } else if (key.equalsIgnoreCase("italic")) {
		style |= Font.ITALIC;
	    }
	}
	return new MFont(family, style, size);
    }

    /**
     * Returns the string form (see the class comment).
     */
    public String toString()
    {
	StringBuilder sb = new StringBuilder();
	// The default font is written only when it differs from the standard default, and then in
	// absolute form.
	if (!defaultFont.equals(DEFAULT_FONT)) {
	    sb.append("{D font=").append(defaultFont.getFamily());
	    sb.append(",size=").append(num(defaultFont.getSizeDouble()));
	    appendStyle(sb, defaultFont.getStyle(), -1);
	    sb.append('}');
	}
	// Each block lists only what changed since the previous section, and the first since the
	// default attributes, matching how readFromString carries attributes forward.
	MTextAttributes prev = MTextAttributes.DEFAULT;
	for (int i = 0; i < sections.size(); i++) {
	    Section s = sections.get(i);
	    String block = diff(prev, s.attributes);
	    if (block.length() > 0) {
		sb.append('{').append(block).append('}');
	    }
	    String str = s.getString();
	    for (int j = 0; j < str.length(); j++) {
		char c = str.charAt(j);
		// These are the characters that readFromString treats as syntax.
		if (c == '{' || c == '}' || c == '\\') {
		    sb.append('\\');
		}
		sb.append(c);
	    }
	    prev = s.attributes;
	}
	return sb.toString();
    }

    private String diff(MTextAttributes a, MTextAttributes b)
    {
	StringBuilder sb = new StringBuilder();
	if (a.getSubLevel() != b.getSubLevel()) {
	    sb.append(",subL=").append(b.getSubLevel());
	}
	if (a.getScale() != b.getScale()) {
	    sb.append(",scale=").append(num(b.getScale()));
	}
	if (a.getDx() != b.getDx()) {
	    sb.append(",dx=").append(num(b.getDx()));
	}
	if (a.getDy() != b.getDy()) {
	    sb.append(",dy=").append(num(b.getDy()));
	}
	Color fa = a.getForeground(), fb = b.getForeground();
	if (fa == null ? fb != null : !fa.equals(fb)) {
	    sb.append(",fg=").append(fb == null ? "none"
		    : String.format("#%06x", fb.getRGB() & 0xffffff));
	}
	MFont ma = a.getBaseFont(), mb = b.getBaseFont();
	if (ma == null ? mb != null : !ma.equals(mb)) {
	    if (mb == null) {
		sb.append(",deffont");
	    } else {
		// Coming from no base font, family and size are always written. The style is compared with
		// the default font's style, which is where parseBlock starts.
		MFont from = ma != null ? ma : defaultFont;
		if (ma == null || !from.getFamily().equals(mb.getFamily())) {
		    sb.append(",font=").append(mb.getFamily());
		}
		if (ma == null || from.getSizeDouble() != mb.getSizeDouble()) {
		    sb.append(",size=").append(num(mb.getSizeDouble()));
		}
		appendStyle(sb, mb.getStyle(), ma != null ? from.getStyle() : defaultFont.getStyle());
	    }
	}
	// This drops the leading comma.
	return sb.length() > 0 ? sb.substring(1) : "";
    }

    private static void appendStyle(StringBuilder sb, int style, int prevStyle)
    {
	// A negative prevStyle means absolute form, where only the set flags are written.
	if ((style & Font.BOLD) != (prevStyle & Font.BOLD) || prevStyle < 0) {
	    if ((style & Font.BOLD) != 0) {
		sb.append(",bold");
	    } else if (prevStyle >= 0) {
		sb.append(",nobold");
	    }
	}
	if ((style & Font.ITALIC) != (prevStyle & Font.ITALIC) || prevStyle < 0) {
	    if ((style & Font.ITALIC) != 0) {
		sb.append(",italic");
	    } else if (prevStyle >= 0) {
		sb.append(",noitalic");
	    }
	}
    }

    private static String num(double d)
    {
	// Whole numbers lose the fraction, so 12.0 gives "12". Below 1e15 the cast to long is exact.
	return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
    }

    //------------------------------------------------------------------------------
    //                           serialization
    //------------------------------------------------------------------------------

    /**
     * Writes the document (version byte and string form).
     */
    public void writeExternal(ObjectOutputStream out) throws IOException
    {
	// Everything goes through the string form; version 0 is the only one written.
	out.writeByte(0);
	out.writeObject(toString());
    }

    /**
     * Reads a document written by {@link #writeExternal}.
     */
    public void readExternal(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
	byte version = in.readByte();
	// Later versions are rejected.
	if (version > 0) {
	    throw new IOException("Cannot deserialize text document with future version ("
				  + version + ")");
	}
	readFromString((String) in.readObject());
    }

    //------------------------------------------------------------------------------
    //                           font metrics
    //------------------------------------------------------------------------------

    /**
     * Returns metrics of a font through the given graphics, or through an off-screen
     * one when it is null.
     */
    static FontMetrics getFontMetrics(Graphics2D g, Font f)
    {
	if (g == null) {
	    // The lock also serialises use of the shared graphics.
	    synchronized (MTextDocument.class) {
		if (scratchGraphics == null) {
		    scratchGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
			.createGraphics();
		}
		return scratchGraphics.getFontMetrics(f);
	    }
	}
	return g.getFontMetrics(f);
    }

    //------------------------------------------------------------------------------
    //                           inner classes
    //------------------------------------------------------------------------------

    /**
     * A run of text with the same attributes, from its position to the position of
     * the next section (or the end of the text).
     */
    public class Section implements Serializable
    {
	private static final long serialVersionUID = 1L;

	int position;
	MTextAttributes attributes;

	Section(int position, MTextAttributes attributes)
	{
	    this.position = position;
	    this.attributes = attributes;
	}

	public int getPosition()
	{
	    return position;
	}

	public MTextAttributes getAttributes()
	{
	    return attributes;
	}

	/** Returns the text of the section. */
	public String getString()
	{
	    return text.substring(position, getEnd());
	}

	/** Returns the text of the section from the given offset. */
	public String substring(int from)
	{
	    return text.substring(position + from, getEnd());
	}

	/** Returns text of the section between the given offsets. */
	public String substring(int from, int to)
	{
	    return text.substring(position + from, position + to);
	}

	int getEnd()
	{
	    // Sections do not override equals, so this finds this very object. A section removed from
	    // the list ends at the end of the text.
	    int i = sections.indexOf(this);
	    return i >= 0 ? sectionEnd(i) : text.length();
	}

	/**
	 * Returns the metrics of the font of this section.
	 *
	 * @param g           graphics, may be null
	 * @param defaultFont font used when the section has no base font
	 */
	public FontMetrics getFontMetrics(Graphics2D g, MFont defaultFont)
	{
	    MFont f = attributes.getBaseFont() != null ? attributes.getBaseFont() : defaultFont;
	    return MTextDocument.getFontMetrics(g,
		    GraphicsUtil.scaleFont(f.getAWTFont(), attributes.getScale()));
	}
    }

    /**
     * A part of the text from a start position (inclusive) to an end position
     * (exclusive), e.g. a line.
     */
    public class Portion
    {
	/**
	 * Positions are fixed at creation and do not follow later edits.
	 */
	private final int start;
	private final int end;

	Portion(int start, int end)
	{
	    this.start = start;
	    this.end = end;
	}

	public int getStartPos()
	{
	    return start;
	}

	public int getEndPos()
	{
	    return end;
	}

	public int length()
	{
	    return end - start;
	}

	public String getPlainText()
	{
	    return text.substring(start, end);
	}

	public boolean endsWith(char c)
	{
	    return end > start && text.charAt(end - 1) == c;
	}

	/**
	 * Returns a part of this portion; offsets are relative to its start.
	 */
	public Portion getPortion(int from, int to)
	{
	    return new Portion(start + from, start + to);
	}

	/**
	 * Returns the height above the baseline: the largest ascent of the sections
	 * plus their shift, at least that of the default font.
	 */
	public double getAscent(Graphics2D g, FontMetrics defaultMetrics)
	{
	    double a = defaultMetrics.getAscent();
	    if (end > start) {
		int i1 = getSectionIndexOfCharAt(end - 1);
		for (int i = getSectionIndexOfCharAt(start); i <= i1; i++) {
		    FontMetrics fm = sections.get(i).getFontMetrics(g, defaultFont);
		    // The shift raises the ascent of raised sections; lowered sections only add to the
		    // descent.
		    a = Math.max(a, fm.getAscent() + getSectionShiftY(i));
		}
	    }
	    return a;
	}

	/**
	 * Returns the depth below the baseline, at least that of the default font.
	 */
	public double getDescent(Graphics2D g, FontMetrics defaultMetrics)
	{
	    double d = defaultMetrics.getDescent();
	    if (end > start) {
		int i1 = getSectionIndexOfCharAt(end - 1);
		for (int i = getSectionIndexOfCharAt(start); i <= i1; i++) {
		    FontMetrics fm = sections.get(i).getFontMetrics(g, defaultFont);
		    d = Math.max(d, fm.getDescent() - getSectionShiftY(i));
		}
	    }
	    return d;
	}

	/**
	 * Returns the drawn width, placing the sections as the text box draws them:
	 * offsets before every section but the first, and a script of the opposite sign
	 * after a script stacked above or below it.
	 */
	public double portionWidth(Graphics2D g, FontMetrics defaultMetrics)
	{
	    if (end <= start) {
		return 0;
	    }
	    // 256 entries cover every absolute sub level of a byte, which is at most 128.
	    double[] levelX = new double[256];
	    double x = 0;
	    double width = 0;
	    int i0 = getSectionIndexOfCharAt(start);
	    int i1 = getSectionIndexOfCharAt(end - 1);
	    byte lastLevel = sections.get(i0).attributes.getSubLevel();
	    for (int i = i0; i <= i1; i++) {
		Section s = sections.get(i);
		MTextAttributes at = s.attributes;
		// The first section of the portion gets no offset.
		if (i > i0) {
		    byte level = at.getSubLevel();
		    // A script of the opposite sign right after another goes back to where the level below
		    // ended, so the two stack. "H" is 10 wide, then a superscript 1 five wide, then a
		    // subscript -1 four wide: x is 10, then 15, then back to 10 and on to 14, and the
		    // width stays 15.
		    if (level != 0 && level == -lastLevel) {
			x = levelX[Math.abs(lastLevel) - 1];
		    }
		    lastLevel = level;
		    x += at.getDx();
		}
		int a = Math.max(start, s.position);
		int b = Math.min(end, sectionEnd(i));
		String str = text.substring(a, b);
		FontMetrics fm = s.getFontMetrics(g, defaultFont);
		x += GraphicsUtil.doubleStringWidth(fm, str, g);
		// This takes the maximum because stacking moves x back.
		width = Math.max(width, x);
		updateSubLevel(levelX, x, i);
	    }
	    return width;
	}

	public String toString()
	{
	    return getPlainText();
	}
    }
}
