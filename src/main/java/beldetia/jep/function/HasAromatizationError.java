/*
 * Pushes true when the molecule has an aromatic bond and dearomatizing a copy of it fails; the
 * molecule comes from the parameters or from the "mol" callback.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Stack;

/**
 * Returns true if a molecule with aromatic bonds causes aromatization error:
 * a copy of the molecule cannot be dearomatized.
 * 
 */
public class HasAromatizationError extends ChemFunction {

	public HasAromatizationError() {
        super(-1);
	}

	public void run(Stack inStack) throws ParseException {
		Molecule mol = null;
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
            if (mol == null) {
                throw new ParseException("No input molecule.");
            }
        }
        // dearomatize works on the copy, and it is only called when an aromatic bond exists, so a
        // molecule with none yields false.
        Molecule cmp = mol.cloneMolecule();
        inStack.push(new Boolean(hasAromaticBond(cmp) && !cmp.dearomatize(1)));
	}

    /**
     * Stops at the first atom with an aromatic bond; an atomless molecule gives false.
     */
    private static boolean hasAromaticBond(Molecule mol) {
        MolAtom[] atoms = mol.getAtomArray();
        for (int i = 0, len = atoms.length; i < len; i++) {
            if (atoms[i].hasAromaticBond()) {
                return true;
            }
        }
        return false;
    }

}
