package beldetia.jep.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;
import beldetia.struc.MolAtom;

import java.util.Stack;

/**
 * Returns a string (hyphen-separated list of 1-based indices) which represents
 * a set of atoms. This function is used for visualization of the array of atoms
 * which returned by the other functions. 
 *
 */
public class Atoms extends PostfixMathCommand {
	
	public Atoms() {
        numberOfParameters = -1;
	}

	/**
	 * Parameters are popped last-first, so the string lists atoms in reverse call order; for
	 * example, atoms(0, 2) yields "3-1".
	 */
	public void run(Stack inStack) throws ParseException {
		StringBuffer sb = new StringBuffer();
		String sep = "";
		for (int i=curNumberOfParameters-1; i>=0; i--) {
			int index = getIndex(inStack.pop());
			sb.append(sep+(index+1));			
			sep = "-";
		}
		inStack.push(new String(sb));
	}
	
	private static int getIndex(Object val) throws ParseException {
		if (val instanceof Number) {
			return ((Number)val).intValue();
		} else if (val instanceof MolAtom) {
			MolAtom a = (MolAtom)val;
			// Gives -1 for an atom not found in its parent, which prints as 0.
			return a.getParent().indexOf(a);
		} else {
			throw new ParseException(
				"Invalid parameter type (should be int or MolAtom): "+val);
		}
	}
}
