package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * {@code MIntegerProp} is the repesentation for 32-bit integers
 * in MRV format.
 */
public class MIntegerProp extends MProp {

	private static final long serialVersionUID = -7179550727198941747L;

	/**
	 * The integer.
	 */
	private transient int intValue;

	/**
	 * Creates a new {@code MIntegerProp} instance to represent
	 * the integer argument.
	 */
	public MIntegerProp(int value) {
		// Any int value is accepted. There is no range check.
		this.intValue = value;
	}


	/**
	 * Creates a new {@code MIntegerProp} instance by parsing the given string.
	 * @param svalue a string representing the property value
	 * @throws MolFormatException if string cannot be parsed to integer
	 */
	public MIntegerProp(String svalue) throws MolFormatException {
		try {
			// Surrounding whitespace is trimmed before parsing. Out-of-range or non-numeric text
			// becomes a MolFormatException.
			this.intValue = Integer.parseInt(svalue.trim());
		} catch(NumberFormatException ex) {
			// The NumberFormatException is wrapped, so callers only need to handle
			// MolFormatException.
			throw new MolFormatException(ex);
		}
	}


	/**
	 * Returns a plain text representation (without tags) of the property value.
	 */
	public String convertToString(String fmt, int flags) {
		return Integer.toString(intValue);
	}


	/**
	 * Returns the value of the {@code MProp} object as Object.
	 */
	public Object getPropValue() {
		// A new Integer object is returned on each call. Changing it does not affect this
		// property.
		return new Integer(intValue);
	}


    /**
     * Returns the integer value.
     */
    public final int intValue() {
        return intValue;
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
	 * Creates a new {@code MIntegerProp} instance with the value of this integer property.
	 */
    public MProp cloneProp() {
		return new MIntegerProp(intValue());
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
		this.intValue = stream.readInt();
	}

	/**
	 * Only the int value is written. readObject restores it with readInt in the same order.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		// prop content
		stream.writeInt(intValue());
	}

}
