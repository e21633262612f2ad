package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Internal string property representing {@code <molecule>} contents
 * together with their molecule format.
 */
public class MMoleculeStringProp extends MStringProp {

	private static final long serialVersionUID = -1005074014113755196L;

	/**
	 * Molecule format.
	 */
	private String format;


	/**
	 * Creates an {@code MMoleculeStringProp} instance containing characters from
	 * {@code value} in format {@code format}.
	 */
	public MMoleculeStringProp(String value, String format) {
		super(value);
		this.format = format;
	}


    public MProp cloneProp() {
        return new MMoleculeStringProp(stringValue(), format);
    }


	// custom Java serializers
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// props
		int props = stream.readByte();
		// format
		if ((props & 1) != 0) {
			// Bit 0 of the flag byte shows whether a format follows. If it is clear, the format
			// stays null.
			this.format = stream.readUTF();
		}
	}

	/**
	 * A flag byte is written first so that a null format can be represented. The string value
	 * itself is serialized by the superclass.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		// props
		int props = 0;
		// format
		if (this.format != null) { props |= 1; }
		// write props
		stream.writeByte(props);
		// format
		if ((props & 1) != 0) {
			stream.writeUTF(this.format);
		}
	}

}
