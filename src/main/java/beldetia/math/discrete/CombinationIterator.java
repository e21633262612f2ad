package beldetia.math.discrete;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the k-element combinations of {0, ..., n-1} in lexicographic order. Each
 * combination is returned as a new ascending int array of length k.
 */
public class CombinationIterator implements Iterator<int[]> {
    private final int n;
    private final int[] cur;
    private boolean hasNext;

    /**
     * @param n size of the base set
     * @param k size of the combinations
     */
    public CombinationIterator(int n, int k) {
        this.n = n;
        this.cur = new int[Math.max(0, k)];
        for (int i = 0; i < cur.length; i++) {
            cur[i] = i;
        }
        // A negative k or k > n yields no combinations. k == 0 yields exactly one empty array.
        hasNext = k >= 0 && k <= n;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public int[] next() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        // The returned array is a copy, so callers may keep or change it without affecting the
        // iteration.
        int[] res = cur.clone();
        int k = cur.length;
        int i = k - 1;
        // Finds the rightmost position below its maximum n-k+i. For example, with n=5 and k=3,
        // {0,3,4} gives i=0 and the next result {1,2,3}.
        while (i >= 0 && cur[i] == n - k + i) {
            i--;
        }
        if (i < 0) {
            hasNext = false;
        } else {
            cur[i]++;
            for (int j = i + 1; j < k; j++) {
                cur[j] = cur[j - 1] + 1;
            }
        }
        return res;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
