package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Stack;

/**
 * Splits a molecule to molecules with one fragment. 
 * 
 */
public class Fragments extends ChemFunction {

	public Fragments() {
        super(-1);
	}

	/**
	 * With no parameter, the context molecule is used; if there is none, a ParseException is
	 * thrown.
	 */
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
		// convertToFrags empties the molecule it splits, so a copy is split
		inStack.push(mol.cloneMolecule().convertToFrags());
	}
}
