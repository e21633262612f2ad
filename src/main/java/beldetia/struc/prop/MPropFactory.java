package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Factory class to create {@code MProp} objects from value type specifications.
 *
 * @see beldetia.struc.MDocument
 */
public class MPropFactory {

	/**
	 * XSD datatype to <code>MProp</code> type mapping.
	 */
	private static final Properties XSD_TYPE_MAP = new Properties();

	static {
		XSD_TYPE_MAP.put("string", "string");
		XSD_TYPE_MAP.put("boolean", "boolean");
		// The XSD names int and integer both map to integer, and double and decimal both map to
		// double.
		XSD_TYPE_MAP.put("int", "integer");
		XSD_TYPE_MAP.put("integer", "integer");
		XSD_TYPE_MAP.put("double", "double");
		XSD_TYPE_MAP.put("decimal", "double");
	}

	/**
	 * Creates an {@code MProp} instance from its string representation and
	 * TYPE attribute string.
	 * @param type <property> TYPE attribute
	 * @param value value string
	 * @throws MolFormatException if the type is unknown or the value cannot
	 * be parsed into the given type of property.
     * @see #createScalar(String,String,MProgressMonitor)
	 */
	public static MProp createScalar(String type, String value) throws MolFormatException {
		return createScalar(type, value, null);
	}


	/**
	 * Creates a scalar {@code MProp} instance from its string representation and
	 * TYPE attribute string.
     * The parameter {@code mon} is passed to custom property classes
     * that have a {@code (String, MProgressMonitor)} constructor.

	 * @param type <property> TYPE attribute
	 * @param value value string
	 * @param mon progress monitor (may be {@code null})
	 * @throws MolFormatException if the type is unknown or the value cannot
	 * be parsed into the given type of property.
     * @see #createScalar(String,String)
	 */
	public static MProp createScalar(String type, String value,
			MProgressMonitor mon) throws MolFormatException {

		// Built-in types are matched exactly and are case-sensitive. Anything else is treated as a
		// custom class name.
		if (type.equals("string")) {
			return new MStringProp(value);
		} else if (type.equals("boolean")) {
			return new MBooleanProp(value);
		} else if (type.equals("integer")) {
			return new MIntegerProp(value);
		} else if (type.equals("double")) {
			return new MDoubleProp(value);
		} else if (type.equals("Molecule")) {
			return new MMoleculeProp(value);
		} else if (type.equals("MDocument")) {
			return MDocument.parseMRV(value).getMProp();
		} else if (type.equals("MHCoords3D")) {
			return new MHCoords3DProp(value);
		} else if (type.equals("object")) {
			// This call always throws a RuntimeException, not a MolFormatException.
			return new MObjectProp(value);
		}

		// considering custom MProp types
		String fullMPropClassName = (type.indexOf('.') < 0)
			? "beldetia.marvin.modules.mprop." + type
			: type;

		Class mpropClass = null;
		Constructor constructor = null;
		boolean hasMProgressMonitor = true;
		try {
			// A name without a dot is looked up in the beldetia.marvin.modules.mprop package. A
			// name with a dot is used as written.
			mpropClass = loadMPropClass(fullMPropClassName);
			try {
				// The constructor that takes a monitor is preferred. The plain String constructor
				// is only tried when that one is missing.
				constructor = mpropClass.getConstructor(new Class[] {String.class, MProgressMonitor.class});
			} catch(NoSuchMethodException nsme) {
				hasMProgressMonitor = false;
				constructor = mpropClass.getConstructor(new Class[] {String.class});
			}
		} catch (Exception ex) {
			// A missing class, a class that is not an MProp, or one lacking a suitable constructor
			// all give the same MolFormatException.
			throw new MolFormatException("Invalid property class " + fullMPropClassName , ex);
		}

		try {
			MProp prop = (hasMProgressMonitor)
				? (MProp) constructor.newInstance(new Object[] {value, mon})
				: (MProp) constructor.newInstance(new Object[] {value});
			return prop;
		} catch (InstantiationException ex) {
			throw new MolFormatException("Cannot create " + fullMPropClassName + ": " + ex.getMessage(), ex);
		} catch (IllegalAccessException ex) {
			throw new MolFormatException("Cannot create " + fullMPropClassName + ": " + ex.getMessage(), ex);
		} catch (InvocationTargetException ex) {
			// A MolFormatException thrown by the custom constructor is rethrown as is. Any other
			// cause is wrapped.
			Throwable t = ex.getTargetException();
			if (t instanceof MolFormatException) {
				throw (MolFormatException) t;
			} else {
				throw new MolFormatException(t);
			}
		}
	}


