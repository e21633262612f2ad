package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Stack;

/**
 * &quot;Molecule binary format&quot; command for jep.
 * Creates a binary format representation of the current molecule in a string
 * variable. Wrapper function for the Molecule.toBinFormat(String) method.
 */
public class MolBinFormat extends ChemFunction {
    

    public MolBinFormat() {
        super(-1);
    }

    
    /**
     * Evaluates the function.
     */
    public void run(Stack inStack) throws ParseException {
        Molecule mol = null;
        String format = null;

        // getting molecule and format string from input stack
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            // Arguments may come in either order; if repeated, the first given of each kind wins
            // because the stack is read backwards.
            Object obj = inStack.pop();
            if (obj instanceof String) {
                format = (String) obj;
            } else if (obj instanceof Molecule) {
                mol = (Molecule) obj;
            } else {
                throw new ParseException("Illegal argument: " + obj);
            }
        }

        // The format is checked before the molecule fallback, so a missing format fails even when
        // no molecule is available.
        if (format == null) {
            throw new ParseException("Format parameter is not set.");
        }

        if (mol == null) {
            // called without argument
            mol = (Molecule) callback("mol", null);
            if (mol == null) {
                throw new ParseException("No input molecule.");
            }
        }

        inStack.push(mol.toBinFormat(format));
    }
}
