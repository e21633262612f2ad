package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Stack;

/**
 * Does the molecule contain an atom which form improper number of bonds.
 * 
 * <h3>Examples</h3>
 * <blockquote><code>has_valence_error(mol)</code></blockquote>
 * <blockquote><code>mol.has_valence_error</code></blockquote>
 * <blockquote><code>select([?] : has_valence_error([?]))</code></blockquote>
 * 
 * <h3>Notes</h3>
 * The {@link Molecule#valenceCheck} will be invoked always!
 * 
 */
public class HasValenceError extends ChemFunction {

	public HasValenceError() {
        super(-1);
	}

	public void run(Stack inStack) throws ParseException {
		Molecule mol = null;
		for (int i=curNumberOfParameters-1; i>=0; i--) {
			Object o = inStack.pop();
			if (o instanceof Molecule) {
				mol = (Molecule)o;
			} else {
				throw new ParseException("Illegal argument: "+o);
			}
		}
        if (mol == null) {
            mol = (Molecule)callback("mol", null);
            if (mol == null) {
                throw new ParseException("No input molecule.");
            }
        }
        // The check runs before the flag is read, so the result reflects the current structure; it
        // runs on the given molecule itself, not on a copy.
        mol.valenceCheck();
		inStack.push(new Boolean(mol.hasValenceError()));
	}
	
}
