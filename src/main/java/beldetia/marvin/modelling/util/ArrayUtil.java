package beldetia.marvin.modelling.util;

/**
 * Array helpers.
 */
public class ArrayUtil {

    private ArrayUtil() {
    }

    /** A copy of the array, or null for null. */
    public static int[] clone(int[] a) {
        // For primitive elements the clone is a full, independent copy.
        return a == null ? null : a.clone();
    }

    /** A copy of the array, or null for null. */
    public static double[] clone(double[] a) {
        return a == null ? null : a.clone();
    }

    /** Same length and elements; two nulls are equal. */
    public static boolean equals(int[] a, int[] b) {
        // Also false when only one of the arrays is null.
        return java.util.Arrays.equals(a, b);
    }
}
