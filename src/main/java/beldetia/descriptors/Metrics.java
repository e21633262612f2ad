package beldetia.descriptors;

/**
 * Dissimilarity metrics of fingerprints: binary ones on bit vectors packed
 * into ints and continuous ones on float vectors.
 */
public final class Metrics {

    private Metrics() {
    }

    /** @return the number of set bits */
    public static int calcBitCount(int x) {
        return Integer.bitCount(x);
    }

    /**
     * @return the square root of the number of differing bits
     */
    public static double binaryEuclidean(int[] a, int[] b) {
        int d = 0;
        for (int i = 0; i < a.length; i++) {
            d += calcBitCount(a[i] ^ b[i]);
        }
        return Math.sqrt(d);
    }

    /**
     * @return 1 - common / (bits of a + bits of b - common); 0 for two empty
     * vectors
     */
    public static double binaryTanimoto(int[] a, int[] b) {
        int c = 0;
        int x = 0;
        int y = 0;
        for (int i = 0; i < a.length; i++) {
            c += calcBitCount(a[i] & b[i]);
            x += calcBitCount(a[i]);
            y += calcBitCount(b[i]);
        }
        int u = x + y - c;
        return u == 0 ? 0 : 1 - (double) c / u;
    }

    /** @return the Euclidean distance */
    public static double euclidean(float[] a, float[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            // The difference is taken in float precision and only then widened to double.
            double d = a[i] - b[i];
            s += d * d;
        }
        return Math.sqrt(s);
    }

    /**
     * @return 1 - ab / (aa + bb - ab), the continuous Tanimoto dissimilarity;
     * 0 for two zero vectors
     */
    public static double tanimoto(float[] a, float[] b) {
        double ab = 0;
        double aa = 0;
        double bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += a[i] * b[i];
            aa += a[i] * a[i];
            bb += b[i] * b[i];
        }
        double u = aa + bb - ab;
        return u == 0 ? 0 : 1 - ab / u;
    }
}
