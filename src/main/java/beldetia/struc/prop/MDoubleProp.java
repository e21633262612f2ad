package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * {@code MDoubleProp} is the representation of a double precision
 * floating point number in MRV format.
 */
public class MDoubleProp extends MProp {

	private static final long serialVersionUID = -1727104587417862335L;

	private transient double value;

	/**
	 * Creates a new {@code MDoubleProp} holding the argument.
	 */
	public MDoubleProp(double value) {
		this.value = value;
	}

	/**
	 * Creates a new {@code MDoubleProp} by parsing the given string.
	 * Surrounding white space is ignored; the XML Schema forms
	 * {@code INF} and {@code -INF} are accepted for the infinities.
	 * @throws MolFormatException if the string is not a number
	 */
	public MDoubleProp(String svalue) throws MolFormatException {
		value = parse(svalue);
	}

	/**
	 * Parses one number: Java syntax, or XSD {@code INF}, {@code -INF}, {@code NaN}.
	 */
	static double parse(String svalue) throws MolFormatException {
		String s = svalue.trim();
		// These exact, case-sensitive checks run first because Double.parseDouble rejects "INF".
		// "inf" still fails, while "Infinity" and "NaN" are accepted by parseDouble.
		if (s.equals("INF") || s.equals("+INF")) {
			return Double.POSITIVE_INFINITY;
		} else if (s.equals("-INF")) {
			return Double.NEGATIVE_INFINITY;
		}
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException ex) {
			// Wrapping means callers only see MolFormatException, including MHCoords3DProp for a
			// bad coordinate.
			throw new MolFormatException(ex);
		}
	}

	/**
	 * Writes one number so that {@link #parse} reads back the same value;
	 * the infinities are written in XSD form.
	 */
	static String format(double d) {
		// Exact comparison works for the infinities. NaN compares false and falls through to
		// Double.toString.
		if (d == Double.POSITIVE_INFINITY) {
			return "INF";
		} else if (d == Double.NEGATIVE_INFINITY) {
			return "-INF";
		}
		// Double.toString writes "NaN" and enough digits for parseDouble to read the same finite
		// value back.
		return Double.toString(d);
	}

	/**
	 * Returns the double value.
	 */
	public final double doubleValue() {
		return value;
	}

	public String convertToString(String fmt, int flags) {
		return format(value);
	}

	public Object getPropValue() {
		return Double.valueOf(value);
	}

	/**
	 * Returns string constant {@code "double"}.
	 */
	public String getPropType() {
		return "double";
	}

	/**
	 * Returns XML Schema Datatype string constant {@code "double"}.
	 */
	public String getPropXSDType() {
		return "double";
	}

	public MProp cloneProp() {
		return new MDoubleProp(value);
	}

	// custom Java serializers
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		value = stream.readDouble();
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeDouble(value);
	}
}
