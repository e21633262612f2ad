/*
 * Keeps distinct ints sorted ascending in the first n slots of v, so lookups are binary searches
 * and get(i) returns the i-th smallest value. Inserts and removals shift the tail with arraycopy;
 * the range hint is ignored.
 */
package beldetia.clustering.util;

import java.util.Arrays;

/**
 * {@link IntegerSet} kept as a sorted array.
 */
public class SimpleIntegerSet implements IntegerSet {

	private int[] v;
	private int n = 0;

	public SimpleIntegerSet() {
		this(16, 0);
	}

	/**
	 * @param cap initial capacity
	 * @param range expected upper bound of the values (a hint only)
	 */
	public SimpleIntegerSet(int cap, int range) {
		v = new int[Math.max(cap, 4)];
	}

	private int find(int x) {
		return Arrays.binarySearch(v, 0, n, x);
	}

	private void grow(int min) {
		if (v.length < min) {
			// Grows to at least double the length: a length of 16 that must hold 17 becomes 32.
			v = Arrays.copyOf(v, Math.max(min, 2 * v.length));
		}
	}

	@Override
	public void add(int x) {
		int p = find(x);
		if (p >= 0) {
			return;
		}
		// Turns binarySearch's negative result into the insertion point: v = {2, 5}, x = 3 gives
		// -2, so p = 1 and 5 moves to slot 2.
		p = -p - 1;
		grow(n + 1);
		System.arraycopy(v, p, v, p + 1, n - p);
		v[p] = x;
		n++;
	}

	@Override
	public void addInterval(int a, int b) {
		if (b < a) {
			return;
		}
		// Fast path when every present value is below a: the run is appended in order without
		// searching; otherwise each value is added singly.
		if (n == 0 || v[n - 1] < a) {
			// appending a run after every present value
			grow(n + b - a + 1);
			for (int x = a; x <= b; x++) {
				v[n++] = x;
			}
		} else {
			for (int x = a; x <= b; x++) {
				add(x);
			}
		}
	}

	@Override
	public boolean contains(int x) {
		return find(x) >= 0;
	}

	@Override
	public int get(int i) {
		if (i < 0 || i >= n) {
			throw new IndexOutOfBoundsException("" + i);
		}
		return v[i];
	}

	@Override
	public boolean remove(int x) {
		int p = find(x);
		if (p < 0) {
			return false;
		}
		System.arraycopy(v, p + 1, v, p, n - p - 1);
		n--;
		return true;
	}

	@Override
	public int size() {
		return n;
	}

	@Override
	public int max() {
		return n == 0 ? -1 : v[n - 1];
	}

	@Override
	public void ensureCapacity(int count, int range) {
		grow(n + count);
	}

	@Override
	public void removeAll() {
		// Keeps the array and its capacity; slots at n and beyond are ignored.
		n = 0;
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < n; i++) {
			b.append(i == 0 ? "" : ",").append(v[i]);
		}
		return b.toString();
	}
}
