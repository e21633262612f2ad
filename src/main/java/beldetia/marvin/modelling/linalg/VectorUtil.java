package beldetia.marvin.modelling.linalg;

/**
 * Three-dimensional vector helpers.
 */
public class VectorUtil {

    private VectorUtil() {
    }

    /**
     * Scales v to unit length in place and returns it; a zero vector is left as it is.
     */
    public static double[] normalize(double[] v) {
        // Dividing only when the length is positive keeps a zero vector from turning into NaN.
        double l = Math.sqrt(dot(v));
        if (l > 0) {
            for (int i = 0; i < v.length; i++) {
                v[i] /= l;
            }
        }
        return v;
    }

    /**
     * Squared length of v.
     */
    public static double dot(double[] v) {
        return dot(v, v);
    }

    public static double dot(double[] a, double[] b) {
        double s = 0;
        // Loops over a's length; b must be at least as long.
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    /**
     * Cross product a x b as a new array.
     */
    public static double[] vectProd(double[] a, double[] b) {
        // Only the first three components of a and b are read.
        return new double[] {
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0]
        };
    }
}
