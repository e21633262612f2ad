/*
 * Evaluates to a Boolean telling whether a molecule is a Markush structure, as decided by
 * ExpansionUtil.isMarkushMolecule. The molecule comes from a stack argument or, when none is
 * passed, from the evaluation context through callback("mol"); any argument that is not a Molecule
 * raises a ParseException.
 */
package beldetia.jep.function;

import beldetia.enumeration.ExpansionUtil;
import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Stack;

/**
 * Returns true/false if the input molecule is/isn't a Markush structure.
 *
 */
public class IsMarkush extends ChemFunction {
    
    
    public IsMarkush() {
        super(-1);
    }

    
    /**
     * Evaluates the function.
     */
    public void run(Stack inStack) throws ParseException {
        Molecule mol = null;

        // getting molecule
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            // Each pop overwrites mol, so with several molecule arguments the last one popped,
            // which is the first one passed, wins.
            Object obj = inStack.pop();
            if (obj instanceof Molecule) {
                mol = (Molecule) obj;
            } else {
                throw new ParseException("Illegal argument: " + obj);
            }
        }

        if (mol == null) {
            // called without argument
            mol = (Molecule) callback("mol", null);
            if (mol == null) {
                throw new ParseException("No input molecule.");
            }
        }

        inStack.push(new Boolean(ExpansionUtil.isMarkushMolecule(mol)));
    }
    
    
}
