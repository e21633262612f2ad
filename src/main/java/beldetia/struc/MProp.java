package beldetia.struc;

import beldetia.marvin.io.MolExportException;

import java.io.Serializable;

/**
 * A property value of a molecule or document. Each kind of value (string,
 * boolean, integer, double, arrays, molecules, collections, ...) is a
 * subclass; values are read from their string form by
 * {@link beldetia.struc.prop.MPropFactory} and written back by
 * {@link #convertToString(String, int)}.
 *
 * @see MPropertyContainer
 */
public abstract class MProp implements Serializable, Cloneable {

	private static final long serialVersionUID = -2585718236370924497L;

	/**
	 * Returns a plain text representation (without tags) of the property value.
	 *
	 * @param fmt format of the value if it has more (molecules), may be {@code null}
	 * @param flags format flags
	 * @throws MolExportException if the value cannot be written
	 */
	public abstract String convertToString(String fmt, int flags) throws MolExportException;

	/**
	 * Returns the value of the property as an Object.
	 */
	public abstract Object getPropValue();

	/**
	 * Returns the type name of the property ("string", "integer", ...),
	 * the name the factory creates it by.
	 */
	public abstract String getPropType();

	/**
	 * Returns the XML Schema datatype of the value ("ENTITY" for values
	 * that have no schema type).
	 */
	public abstract String getPropXSDType();

	/**
	 * Returns a new property with the same content.
	 */
	public abstract MProp cloneProp();

	/**
	 * Returns the number of values held: 1 for a scalar, the element count of
	 * an array or collection.
	 */
	public int getPropArraySize() {
		// Scalar kinds keep this default; array and collection kinds return their element count.
		return 1;
	}

	/**
	 * Clones this property.
	 */
	public Object clone() {
		// Delegates to cloneProp and never calls super.clone, so subclasses only implement
		// cloneProp and no CloneNotSupportedException can arise.
		return cloneProp();
	}

	/**
	 * Returns the class name without the package prefix and the hash code.
	 */
	public String toString() {
		String s = getClass().getName();
		// lastIndexOf gives -1 for a class in the default package, so adding 1 keeps the whole
		// name. For example, beldetia.struc.prop.MStringProp becomes "MStringProp@" and the hex
		// hash.
		return s.substring(s.lastIndexOf('.') + 1) + "@" + Integer.toHexString(hashCode());
	}
}
