/*
 * Wraps a matching function whose implementation class is named at construction, loading that
 * class reflectively on the first run and handing it this object's settings. When an argument on
 * the stack is a collection, the call fans out into one run per element and combines the results
 * according to type: CHECK stops at the first TRUE, and COUNT adds up the numeric results.
 * getFunction makes fresh wrappers with the same settings, and the wrappers used for String
 * elements are cached per element and reused. Settings changed after the first run do not reach
 * the delegate, because the delegate copies them only when it is created.
 */
package beldetia.jep;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.util.SearchAttributes;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

/**
 * Base class to implement matching function
 */

public class MatchFunction extends ChemFunction {

    /**
     * These modes decide how per-element results are combined when an argument is a collection;
     * CHECK is the default.
     */
    public static final int CHECK = 0;
    public static final int COUNT = 1;
    public static final int DISJOINT_COUNT = 2;

    /**
     * Created lazily by run. Because it is transient, a deserialized wrapper has null here and
     * rebuilds the delegate on its next run.
     */
    private transient MatchFunction mf; // semi-dynamic rep.

    private String className;
    /**
     * Maps a collection element to the wrapper that evaluates it, so repeated elements reuse one
     * wrapper.
     */
    private Hashtable subMatches = null;

    protected int type = CHECK;
    protected SearchAttributes attributes = null;
    protected String dir = null;
    protected Standardizer standardizer;
    protected transient FingerprintGenerator fingerprintGenerator = null;
    protected String licenseEnvironment = "";

    /**
     * Creates a match function that delegates to the class specified.
     * The class must be a subclass of MatchFunction
     *
     * @param className     name of subclass
     */
    protected MatchFunction(String className, int type, SearchAttributes attributes) {
        super(-1); // variable number of parameters
        this.className = className;
        this.type = type;
        this.attributes = attributes;
    }

    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    protected void setType(int type) {
        this.type = type;
    }

    protected void setSearchAttributes(SearchAttributes attributes) {
        this.attributes = attributes;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    public void setFingerprintGenerator(FingerprintGenerator fingerprintGenerator) {
        this.fingerprintGenerator = fingerprintGenerator;
    }

    public PostfixMathCommandI getFunction() {
        // The copy carries the settings but not mf or subMatches, so each copy loads its own
        // delegate and keeps its own cache.
        MatchFunction match = new MatchFunction(className, type, attributes);
        match.setJEP(getJEP());
        match.setDir(dir);
        match.setStandardizer(standardizer);
        match.setFingerprintGenerator(fingerprintGenerator);
        match.setLicenseEnvironment(licenseEnvironment);
        return match;
    }

    /**
     * Creates a subclass instance.
     */
    private MatchFunction newSubClassInstance(String className)
                throws InstantiationException, IllegalAccessException, ClassNotFoundException {
            // The named class needs a no-argument constructor. If it is not a MatchFunction, the
            // cast throws ClassCastException, which run converts.
            MatchFunction match = (MatchFunction)Class.forName(className).newInstance();
            match.setJEP(getJEP());
            // The delegate must pop the same number of arguments that this wrapper was called
            // with.
            match.setCurNumberOfParameters(curNumberOfParameters);
            match.setType(type);
            match.setSearchAttributes(attributes);
            match.setDir(dir);
            match.setStandardizer(standardizer);
            match.setFingerprintGenerator(fingerprintGenerator);
            match.setLicenseEnvironment(licenseEnvironment);
            return match;
    }

    /**
     * Runs the subclass function, or runs it for each element if a
     * parameter is a collection.
     *
     * @param inStack   Stack containing the arguments for the operation. On return
     *                  the stack will contain one value - the result of the operation
     * @exception ParseException If not enough parameters, or on incompatible types
     *                           with the operation
     */
    public void run(Stack inStack) throws ParseException {
        try {
            // Only one delegate is created per wrapper; later calls reuse it.
            if (mf == null)
                mf = newSubClassInstance(className);
        } catch (ClassNotFoundException e) {
                // Each reflective failure is rethrown as a ParseException, so the evaluator
                // reports it as an expression error.
                throw new ParseException("Class not found: "+className, e);
        } catch (ClassCastException e) {
            throw new ParseException(e);
        } catch (IllegalAccessException e) {
                throw new ParseException(e);
        } catch (InstantiationException e) {
                throw new ParseException(e);
        }

        // The arguments fill the top curNumberOfParameters slots of the stack. The scan starts at
        // the top, so the last collection argument is the one expanded. With size 5 and 3
        // parameters, indices 4, 3 and 2 are checked. Any other collections are expanded when each
        // element's wrapper runs again.
        int firstparam = inStack.size() - curNumberOfParameters;
        for (int j = inStack.size() - 1; j >= firstparam; --j) {
            if (inStack.elementAt(j) instanceof Collection) {
                processSubMatches(inStack, j);
                return;
            }
        }
        // With no collection argument, the delegate pops the arguments and pushes the single
        // result.
        mf.run(inStack);
    }

    /**
     * Process collection elements.
     */
    private void processSubMatches(Stack inStack, int paramIndex) throws ParseException {
        if (subMatches == null)
            subMatches = new Hashtable();

        // The parameters are popped in reverse so that params[0] holds the first argument.
        Collection coll = (Collection)inStack.elementAt(paramIndex);
        Object[] params = new Object[curNumberOfParameters];

        // copy re-ordered original parameters: last to first
        for (int j = curNumberOfParameters - 1; j >= 0; --j)
            params[j] = inStack.pop();

        // If the collection is empty the loop never runs, and 0.0 is pushed for every type.
        double counter = 0;
        for (Iterator it = coll.iterator(); it.hasNext();) {
            Object elem = it.next();

            // create input
            Stack in = new Stack();
            in.setSize(curNumberOfParameters);
            for (int j = 0; j < curNumberOfParameters; ++j)
                in.push((params[j] == coll) ? elem : params[j]);

            // get object
            MatchFunction fcn = (MatchFunction)subMatches.get(elem);
            if (fcn == null)
            {
            	 fcn = (MatchFunction)getFunction();
            	 fcn.setCurNumberOfParameters(curNumberOfParameters);
            	 // Only String elements are cached; any other element gets a new wrapper on each
            	 // pass.
            	 if(!(elem instanceof String))
                    ;
            	 else
                    subMatches.put(elem, fcn);
            }

            // run it
            fcn.run(in);
            // Each run leaves exactly one result on its own stack.
            Object out = in.pop();
            switch (type) {
                case CHECK:
                    // TRUE is compared by identity. The first TRUE is pushed at once; if none
                    // comes, the last element's result is pushed. For results FALSE, FALSE, the
                    // second FALSE is pushed.
                    if (out == TRUE || !it.hasNext()) {
                        inStack.push(out);
                        return;
                    }
                    break;
                case COUNT:
                    // Each result must be a Double: counts of 2, 0 and 3 give 5.0.
                    counter += ((Double)out).doubleValue();
                    break;
            }
        }
        // The sum replaces the arguments popped at the start, leaving one value on the caller's
        // stack.
        inStack.push(new Double(counter));
    }
}
