package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A molecular property with string value.
 *
 * @see        beldetia.struc.MProp
 * @see        beldetia.struc.MPropHandler
 * 
 */
public class MStringProp extends MProp {
	/**
	 * Pinned so that serialized instances stay readable after the class changes; readObject and
	 * writeObject below define the actual stream layout.
	 */
	private static final long serialVersionUID = 1373831606368751112L;
	
    private transient String stringValue;

    /**
     * Constructs an MStringProp with string value.
     * @param   value   the value of the property
     */
    public MStringProp(String value) {
    	// The value is never null after construction, so toString, readObject and writeObject can
    	// rely on a non-null string.
    	if (value == null) {
    		throw new NullPointerException("MStringProp cannot be created "
    				+ "with null argument");
    	}
    	stringValue = value;
    }
    
    /**
     * Returns the string value of this property.
     * @return   the string value
     */
    public final String stringValue() {
        return stringValue;
    }
    
    public String convertToString(String format, int flags) {
    	return stringValue;
    }

    public Object getPropValue() {
        return stringValue;
    }

    public String getPropType() {
        return "string";
    }

    @Override
	public String getPropXSDType() {
        return "string";
    }

    public MProp cloneProp() {
        return new MStringProp(stringValue);
    }

    /**
     * Clones this simple property.
     */
    public Object clone() {
        return cloneProp();
    }

    /**
     * Returns a string representation of this property suitable
     * for debugging purposes.
     */
    public String toString() {
    	StringBuffer sb = new StringBuffer(super.toString());
    	String tmp = stringValue;
    	// Long values are cut to 13 characters plus "...", so a 20-character value shows as 16
    	// characters in debug output.
    	if ((tmp != null) && (tmp.length() > 16)) {
    		tmp = tmp.substring(0, 13) + "...";
    	}
    	sb.append("[\"");
    	sb.append(tmp);
    	sb.append("\"]");
        return sb.toString();
    }

    /******** (Custom) Java Serialization *********/

    private void readObject(ObjectInputStream s)
            throws IOException, ClassNotFoundException {
    	// writeUTF and readUTF store the string with a two-byte length prefix, so a value whose
    	// modified UTF-8 form exceeds 65535 bytes fails in writeObject.
    	stringValue = s.readUTF();
        if (stringValue == null) {
        	throw new NullPointerException("MStringProp cannot deserialize "
        			+ "null string");
        }
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        s.writeUTF(stringValue);
    }
}
