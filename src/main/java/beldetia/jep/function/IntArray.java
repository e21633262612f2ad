package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;
import beldetia.struc.MolAtom;

import java.util.Stack;

/**
 * Returns an integer array built from the parameters: atoms are replaced
 * by their indices, other values are converted to integers.
 * 
 */
public class IntArray extends PostfixMathCommand {
	
	public IntArray() {
        numberOfParameters = -1;	
        curNumberOfParameters = -1;	
	}

	/**
	 * The array is filled in call order even though parameters are popped last-first.
	 */
	public void run(Stack inStack) throws ParseException {
		int[] tmp = new int[curNumberOfParameters];
		for (int i=curNumberOfParameters-1; i>=0; i--) {
            final Object o = inStack.pop();
            if (o instanceof MolAtom) {
                MolAtom a = (MolAtom)o;
                // An atom not found in its parent is stored as -1.
                tmp[i] = a.getParent().indexOf(a);
            } else {
                tmp[i] = ChemFunction.getInt(o);
            }
		}
		inStack.push(tmp);		
	}

}
