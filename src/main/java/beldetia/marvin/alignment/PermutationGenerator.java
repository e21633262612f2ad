package beldetia.marvin.alignment;

import java.math.BigInteger;

/**
 * permutes []values
 */
public class PermutationGenerator {

	/**
	 * perm permutes the sequence of numbers from 0 to N
	 * numLeft = how many permutations left
	 * total = how many permutations there are
	 */

	private int[] perm;
	private BigInteger numLeft, total;

	/**
	 * Constructor of PermutationGenerator
	 *
	 * @param permutationNumber Number of the permutations
	 */
	public PermutationGenerator(int permutationNumber) {
		if (permutationNumber < 1) {
			throw new IllegalArgumentException("Min 1");
		}
		this.perm = new int[permutationNumber];
		this.total = getFactorial(permutationNumber);
		reset(); // - resets the settings
	}

	// reset the instance
	public void reset() {
		for (int i = 0; i < perm.length; i++) {
			perm[i] = i;
		}
		// Copies total so that numLeft can count down on its own, e.g. 3 atoms give 6.
		this.numLeft = new BigInteger(total.toString());
	}

	/**
	 * Attribute numLeft Number of the permutations left
	 *
	 * @return The number of the permutations left
	 */
	public BigInteger getNumLeft() {
		return numLeft;
	}

	/**
	 * Attribute total Number of permutations
	 *
	 * @return The number of permutations
	 */
	public BigInteger getTotal() {
		return total;
	}

	/**
	 * There are more permutations or not
	 *
	 * @return boolean
	 */
	public boolean hasNext() {
		return numLeft.compareTo(BigInteger.ZERO) == 1;
	}

	/**
	 * Calculates the factorial of a number (n).
	 *
	 * @param n The number for factorial
	 * @return The factorial
	 */
	private static BigInteger getFactorial(int n) {
		BigInteger fact = BigInteger.ONE;
		for (int i = n; i > 1; i--) 
			fact = fact.multiply(new BigInteger(Integer.toString(i)));
		return fact;
	}

	/**
	 * Next permutation
	 *
	 * @return The current permutation
	 */
	public int[] next() {

		// The first call returns the identity order without changing it.
		if (numLeft.equals(total)) {
			numLeft = numLeft.subtract(BigInteger.ONE);
			return perm;
		}

		// Find largest index j with perm[j] < perm[j+1]
		int j = perm.length - 2;
		while (perm[j] > perm[j + 1])
			j--;

		// Find index k such that perm[k] is smallest integer
		// greater than perm[j] to the right of perm[j]
		int k = perm.length - 1;
		while (perm[j] > perm[k])
			k--;

		// Interchange perm[j] and perm[k]
		int temp = perm[k];
		perm[k] = perm[j];
		perm[j] = temp;

		// Put tail end of perm after position j
		int r = perm.length - 1;
		int s = j + 1;
		while (r > s) {

			temp = perm[s];
			perm[s] = perm[r];
			perm[r] = temp;
			r--;
			s++;
		}
		numLeft = numLeft.subtract(BigInteger.ONE);
		return perm;
	}
}
