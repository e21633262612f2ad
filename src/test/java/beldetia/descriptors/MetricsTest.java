/*
 * Checks the bit-array Tanimoto and Euclidean dissimilarities in Metrics, and their float-vector
 * forms, against values worked out by hand.
 */
package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MetricsTest {

    @Test
    void binaryAndContinuousDissimilarities() {
        int[] a = {0b1110, 0};
        int[] b = {0b0111, 1};
        // common 2 bits, 3 + 4 set: 1 - 2/5
        assertEquals(0.6, Metrics.binaryTanimoto(a, b), 1e-9);
        // differing bits: 2 in the first word, 1 in the second
        assertEquals(Math.sqrt(3), Metrics.binaryEuclidean(a, b), 1e-9);
        // Two all-zero fingerprints give 0, not a 0/0 result.
        assertEquals(0, Metrics.binaryTanimoto(new int[2], new int[2]));
        // The vectors have dot product 1 and squared norms 2 and 1, so 1/(2+1-1) = 0.5.
        assertEquals(0.5, Metrics.tanimoto(new float[] {1, 1}, new float[] {1, 0}), 1e-9);
        // The difference vector (3, 4) has length 5.
        assertEquals(5, Metrics.euclidean(new float[] {0, 0}, new float[] {3, 4}), 1e-9);
    }
}
