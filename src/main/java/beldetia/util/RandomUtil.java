package beldetia.util;

import java.util.Random;

/**
 * Weighted random choice.
 */
public final class RandomUtil {

    private static final Random RANDOM = new Random();

    private RandomUtil() {
    }

    /**
     * Chooses an index at random, each index with a probability proportional
     * to its weight. Negative weights count as zero; if all weights are zero
     * every index is equally likely.
     *
     * @param weights the weights, at least one
     * @return an index of <code>weights</code>
     */
    public static int random(double[] weights) {
	double sum = 0;
	for (double w : weights) {
	    if (w > 0) {
		sum += w;
	    }
	}
	// A NaN weight never passes w > 0, and a sum that reaches infinity falls back to a uniform
	// choice.
	if (!(sum > 0) || Double.isInfinite(sum)) {
	    return RANDOM.nextInt(weights.length);
	}
	// With weights {1,0,3} and r in [0,4), r < 1 gives 0 and any other r gives 2.
	double r = RANDOM.nextDouble() * sum;
	int last = 0;
	for (int i = 0; i < weights.length; i++) {
	    if (weights[i] > 0) {
		last = i;
		r -= weights[i];
		if (r < 0) {
		    return i;
		}
	    }
	}
	return last; // rounding at the upper end
    }
}
