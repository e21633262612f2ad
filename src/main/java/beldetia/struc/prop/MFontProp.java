package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * {@code MFontProp} holds a font setting (a GUI property). It is written
 * as a font specification string {@code family-STYLE-size} (for example
 * {@code "SansSerif-BOLD-12"}, style one of PLAIN, BOLD, ITALIC, BOLDITALIC)
 * and is read back as a string property ("string" type), which
 * {@code beldetia.struc.graphics.MFont(String)} parses.
 */
public class MFontProp extends MProp {

	private static final long serialVersionUID = -5210385530398096470L;

	private transient Font font;

	/**
	 * Creates a new {@code MFontProp} holding the font.
	 * @throws NullPointerException if the font is {@code null}
	 */
	public MFontProp(Font font) {
		// Rejecting null here makes it fail at construction instead of later in toSpec.
		if (font == null) {
			throw new NullPointerException("MFontProp cannot be created with null argument");
		}
		this.font = font;
	}

	/**
	 * Returns the font.
	 */
	public final Font getFont() {
		return font;
	}

	/**
	 * Returns the font specification {@code family-STYLE-size}; a fractional
	 * size is written with its fraction.
	 */
	public String convertToString(String fmt, int flags) {
		return toSpec(font);
	}

	static String toSpec(Font f) {
		String style;
		// Both flags are tested first so a bold italic font is not written as just BOLD.
		if (f.isBold() && f.isItalic()) {
			style = "BOLDITALIC";
		} else if (f.isBold()) {
			style = "BOLD";
		} else if (f.isItalic()) {
			style = "ITALIC";
		} else {
			style = "PLAIN";
		}
		float size = f.getSize2D();
		// Whole sizes drop the ".0": 12.0 is written "12", while 10.5 stays "10.5".
		String ssize = (size == Math.rint(size)) ? Integer.toString((int) size) : Float.toString(size);
		return f.getFamily() + "-" + style + "-" + ssize;
	}

	public Object getPropValue() {
		return font;
	}

	/**
	 * Returns string constant {@code "string"}: the font is stored as its
	 * specification string.
	 */
	public String getPropType() {
		return "string";
	}

	/**
	 * Returns XML Schema Datatype string constant {@code "string"}.
	 */
	public String getPropXSDType() {
		return "string";
	}

	public MProp cloneProp() {
		// The clone refers to the same Font instance; no new Font is made.
		return new MFontProp(font);
	}

	// custom Java serializers
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// java.awt.Font is Serializable, so it travels as an ordinary object.
		font = (Font) stream.readObject();
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeObject(font);
	}
}
