package beldetia.jep.function;

import beldetia.nfunk.jep.ParseException;

import java.util.Arrays;

/**
 * &quot;Atom min/max&quot; command for jep.
 * Returns the maximum or the 2nd maximum (or more) of an atom evaluator function or the 
 * index of the atom having the maximum or the 2nd maximum (or more) of an atom evaluator function.
 */
public class MinMaxEvaluator extends AtomEvaluatorFunction {

    
    /**
     * 1.0:  for minimum search<br>
     * -1.0: for maximum search
     */
    private double sign = 0.;

    /**
     * If true index of atom returned instead of the evaluator result
     */
    private boolean inds = false;
    
    
    /**
     *
     * @param sign 1.0 for minimum search, -1.0 for maximum search
     */
    public MinMaxEvaluator(double sign, boolean inds) {
        this.sign = sign;
        this.inds = inds;
    }

    
    /**
     * Evaluates the n:th minimum or maximum of the inner atom evaluator
     * on the atoms of the molecule.
     *
     * @return calculated min/max values or atom indices
     */
    protected Object evaluate() throws ParseException {
        // The optional argument gives how many ranked values to keep, e.g. 2 keeps the best and
        // second best; NaN marks an unfilled slot.
        double[] res = new double[arg != null ? getInt(arg) : 1];
        Arrays.fill(res, Double.NaN);
        int[] indices = null;
        if (inds) {
            indices = new int[res.length];
            // -1 marks a rank with no atom when fewer atoms than requested have a value.
            Arrays.fill(indices, -1);
        }
        for (int ai = 0, max = atoms != null ? atoms.length : target.getAtomCount(); ai < max; ai++) {
            int atomIdx = atoms != null ? atoms[ai] : ai;
            innerContext.setAtom(atomIdx);
            double chg = innerJEP.evaluate_double(innerContext);
            // Atoms whose inner evaluation is NaN take no rank.
            if (!Double.isNaN(chg)) {
                chg *= sign;
                for (int i = 0; i < res.length; i++) {
                    // The first empty slot is filled directly; slots fill in order, so an empty
                    // slot means all later ones are empty too.
                    if (Double.isNaN(res[i])) {
                        res[i] = chg;
                        if (indices != null) {
                            indices[i] = atomIdx;
                        }
                        break;
                    }
                    // Insertion into the sorted list: entries from i onward shift down one place
                    // and the last one falls off. Ties keep the earlier atom ahead.
                    if (chg < res[i]) {
                        for (int i2 = res.length - 1; i2 > i; i2--) {
                            res[i2] = res[i2 - 1];
                            if (indices != null) {
                                indices[i2] = indices[i2 - 1];
                            }
                        }
                        res[i] = chg;
                        if (indices != null) {
                            indices[i] = atomIdx;
                        }
                        break;
                    }
                }
            }
        }
        // Stops at the first unfilled slot, since NaN slots stay NaN and need no rescaling.
        for (int i = 0; i < res.length; i++) {
            if (Double.isNaN(res[i])) {
                break;
            }
            res[i] *= sign;
        }
        if (indices != null) {
            // A single requested rank is returned as a scalar, more than one as an array.
            return res.length > 1 ? (Object) indices : new Integer(indices[0]);
        } else {
            return res.length > 1 ? (Object) res : new Double(res[0]);
        }
    }

    
}
