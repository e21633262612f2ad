package beldetia.marvin.util;

import java.lang.reflect.InvocationTargetException;

/**
 * A module: a class loaded by name only when it is needed, so that a program
 * runs without the modules it never uses. Modules are usually reached through
 * {@link CallbackIface}; subclasses of this class do their work in
 * {@link #modfunc(Object)}.
 *
 * <p>Module names: "X" is the class <code>beldetia.marvin.modules.X</code>,
 * "a.b.X" is <code>beldetia.marvin.a.b.modules.X</code>; a name that starts
 * with "beldetia." is taken as a full class name.
 */
public abstract class MarvinModule {

    /**
     * The module's one entry point.
     *
     * @param param the argument; its kind depends on the module
     * @return the result; its kind depends on the module
     */
    public abstract Object modfunc(Object param);

    /**
     * Returns the class name of a module name.
     *
     * @param name the module name
     * @return the fully qualified class name
     */
    public static String getClassName(String name) {
	// The prefix is tested first, so a "beldetia." name is never rewritten into a modules path.
	if (name.startsWith("beldetia.")) {
	    return name;
	}
	// Example: "a.b.X" splits at the last dot into "a.b" and "X", giving
	// beldetia.marvin.a.b.modules.X.
	int i = name.lastIndexOf('.');
	if (i < 0) {
	    return "beldetia.marvin.modules." + name;
	}
	return "beldetia.marvin." + name.substring(0, i) + ".modules."
	    + name.substring(i + 1);
    }

    /**
     * Loads a module by its module name with its no-argument constructor.
     *
     * @param name   the module name
     * @param parent the component that asks for it; if it is a
     *               {@link HourglassHandler}, it shows the wait state while loading
     * @return the module, or <code>null</code> if it cannot be loaded
     *         (the reason is printed to standard error)
     * @exception SecurityException if loading is not allowed
     */
    public static Object load(String name, Object parent) {
	return load(name, null, null, parent);
    }

    /**
     * Loads a module by its module name with the constructor of the given
     * parameter types.
     *
     * @param name   the module name
     * @param types  the constructor parameter types, <code>null</code> for none
     * @param args   the constructor arguments, <code>null</code> for none
     * @param parent the component that asks for it (see {@link #load(String, Object)})
     * @return the module, or <code>null</code> if it cannot be loaded
     * @exception SecurityException if loading is not allowed
     */
    public static Object load(String name, Class[] types, Object[] args,
			      Object parent)
    {
	return loadOrNull(getClassName(name), types, args, parent);
    }

    /**
     * Loads a class by its full name with its no-argument constructor.
     *
     * @param className the fully qualified class name
     * @param parent    the component that asks for it (see {@link #load(String, Object)})
     * @return the new object, or <code>null</code> if it cannot be made
     * @exception SecurityException if loading is not allowed
     */
    public static Object loadClass(String className, Object parent) {
	return loadOrNull(className, null, null, parent);
    }

    /**
     * Loads a class by its full name with the constructor of the given
     * parameter types; failures are thrown.
     *
     * @param className the fully qualified class name
     * @param types     the constructor parameter types, <code>null</code> for none
     * @param args      the constructor arguments, <code>null</code> for none
     * @param parent    the component that asks for it (see {@link #load(String, Object)})
     * @return the new object
     */
    public static Object loadClass(String className, Class[] types,
				   Object[] args, Object parent)
	throws ClassNotFoundException, NoSuchMethodException,
	       InstantiationException, IllegalAccessException,
	       InvocationTargetException
    {
	// Only a HourglassHandler parent gets the wait state. A null parent or any other parent loads
	// without it.
	HourglassHandler h = (parent instanceof HourglassHandler)
	    ? (HourglassHandler) parent : null;
	if (h != null) {
	    // begin is called before the try, so the finally block runs end exactly once for each
	    // begin, even when loading throws.
	    h.beginHourglass();
	}
	try {
	    // The class is initialized and is resolved through MarvinModule's own class loader, so
	    // modules must be visible to that loader.
	    Class<?> c = Class.forName(className, true,
				       MarvinModule.class.getClassLoader());
	    // When types is null, args is ignored and the no-argument constructor is used.
	    if (types == null) {
		types = new Class[0];
		args = new Object[0];
	    }
	    // getConstructor finds public constructors only.
	    return c.getConstructor(types).newInstance(args);
	} finally {
	    if (h != null) {
		h.endHourglass();
	    }
	}
    }

    private static Object loadOrNull(String className, Class[] types,
				     Object[] args, Object parent)
    {
	try {
	    return loadClass(className, types, args, parent);
	} catch (InvocationTargetException ex) {
	    Throwable t = ex.getCause();
	    if (t instanceof SecurityException) {
		throw (SecurityException) t;
	    }
	    System.err.println("Cannot load module " + className + ": " + t);
	} catch (ReflectiveOperationException ex) {
	    System.err.println("Cannot load module " + className + ": " + ex);
	} catch (LinkageError ex) {
	    System.err.println("Cannot load module " + className + ": " + ex);
	}
	return null;
    }
}
