package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * {@code MBooleanProp} is the representation of a boolean value
 * in MRV format.
 */
public class MBooleanProp extends MProp {

	private static final long serialVersionUID = 2896324961497375634L;

	/**
	 * The value is transient and written by writeObject as one boolean, so the stream holds a
	 * single boolean rather than default field data.
	 */
	private transient boolean value;

	/**
	 * Creates a new {@code MBooleanProp} holding the argument.
	 */
	public MBooleanProp(boolean value) {
		this.value = value;
	}

	/**
	 * Creates a new {@code MBooleanProp} by parsing the given string:
	 * {@code "true"} or {@code "false"} in any case, surrounding white space
	 * ignored.
	 * @throws MolFormatException if the string is neither
	 */
	public MBooleanProp(String svalue) throws MolFormatException {
		// Trimming lets " TRUE " parse, but the error message quotes the untrimmed input. A null
		// string throws NullPointerException here.
		String s = svalue.trim();
		if (s.equalsIgnoreCase("true")) {
			value = true;
		} else if (s.equalsIgnoreCase("false")) {
			value = false;
		} else {
			throw new MolFormatException("Not a boolean value: \"" + svalue + "\"");
		}
	}

	/**
	 * Returns the boolean value.
	 */
	public final boolean booleanValue() {
		return value;
	}

	/**
	 * Returns {@code "true"} or {@code "false"}.
	 */
	public String convertToString(String fmt, int flags) {
		return value ? "true" : "false";
	}

	public Object getPropValue() {
		// Boxed so callers of the generic getter receive an Object.
		return Boolean.valueOf(value);
	}

	/**
	 * Returns string constant {@code "boolean"}.
	 */
	public String getPropType() {
		return "boolean";
	}

	/**
	 * Returns XML Schema Datatype string constant {@code "boolean"}.
	 */
	public String getPropXSDType() {
		return "boolean";
	}

	public MProp cloneProp() {
		return new MBooleanProp(value);
	}

	// custom Java serializers
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		value = stream.readBoolean();
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeBoolean(value);
	}
}
