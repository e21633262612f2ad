package beldetia.jep.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;

import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

/**
 * &quot;Scalar min/max&quot; command for jep.
 * Finds the minimum or the maximum of a list (set).
 */
public class MinMax extends PostfixMathCommand {

    /**
     * 1.0:  for minimum search<br>
     * -1.0: for maximum search
     */
    private double sign = 0.;


    /**
     *
     * @param inSign 1.0 for minimum search, -1.0 for maximum search
     */
    public MinMax(double inSign) {
        sign = inSign;
        numberOfParameters = -1;
        curNumberOfParameters = -1;
    }


    /**
     * Evaluates the function.
     */
    public void run(Stack inStack) throws ParseException {
        double res = Double.NaN;

        for (int i = 0; i < curNumberOfParameters; i++) {
            // Each pop folds one argument into the running extreme; NaN as the start value lets
            // the first real value always replace it.
            res = max(inStack.pop(), res);
        }

        // Values were multiplied by sign before comparing, so a maximum search runs as a minimum
        // search on negated values; undoing it here leaves NaN when no numeric value was found.
        res *= sign;

        inStack.push(new Double(res));
    }


    /**
     * Despite the name this tracks the extreme of sign-scaled values; non-numeric, non-array
     * arguments are silently ignored and collections are searched recursively.
     */
    private double max(Object inArg, double inMax) {
        double max = inMax;
        if (inArg instanceof Number) {
            double val = ((Number) inArg).doubleValue() * sign;
            if (!Double.isNaN(val)) {
                // Written as !(max < val) rather than val <= max so that a NaN max (nothing seen
                // yet) is replaced, e.g. max=NaN, val=3 gives 3.
                if (!(max < val)) {
                    max = val;
                }
            }
        } else if (inArg instanceof double[]) {
            double[] vals = (double[]) inArg;
            for (int i = 0; i < vals.length; i++) {
                double val = vals[i] * sign;
                if (!Double.isNaN(val)) {
                    if (!(max < val)) {
                        max = val;
                    }
                }
            }
        } else if (inArg instanceof int[]) {
            int[] vals = (int[]) inArg;
            for (int i = 0; i < vals.length; i++) {
                double val = vals[i] * sign;
                if (!Double.isNaN(val)) {
                    if (!(max < val)) {
                        max = val;
                    }
                }
            }
        } else if (inArg instanceof long[]) {
            long[] vals = (long[]) inArg;
            for (int i = 0; i < vals.length; i++) {
                double val = vals[i] * sign;
                if (!Double.isNaN(val)) {
                    if (!(max < val)) {
                        max = val;
                    }
                }
            }
        } else if (inArg instanceof Collection) {
            Iterator it = ((Collection) inArg).iterator();
            while (it.hasNext()) {
                max = max(it.next(), max);
            }
        }
        return max;
    }


}
