package beldetia.jep.function;

import beldetia.calculations.ElementalAnalyser;
import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * This class implements functions for accessing the elemental analyser functions of a 
 * molecular formula.
 * 
 * It is used to call a public method without parameters of 
 * {@link beldetia.calculations.ElementalAnalyser}.
 * 
 * Two string parameters are needed: strings matching the formula pattern
 * are considered as molecular formula, the other strings are considered
 * as a function name.
 * 
 */
public class ElementalAnalysis extends ChemFunction {

    /** Pattern of valid molecular formulas */
    private Pattern formulaPattern = null;
    /** The real analyser, which does the work */
    ElementalAnalyser ea = null;
    /**
     * Matches element symbols, optionally bracketed with a mass number, such as [13C], each with
     * an optional count, and dot-separated fragments such as C2H6O.H2O.
     */
    private static final String REGEX_FORMULA =
        "((((\\[[1-9][0-9]*[A-Z][a-z]\\])|(\\[[1-9][0-9]*[A-Z]\\])|([A-Z][a-z])|([A-Z]))([1-9][0-9]*)*)+)"
        + "((\\.(((\\[[1-9][0-9]*[A-Z][a-z]\\])|(\\[[1-9][0-9]*[A-Z]\\])|([A-Z][a-z])|([A-Z]))([1-9][0-9]*)*)*)*)";



    public ElementalAnalysis() {
        super(-1);
    }

    /**
     * Creates the {@link ElementalAnalyser} and its related 
     * {@link Pattern} if they do not exist yet.
     */
    private void initialize() {
        if ( formulaPattern == null ) {
            formulaPattern = Pattern.compile( REGEX_FORMULA );
        }
        if ( ea == null ) {
            ea = new ElementalAnalyser();
        }
    }

    private boolean isValidFormula(String formula) {
        return formulaPattern.matcher(formula).matches();
    }

    /*
     * (non-Javadoc)
     * @see beldetia.nfunk.jep.function.PostfixMathCommandI#run(java.util.Stack)
     */
    public void run(Stack inStack) throws ParseException {
        initialize();
        String formulaParam = null;
        String functionName = null;

        // The role of each string is decided by the formula pattern, not by its position; a
        // function name that happened to match the pattern would be taken as a formula. If several
        // strings share a role, the first one in call order wins because it is popped last.
        for (int i = curNumberOfParameters - 1; i >= 0; i--) { //parameter stack
            final Object o = inStack.pop();
            if (o instanceof String) {
                final String s = (String)o;
                if ( isValidFormula(s) ) {
                    formulaParam = s;
                } else {
                    functionName = s;
                }
            } else {
                throw new ParseException("Illegal argument: " + o);
            }
        }
        if (formulaParam == null) {
            throw new ParseException("Formula parameter is not set.");
        }
        if (functionName == null) {
            throw new ParseException("Function parameter is not set.");
        }

        ea.setMolecule(formulaParam);
        Method met = null;
        final Class analyserClass = ea.getClass();

        try {
            // Only public no-argument methods of the analyser can be called, by name.
            met = analyserClass.getMethod(functionName, (Class[]) null);
        } catch (SecurityException e) {
            throw new ParseException("Security exception.", e);
        } catch (NoSuchMethodException e) {
            throw new ParseException("Invalid function: " + functionName, e);
        }

        // getMethod either returns a method or throws, so met is never null here.
        if (met != null) {
            try {
                Object o = met.invoke(ea, (Object[]) null);
                inStack.push(o);
            } catch (IllegalArgumentException e) {
                throw new ParseException(
                        "Cannot invoke function: " + functionName, e);
            } catch (IllegalAccessException e) {
                throw new ParseException(
                        "Cannot invoke function: " + functionName, e);
            } catch (InvocationTargetException e) {
                throw new ParseException(
                        "Cannot invoke function: " + functionName, e);
            }
        }
    }
}
