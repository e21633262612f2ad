package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.Stack;

/**
 * &quot;Molecule property&quot; command for jep.
 * Returns the value of a property of a molecule.<br>
 * &quot;key&quot; can be set in the jep variable defines
 * or in the expressions: Property(&quot;key&quot;, molExpr)
 */
public class Property extends ChemFunction {

    private String key = null;

    
    public Property() {
        super(-1); 
    }


    
    /**
     * Can be used only for getting the key value from the
     * class defs.
     *
     * @param inProps properties containing the &quot;key&quot;
     */
    protected void setParameters(Properties inProps) throws ParseException {
        // Only the default key is read; a string argument in the expression overrides it.
        key = inProps.getProperty("key");
    }



    /**
     * Evaluates the function.
     */
    public void run(Stack inStack) throws ParseException {
        Molecule mol = null;
        String strkey = key;

        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object obj = inStack.pop();
            // With repeated arguments of one kind, the first one given wins because the stack is
            // read backwards.
            if (obj instanceof String) {
                strkey = (String) obj;
            } else if (obj instanceof Molecule) {
                mol = (Molecule) obj;
            } else {
                throw new ParseException("Illegal argument: " + obj);
            }
        }

        if (strkey == null) {
            throw new ParseException("No property key.");
        }

        if (mol == null) {
            mol = (Molecule) callback("mol", null);
            if (mol == null) {
                throw new ParseException("no input molecule");
            }
        }

        Object res = mol.getPropertyObject(strkey);
        
        /*
         * Numbers and numeric strings are returned as a double,
         * so that they can be compared with numbers.
         */
        Double val = null;
        // Numeric strings become doubles, e.g. "3.5" gives 3.5, so they compare with numbers;
        // non-numeric strings and other objects are returned unchanged, and a missing property
        // pushes null.
        if (res != null) {
            if (res instanceof Number) {
                val = new Double(((Number) res).doubleValue());
            } else if (res instanceof String) {
                try {
                    val = new Double((String) res);
                } catch (NumberFormatException e) {
                    val = null;
                }
            } 
        } 
        if (val != null) {
            inStack.push(val);
        } else {
            inStack.push(res); // may be null
        }
    }
        
}
