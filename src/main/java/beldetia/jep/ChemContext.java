package beldetia.jep;

import beldetia.marvin.util.CallbackIface;

import java.io.Serializable;

/**
 * This class serves as a base class for all classes
 * which provide a context for the expression evaluation.
 * The <code>getContextFunctionNames()</code> method is used to get
 * the context function names. A function with name <code>name</code>
 * calls the <code>callback()</code> method in the class that is specified
 * as the context class and passes the specified <code>name</code>
 * and the arguments (0, 1 or more) that was specified in the call.
 * The <code>callback</code> method is free to do whatever it wants depending
 * on the provided function name and arguments.
 * <p>Context classes can retain information between the repeated evaluations,
 * which can be released by the <code>clear</code> method.
 * </p>
 */
public class ChemContext implements CallbackIface, Serializable{

	/**
	 * Returning null means the context adds no functions; each returned name becomes a function
	 * that forwards its arguments to callback.
	 */
	public String[] getContextFunctionNames(){
		return null;
	}

	/**
	 * Must override to handle the callback.
	 */
    public Object callback(String name, Object obj){
        return null;
    }

    /**
     * Called to release state retained between evaluations; the base keeps nothing.
     */
    public void clear(){
    }
}
