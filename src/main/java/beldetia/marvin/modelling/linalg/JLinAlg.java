package beldetia.marvin.modelling.linalg;

/**
 * Small vector helpers over plain double arrays. Methods that return an array return a new one
 * unless an output array is passed.
 */
public class JLinAlg {

    private JLinAlg() {
    }

    /**
     * Returns a new array holding a + b; both must have the same length.
     */
    public static double[] VectAdd(double[] a, double[] b) {
        // The length is taken from a; a shorter b throws ArrayIndexOutOfBoundsException.
        double[] r = new double[a.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = a[i] + b[i];
        }
        return r;
    }

    /**
     * Adds n components: out[outOff+i] = a[aOff+i] + b[bOff+i]. The output may be one of the
     * inputs.
     */
    public static void VectAdd(int n, double[] a, int aOff, double[] b, int bOff, double[] out, int outOff) {
        for (int i = 0; i < n; i++) {
            out[outOff + i] = a[aOff + i] + b[bOff + i];
        }
    }

    /**
     * Returns a new array holding a - b.
     */
    public static double[] VectSub(double[] a, double[] b) {
        double[] r = new double[a.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = a[i] - b[i];
        }
        return r;
    }

    public static double[] VectCopy(double[] a) {
        return a.clone();
    }

    /**
     * Returns a new array holding s * a.
     */
    public static double[] VectScale(double[] a, double s) {
        double[] r = new double[a.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = a[i] * s;
        }
        return r;
    }

    /**
     * Loops over a's length; b must be at least as long.
     */
    public static double VectDot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    public static double VectNorm(double[] a) {
        return Math.sqrt(VectDot(a, a));
    }

    /**
     * Root mean square of the components; 0 for an empty array.
     */
    public static double VectRMS(double[] a) {
        if (a.length == 0) {
            return 0;
        }
        // E.g. {3, 4} gives sqrt(25 / 2), about 3.54.
        return Math.sqrt(VectDot(a, a) / a.length);
    }

    /**
     * Largest component, or largest absolute value when abs is set. An empty array gives
     * negative infinity (0 with abs).
     */
    public static double VectMaxComponent(double[] a, boolean abs) {
        // Starting at 0 with abs gives 0 for an empty array. A NaN component is never taken,
        // because comparisons with NaN are false.
        double m = abs ? 0 : Double.NEGATIVE_INFINITY;
        for (int i = 0; i < a.length; i++) {
            double v = abs ? Math.abs(a[i]) : a[i];
            if (v > m) {
                m = v;
            }
        }
        return m;
    }
}
