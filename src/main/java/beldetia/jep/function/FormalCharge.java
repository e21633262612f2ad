/*
 * Pushes the formal charge of one atom or of the whole molecule as an Integer. Molecule and atom
 * come from parameters or from the "mol" and "atom" callbacks, and UNDECIDED is pushed when
 * neither can be found.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Stack;

/**
 * The total formal charge of a molecule, or the formal charge of a single atom.
 * 
 */
public class FormalCharge extends ChemFunction {

	public FormalCharge() {
        super(-1);
	}

	public void run(Stack inStack) throws ParseException {
		Molecule mol = null;
		int atno = -1;
        MolAtom atom = null;

		// With several parameters of one type, the first wins, because the stack is popped last
		// first.
		for (int i = curNumberOfParameters-1; i>=0; i--) {
			Object o = inStack.pop();
			if (o instanceof Molecule) {
				mol = (Molecule)o;
			} else if (o instanceof Number) {
                atno = getInt(o);
            } else if (o instanceof MolAtom) {
                atom = (MolAtom)o;
			} else {
				throw new ParseException("Illegal argument: "+o);
			}
		}
        if (mol == null) {
            mol = (Molecule)callback("mol", null);
        }
        if (atom == null) {
            if (atno == -1) {
                Object o = callback("atom", null);
                if (o != null) {
                    atno = getInt(o);
                }
            }
            // An index of -1 after the callback means the total charge. A number outside
            // 0..atomCount-1, such as 3 on a three-atom molecule, throws. With an index but no
            // molecule, atom stays null and UNDECIDED follows.
            if (atno == -1) {
                atom = null; // total charge
            } else if (mol != null) {
                if (atno >= 0 && atno < mol.getAtomCount()) {
                    atom = mol.getAtom(atno);
                } else {
                    throw new ParseException("No atom with index: "+atno);
                }
            }
        }
        if (atom != null) {
            inStack.push(new Integer(atom.getCharge()));
        } else if (mol != null) {
            inStack.push(new Integer(mol.getFormalCharge()));
        } else {
            inStack.push(UNDECIDED);
        }
	}

}
