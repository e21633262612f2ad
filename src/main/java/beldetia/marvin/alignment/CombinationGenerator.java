package beldetia.marvin.alignment;

import java.math.BigInteger;

/**
 * Enumerates the r-element combinations of the numbers 0..n-1 in lexicographic order
 * (like {@link PermutationGenerator}: the first call of {@link #next()} gives 0,1,..,r-1).
 */
class CombinationGenerator {

	private int[] comb;
	private int n;
	private BigInteger numLeft, total;

	/**
	 * @param n number of elements to choose from
	 * @param r number of elements chosen
	 */
	public CombinationGenerator(int n, int r) {
		if (r > n || n < 1) {
			throw new IllegalArgumentException("Needs 0 < r <= n");
		}
		this.n = n;
		this.comb = new int[r];
		BigInteger t = BigInteger.ONE;
		for (int i = 0; i < r; i++) {
			// Multiplying before dividing keeps each step exact, since after step i t equals C(n,
			// i+1); for n=5, r=2 it goes 1*5/1=5, then 5*4/2=10.
			t = t.multiply(BigInteger.valueOf(n - i)).divide(BigInteger.valueOf(i + 1));
		}
		this.total = t;
		reset();
	}

	public void reset() {
		for (int i = 0; i < comb.length; i++) {
			comb[i] = i;
		}
		numLeft = total;
	}

	public BigInteger getNumLeft() {
		return numLeft;
	}

	public BigInteger getTotal() {
		return total;
	}

	public boolean hasNext() {
		return numLeft.signum() > 0;
	}

	/**
	 * Next combination.
	 *
	 * @return the current combination (the array is reused)
	 */
	public int[] next() {
		// Until the first call numLeft equals total, so that call returns the starting combination
		// without advancing it.
		if (numLeft.equals(total)) {
			numLeft = numLeft.subtract(BigInteger.ONE);
			return comb;
		}
		int r = comb.length;
		int i = r - 1;
		while (comb[i] == n - r + i) {
			i--;
		}
		comb[i]++;
		for (int j = i + 1; j < r; j++) {
			comb[j] = comb[i] + j - i;
		}
		numLeft = numLeft.subtract(BigInteger.ONE);
		return comb;
	}
}
