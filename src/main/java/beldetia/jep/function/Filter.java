/*
 * Keeps only the selected atoms whose inner expression evaluates to true, reusing the parameter
 * handling of its base class.
 */
package beldetia.jep.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.util.IntVector;

/**
 * Filters the atoms of the target molecule.
 * Syntax is equal with 
 * {@link beldetia.jep.function.AtomEvaluatorFunction}.
 * 
 */
public class Filter extends AtomEvaluatorFunction {

    protected AtomEvaluatorFunction newInstance() {
        return new Filter();
    }

    /**
     * Returns matching indices in selection order; selection {1, 4, 6} with only atom 4 true
     * yields {4}.
     */
    protected Object evaluate() throws ParseException {
        IntVector iv = new IntVector();
        int len = atoms != null ? atoms.length : target.getAtomCount();
        for (int i = 0; i < len; i++) {
            int index = atoms != null ? atoms[i] : i;
            innerContext.setAtom(index);
            if (innerJEP.evaluate_boolean(innerContext)) {
                iv.addElement(index);
            }
        }
        return iv.toArray();
    }
}
