/*
 * Pushes TRUE when an atom index, or a given number, is a member of an int array or a Collection.
 * The index comes from a MolAtom, an integer parameter or the "atom" callback. One of those must
 * yield a value even when a number to look up is passed.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;

import java.util.Collection;
import java.util.Stack;

/**
 * Returns true if the value of an index is the member of the given array.
 * 
 */
public class In extends ChemFunction {
	
	public In() {
        super(-1);		
	}

	public void run(Stack inStack) throws ParseException {
		int atno = -1; 
		MolAtom a = null;
        int[] vals = null;
        Collection col = null;
        Number val = null;
		for (int i=curNumberOfParameters-1; i>=0; i--) {
			Object o = inStack.pop();
            if (o instanceof int[]) {
                vals = (int[])o;
            } else if (o instanceof Collection) {
                col = (Collection)o;
			} else if (o instanceof Number) {
                // atno or val
                try {
                    atno = getInt(o);
                } catch (ParseException pe) {
                    val = (Number)o;
                }
			} else if (o instanceof MolAtom) {
				a = (MolAtom)o;
			} else {
				throw new ParseException("Illegal argument: "+o);
			}
		}
        if (vals == null && col == null) {
            throw new ParseException("Array parameter is missing.");
        }
        if (a != null) {
            atno = a.getParent().indexOf(a);
        }
        if (atno == -1) {
            Object atom = callback("atom", null);
            if (atom != null) {
                atno = getInt(atom);
            }
            if (atno == -1) {
                throw new ParseException("Atom index parameter is missing.");
            }
        }
        // A collection is checked before an int array when both are given. contains uses equals,
        // so the index is looked up as a Double: atom 2 matches 2.0 but not Integer 2.
        if (col != null) {
            if (val == null) {
                val = new Double(atno);
            }
            inStack.push(col.contains(val) ? TRUE : FALSE);
            return;
        }
        for (int i = 0; i < vals.length; i++) {
            if (atno == vals[i]) {
                inStack.push(TRUE);
                return;
            }
        }
        inStack.push(FALSE);
	}

}