	/**
	 * Creates an array {@code MProp} instance from its string representation and
	 * TYPE attribute string.
	 * @param type <property> TYPE attribute
	 * @param value value string
	 * @param pars array {@code MProp} creation pars
	 * @param delim array {@code MProp} creation pars
	 * @throws MolFormatException if the type is unknown or the value cannot
	 * be parsed into the given type of property.
	 */
	public static MProp createArray(String type, String value, int pars, int delim) throws MolFormatException {
		if (type.equals("integer")) {
			return new MIntegerArrayProp(value, pars, delim);
		} else if (type.equals("double")) {
			return new MDoubleArrayProp(value, pars, delim);
		} else {	// considering custom MProp types
			// Custom array classes must have a (String, int, int) constructor taking the value,
			// pars and delim.
			String mpropClassName = (type.indexOf('.') < 0)
				? "beldetia.marvin.modules.mprop." + type
				: type;
			Constructor constructor = null;
			try {
				Class mpropClass = loadMPropClass(mpropClassName);
				constructor = mpropClass.getConstructor(new Class[] {
										String.class, int.class, int.class});
			} catch (Exception ex) {
				throw new MolFormatException("Invalid property class " + mpropClassName, ex);
			}
			try {
				MProp ret = (MProp) constructor.newInstance(new Object[] {
					value, new Integer(pars), new Integer(delim)});
				return ret;
			} catch (InstantiationException ex) {
				throw new MolFormatException("Cannot create "+mpropClassName+": "+ex.getMessage(), ex);
			} catch (IllegalAccessException ex) {
				throw new MolFormatException("Cannot create "+mpropClassName+": "+ex.getMessage(), ex);
			} catch (InvocationTargetException ex) {
				Throwable t = ex.getTargetException();
				if (t instanceof MolFormatException) {
					throw (MolFormatException)t;
				} else {
					throw new MolFormatException(t);
				}
			}
		}
	}


	/**
	 * Loads a custom property class without initializing it and checks
	 * that it is an {@code MProp} subclass.
	 */
	private static Class loadMPropClass(String name) throws ClassNotFoundException {
		// The class is loaded without being initialized, so its static code does not run until the
		// type check has passed.
		Class c = Class.forName(name, false, MPropFactory.class.getClassLoader());
		if (!MProp.class.isAssignableFrom(c)) {
			// A non-MProp class is reported as ClassNotFoundException, so callers handle it the
			// same way as a missing class.
			throw new ClassNotFoundException(name + " is not an MProp class");
		}
		return c;
	}


	/**
	 * Creates an MProp wrapper for the given Java object if simple types
	 * recognized (String, Molecules, etc) otherwise wraps it into a MObjectProp.
	 *
	 * @return the argument itself if it is an {@code MProp}, otherwise a new MProp instance
	 * @see MObjectProp
	 */
	public static MProp getMProp(Object obj) {
		// An object that is already an MProp is returned as is, not wrapped again.
		if (obj instanceof MProp) {
			return (MProp)obj;
		} else if (obj instanceof String) {
			return new MStringProp((String)obj);
		} else if (obj instanceof Boolean) {
			return new MBooleanProp(((Boolean)obj).booleanValue());
		} else if (obj instanceof Integer) {
			return new MIntegerProp(((Integer)obj).intValue());
		} else if (obj instanceof Double) {
			return new MDoubleProp(((Double)obj).doubleValue());
		} else if (obj instanceof Molecule) {
			return new MMoleculeProp((Molecule)obj);
		} else if (obj instanceof int[]) {
			return new MIntegerArrayProp((int[])obj);
		} else if (obj instanceof double[]) {
			return new MDoubleArrayProp((double[])obj);
		} else if (obj instanceof Map) {
			// special case of hydrogen coords
			Map map = (Map)obj;
			Object key = null;
			Object val = null;
			Iterator it;

			// Only the first key and first value are inspected. A map with mixed types may still
			// be handed to MHCoords3DProp.
			it = map.keySet().iterator();
			if (it.hasNext()) { key = it.next(); }
			it = map.values().iterator();
			if (it.hasNext()) { val = it.next(); }

			// A map whose first entry is not an Integer key with a DPoint3[] value falls through
			// to the generic wrapper.
			if (key != null && val != null && key instanceof Integer && val instanceof DPoint3[]) {
				return new MHCoords3DProp(map, 0L);
			}
		}
		// generic Object wrapper
		return new MObjectProp(obj);
    }


	/**
	 * Returns an {@code MProp} instance from XSD value type and string value.
	 * Unknown datatypes give an {@code MStringProp}.
	 * @param datatype XSD datatype string
	 * @param value value string
	 * @throws MolFormatException if the value cannot
	 * be parsed into the given type of property.
	 */
	public static MProp createScalarXSD(String datatype, String value) throws MolFormatException {
		String type = XSD_TYPE_MAP.getProperty(datatype);
		// Unknown XSD types fall back to a string property instead of failing.
		return (type != null) ? createScalar(type, value) : new MStringProp(value);
	}


	/**
	 * Returns an array {@code MProp} instance from XSD value type and string value.
	 * @param datatype XSD datatype string
	 * @param value value string
	 * @param pars array {@code MProp} creation pars
	 * @param delim array {@code MProp} creation pars
	 * @throws MolFormatException if the type is unknown or the value cannot
	 * be parsed into the given type of property.
	 */
	public static MProp createArrayXSD(String datatype, String value, int pars, int delim) throws MolFormatException {
		// No datatype keeps the value as text, as a scalar without one; an unknown datatype
		// gives a null type, which is reported as a MolFormatException.
		if (datatype == null) {
			return new MStringProp(value);
		}
		String type = XSD_TYPE_MAP.getProperty(datatype);
		if (type == null) {
			throw new MolFormatException("Unknown XSD datatype " + datatype);
		}
		return createArray(type, value, pars, delim);
	}

}
