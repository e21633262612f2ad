/*
 * Pushes true when any atom of the molecule has a nonzero mass number; the molecule comes from the
 * parameters or, if none is passed, from the "mol" callback.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Stack;

/**
 * Does the molecule contain an isotope?
 * 
 * <h3>Examples</h3>
 * <blockquote><code>has_isotope(mol)</code></blockquote>
 * <blockquote><code>mol.has_isotope</code></blockquote>
 * <blockquote><code>select([?] : has_isotope([?]))</code></blockquote>
 * 
 */
public class HasIsotope extends ChemFunction {

	public HasIsotope() {
        super(-1);
	}

	public void run(Stack inStack) throws ParseException {
		Molecule mol = null;
        boolean res = false;

        // Only molecules are accepted; with several, the first parameter is used because it is
        // popped last.
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object o = inStack.pop();
            if (o instanceof Molecule) {
                mol = (Molecule)o;
            } else {
                throw new ParseException("Illegal argument: " + o);
            }
        }
        if (mol == null) {
            mol = (Molecule)callback("mol", null);
            // Without any molecule the call fails instead of pushing UNDECIDED.
            if (mol == null) {
                throw new ParseException("No input molecule.");
            }
        }
		MolAtom[] atoms = mol.getAtomArray();
        // The scan stops at the first isotope; an empty atom array leaves res false.
        for (int i = 0, len = atoms.length; i < len; i++) {
            if (atoms[i].getMassno() != 0) {
                res = true;
                break;
            }
        }
        inStack.push(new Boolean(res));
	}
	
}
