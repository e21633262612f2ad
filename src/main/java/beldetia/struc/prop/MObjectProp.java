package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;

/**
 * {@code MObjectProp} represents Java properties which can only
 * be handled programmatically (no MRV representation and cannot be imported/exported).
 */
public class MObjectProp extends MProp {

	private static final long serialVersionUID = 4005646748655675692L;

	/**
	 * The object.
	 */
	private transient Object object;

	/**
	 * Creates a new {@code MObjectProp} instance to wrap
	 * any {@code Object} value passed as argument.
	 *
	 * @param obj the object to be wrapped
	 * @throws NullPointerException if obj is null
     * @see MProp
	 */
	public MObjectProp(Object obj) {
		// A null object is rejected so that getPropValue never returns null for an object built
		// here.
		if (obj == null) {
			throw new NullPointerException("MObjectProp cannot be created with null argument");
		}
		this.object = obj;
	}


	/**
	 * Constructor disabled since can't be parsed from a string.
	 */
	public MObjectProp(String str) throws RuntimeException {
		// This constructor always throws. It exists so that factory lookup by a String constructor
		// finds a defined outcome.
		throw new RuntimeException("MObjectProp cannot be parsed");
	}


	/**
	 * Not implemented since the object cannot be exported.
	 */
	public String convertToString(String fmt, int flags) throws RuntimeException {
		throw new RuntimeException("MObjectProp cannot be exported");
	}


	/**
	 * Returns the wrapped Java object.
	 */
	public Object getPropValue() {
		return this.object;
	}


	/**
	 * Returns string constant {@code "object"}.
	 * This type of property cannot be exported.
	 */
	public String getPropType() {
		return "object";
	}


	/**
	 * Returns XML Schema Datatype string constant {@code "ENTITY"}.
	 * This type of property cannot be exported.
	 */
	public String getPropXSDType() {
		return "ENTITY";
	}


	/**
     * Returns a new {@code MProp} with the same content.
     * If the wrapped object is {@code Cloneable} the underlying object
     * is also cloned.
     * @see #clone
	 */
	public MProp cloneProp() {

		Object obj = this.object;
		// Only Cloneable objects that have a public clone() method are copied. Any failure falls
		// back to sharing the same object.
		if (obj instanceof Cloneable) {
			Method clone = null;
			try {
				// getMethod only finds public methods. A protected clone() throws here, and the
				// original object is then shared.
				clone = obj.getClass().getMethod("clone");
				obj = clone.invoke(obj);
			} catch (Exception ex) {
				// never mind
			}
		}
		return new MObjectProp(obj);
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
		Object object = stream.readObject();
		this.object = object;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		// The wrapped object must itself be Serializable, or writeObject throws
		// NotSerializableException.
		Object object = this.object;
		// prop content
		stream.writeObject(object);
	}

}
