package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * {@code MDoubleArrayProp} is the representation of an ordered list of
 * double precision numbers in MRV format.
 */
public class MDoubleArrayProp extends MProp {

	private static final long serialVersionUID = 3140472640296717795L;

	private transient double[] values;

	/**
	 * Creates a new {@code MDoubleArrayProp} holding a copy of the array.
	 */
	public MDoubleArrayProp(double[] value) {
		// The copy means later changes to the caller's array do not reach this property.
		// getDoubleArray, by contrast, hands out the held array itself.
		values = value.clone();
	}

	/**
	 * Creates a new {@code MDoubleArrayProp} by parsing the given string.
	 *
	 * @param str a string representing the property value
	 * @param pars the number of numbers to be parsed; if {@code pars<0} all
	 * tokens are parsed
	 * @param delim delimiter character; {@code -1} for white space
	 * @throws MolFormatException if a token is not a number or there are
	 * fewer than {@code pars} tokens
	 */
	public MDoubleArrayProp(String str, int pars, int delim) throws MolFormatException {
		// StringTokenizer skips runs of delimiters, so "1,,2" with ',' yields two numbers, not an
		// empty token.
		StringTokenizer st = new StringTokenizer(str,
			(delim != -1) ? String.valueOf((char) delim) : " \t\r\n");
		// With pars of zero or more, extra tokens are ignored: pars=2 on "1 2 3" gives {1, 2}.
		// pars=0 gives an empty array.
		int n = (pars >= 0) ? pars : st.countTokens();
		double[] tmp = new double[n];
		try {
			for (int i = 0; i < n; ++i) {
				tmp[i] = MDoubleProp.parse(st.nextToken());
			}
		} catch (NoSuchElementException ex) {
			// Only running out of tokens lands here. A token that is not a number fails inside
			// MDoubleProp.parse with its own exception.
			throw new MolFormatException("Expected " + pars + " numbers in \"" + str + "\"");
		}
		values = tmp;
	}

	/**
	 * Returns the number of elements.
	 */
	public int getPropArraySize() {
		return values.length;
	}

	/**
	 * Returns the values separated by ' ' characters.
	 */
	public String convertToString(String fmt, int flags) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; ++i) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(MDoubleProp.format(values[i]));
		}
		return sb.toString();
	}

	public Object getPropValue() {
		return values;
	}

	/**
	 * Returns the array of the values (not a copy).
	 */
	public final double[] getDoubleArray() {
		return values;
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
		// The constructor copies, so the clone never shares the array.
		return new MDoubleArrayProp(values);
	}

	// custom Java serializers
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// The length written first by writeObject sizes the array before the values are read.
		double[] v = new double[stream.readInt()];
		for (int i = 0; i < v.length; ++i) {
			v[i] = stream.readDouble();
		}
		values = v;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeInt(values.length);
		for (int i = 0; i < values.length; ++i) {
			stream.writeDouble(values[i]);
		}
	}
}
