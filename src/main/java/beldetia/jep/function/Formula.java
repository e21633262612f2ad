package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Stack;

/**
 * The molecular formula of a molecule (Hill order, with the charge).
 * 
 * <h3>Examples</h3>
 * <blockquote><code>formula()</code></blockquote>
 * <blockquote><code>formula(reactant(0))</code></blockquote>
 * <blockquote><code>formula(mol, 'neutral')</code> leaves out the charge.</blockquote>
 */
public class Formula extends ChemFunction {

    public static final String NEUTRAL = "neutral";

    public Formula() {
        super(-1);
    }

    public void run(Stack inStack) throws ParseException {
        Molecule mol = null;
        boolean neutral = false;
        // Arguments may come in any order. With several molecules the first one in the call is
        // kept, since popping runs last to first and later pops overwrite.
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object o = inStack.pop();
            if (o instanceof Molecule) {
                mol = (Molecule)o;
            } else if (o instanceof String && NEUTRAL.equalsIgnoreCase((String)o)) {
                neutral = true;
            } else {
                throw new ParseException("Illegal argument: " + o);
            }
        }
        if (mol == null) {
            // Without a molecule argument the context molecule is used.
            mol = (Molecule)callback("mol", null);
            if (mol == null) {
                throw new ParseException("No input molecule.");
            }
        }
        String f = mol.getFormula();
        int charge = mol.getFormalCharge();
        if (neutral && charge != 0) {
            // the charge is written last: the sign, after the number if it is more than one
            int ac = Math.abs(charge);
            // For example, charge -2 gives "2-" and charge 1 gives "+".
            String suffix = (ac > 1 ? Integer.toString(ac) : "") + (charge > 0 ? '+' : '-');
            // The suffix is cut only when the formula ends with it; otherwise the formula is
            // returned as is.
            if (f.endsWith(suffix)) {
                f = f.substring(0, f.length() - suffix.length());
            }
        }
        inStack.push(f);
    }
}
