package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * {@code MIntegerArrayProp} is the representation for an ordered
 * list of 32-bit integers in MRV format.
 */
public class MIntegerArrayProp extends MProp {

	private static final long serialVersionUID = 6651869314046996057L;

	/**
	 * The integer values.
	 */
	private transient int[] intValues;

	/**
	 * Creates a new {@code MIntegerArrayProp} instance to represent
	 * the integer array passed as argument.
	 */
	public MIntegerArrayProp(int[] value) {
		// clone
		int size = value.length;
		// The input is copied, so later changes to the caller's array do not affect this property.
		this.intValues = new int[size];
		System.arraycopy(value, 0, this.intValues, 0, size);
	}


	/**
	 * Creates a new {@code MIntegerArrayProp} instance by parsing
	 * the given string.
	 *
	 * @param str a string representing the property value
	 * @param pars the number of numbers to be parsed;
	 * if {@code pars<0} the parser processes all tokens
	 * (the array is grown accordingly)
	 * @param delim pre-defined delimiter character to split the string;
	 * if {@code delim==-1} the standard white-space characters are used.
	 * @throws MolFormatException if string cannot be parsed to integer(s).
	 */
	public MIntegerArrayProp(String str, int pars, int delim) throws MolFormatException {
		// A single delimiter character is used, or whitespace when delim is -1. Empty tokens
		// between delimiters are skipped by StringTokenizer.
		StringTokenizer st = new StringTokenizer(str,
			(delim != -1) ? String.valueOf((char) delim) : " \t\r\n");
		int[] tmp;
		try {
			// With a fixed count, missing tokens throw NoSuchElementException, which is turned
			// into a MolFormatException. Extra tokens are ignored.
			if (pars >= 0) {
				tmp = new int[pars];
				for (int i = 0; i < pars; ++i) {
					tmp[i] = Integer.parseInt(st.nextToken());
				}
			} else {
				// The capacity doubles as needed, for example 16, then 32, then 64, so appending
				// stays linear overall.
				tmp = new int[16];
				int size = 0;
				while (st.hasMoreTokens()) {
					if (size == tmp.length) {
						int[] tmp2 = new int[tmp.length * 2];
						System.arraycopy(tmp, 0, tmp2, 0, size);
						tmp = tmp2;
					}
					tmp[size] = Integer.parseInt(st.nextToken());
					++size;
				}
				// The array is trimmed to the parsed count. An empty string gives a zero-length
				// array.
				if (size != tmp.length) {
					int[] tmp2 = new int[size];
					System.arraycopy(tmp, 0, tmp2, 0, size);
					tmp = tmp2;
				}
			}
			this.intValues = tmp;
		} catch (NumberFormatException ex) {
			throw new MolFormatException(ex);
		} catch (NoSuchElementException ex) {
			throw new MolFormatException(ex);
		}
	}


	/**
	 * Returns the number of elements in the array property.
	 */
	public int getPropArraySize() {
		return intValues.length;
	}


	/**
	 * Returns a plain text representation (without tags) of the property value.
	 * Array values are separated using the ' ' character.
	 */
	public String convertToString(String fmt, int flags) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < intValues.length; ++i) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(intValues[i]);
		}
		return sb.toString();
	}


	/**
	 * Returns the value of the {@code MProp} object as Object.
	 */
	public Object getPropValue() {
		return intValues;
	}


    /**
     * Returns the array of the integer values.
     */
    public final int[] getIntArray() {
        // The internal array is returned directly, so changes through it alter this property.
        return intValues;
    }


	/**
	 * Returns string constant {@code "integer"}.
	 */
	public String getPropType() {
		return "integer";
	}


	/**
	 * Returns XML Schema Datatype string constant {@code "integer"}.
	 */
	public String getPropXSDType() {
		return "integer";
	}


	/**
	 * Creates a new {@code MIntegerArrayProp} instance with the value of this array property.
	 */
	public MProp cloneProp() {
		return new MIntegerArrayProp(intValues);
	}


	/**
	 * Polymorphic version of the {@code cloneProp} method.
	 */
	public Object clone() {
		return cloneProp();
	}


	// custom Java serializers
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// read prop content
		int length = stream.readInt();
		// The length is read from the stream. A negative value throws NegativeArraySizeException.
		int[] intValues = new int[length];
		for (int i = 0; i < length; ++i) {
			intValues[i] = stream.readInt();
		}
		this.intValues = intValues;
	}

	/**
	 * The stream format is the length, then each value as an int. It must match readObject.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		int[] intValues = this.intValues;
		// prop content
		stream.writeInt(intValues.length);
		for (int i = 0; i < intValues.length; ++i) {
			stream.writeInt(intValues[i]);
		}
	}

}
