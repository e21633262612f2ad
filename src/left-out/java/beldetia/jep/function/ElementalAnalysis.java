/*
 * Takes two string arguments and tells them apart by testing each against a molecular-formula
 * pattern. It loads the formula into an ElementalAnalyser, then calls the analyser's public
 * no-argument method named by the other string through reflection and pushes the return value. The
 * pattern and the analyser are created on the first run and reused afterwards.
 */
package beldetia.jep.function;

import beldetia.calculations.ElementalAnalyser;
import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * ElementalAnalysis implements a PostfixMathCommandI interface,
 * invokes the named method of the ElementalAnalyser class for a formula.
 */

public class ElementalAnalysis extends ChemFunction {
    /**
     * Accepts element symbols or bracketed isotopes such as [13C], each with an optional count,
     * plus optional dot-separated fragments: "C6H6" and "H2O.NaCl" match. A name that starts with
     * a lowercase letter can never match.
     */
    private static final String
    REGEX_FORMULA = "((((\\[[1-9][0-9]*[A-Z][a-z]\\])|(\\[[1-9][0-9]*[A-Z]\\])|([A-Z][a-z])|([A-Z]))([1-9][0-9]*)*)+)((\\.(((\\[[1-9][0-9]*[A-Z][a-z]\\])|(\\[[1-9][0-9]*[A-Z]\\])|([A-Z][a-z])|([A-Z]))([1-9][0-9]*)*)*)*)";
    private Pattern formulaPattern = null;
    ElementalAnalyser analyser = null;

    public ElementalAnalysis() {
        super(-1);
    }

    /**
     * Lazy creation, so both objects are built once per instance on the first run.
     */
    private void initialize() {
        if (formulaPattern == null) {
            formulaPattern = Pattern.compile(REGEX_FORMULA);
        }
        if (analyser == null) {
            analyser = new ElementalAnalyser();
        }
    }

    private boolean isValidFormula(String str) {
        return formulaPattern.matcher(str).matches();
    }

    /** Inherited from PostfixMathCommand class. */
    public void run(Stack stack)
    throws ParseException {
        initialize();

        String formula = null;
        String method = null;
        // Only strings are accepted. If both strings fit the same role, the earlier argument wins,
        // since it is popped last. For ("C2H6O", "mass"), the formula is C2H6O and the method is
        // "mass".
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object param = stack.pop();

            if (param instanceof String) {
                String str = (String) param;
                if (isValidFormula(str)) {
                    formula = str;
                } else {
                    method = str;
                }
            } else {
                throw new ParseException("Illegal argument: " + param);
            }
        }
        if (formula == null) {
            throw new ParseException("Formula parameter is not set.");
        }
        if (method == null) {
            throw new ParseException("Function parameter is not set.");
        }

        analyser.setMolecule(formula);

        Method fn = null;
        Class analyserClass = analyser.getClass();
        try {
            // A null parameter-type array looks up a public method with no parameters, inherited
            // ones included.
            fn = analyserClass.getMethod(method, (Class[])null);
        } catch (SecurityException ex) {
            throw new ParseException("Security exception.", ex);
        } catch (NoSuchMethodException ex) {
            throw new ParseException("Invalid function: " + method, ex);
        }

        Object result = null;
        if (fn != null) {
            try {
                // Method.invoke returns null for a void method, so null can be pushed.
                result = fn.invoke(analyser, (Object[])null);
            } catch (IllegalArgumentException ex) {
                throw new ParseException("Cannot invoke function: " + method, ex);
            } catch (IllegalAccessException ex) {
                throw new ParseException("Cannot invoke function: " + method, ex);
            } catch (InvocationTargetException ex) {
                throw new ParseException("Cannot invoke function: " + method, ex);
            }
            stack.push(result);
        }
    }
}
