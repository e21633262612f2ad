package beldetia.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates every combination of choices: for choice lists
 * <code>c[0..n-1]</code> each element is an <code>int[n]</code> of indexes,
 * element i running over <code>0..c[i].length-1</code>. The last position
 * changes fastest. If any list is empty there is no combination; with no
 * lists at all there is one, the empty array.
 */
public class BackTrack implements Enumeration<Object> {

    private final int[] sizes;
    private int[] next;

    /**
     * @param choices the choice lists; only their lengths are used
     */
    public BackTrack(int[][] choices) {
	sizes = new int[choices.length];
	next = new int[choices.length];
	for (int i = 0; i < choices.length; i++) {
	    sizes[i] = choices[i].length;
	    if (sizes[i] == 0) {
		// One empty list means no combination at all; the loop still runs on so every size is
		// recorded.
		next = null;
	    }
	}
    }

    public boolean hasMoreElements() {
	return next != null;
    }

    /**
     * @return the next combination as a new <code>int[]</code>
     */
    public Object nextElement() {
	if (next == null) {
	    throw new NoSuchElementException();
	}
	int[] r = next.clone();
	int i = sizes.length - 1;
	// Odometer step: a position that wraps goes back to 0 and carries left; e.g. sizes {2,3},
	// {0,2} becomes {1,0}.
	while (i >= 0 && ++next[i] == sizes[i]) {
	    next[i--] = 0;
	}
	// The carry ran past position 0, so the combination just copied was the last one.
	if (i < 0) {
	    next = null;
	}
	return r;
    }
}
