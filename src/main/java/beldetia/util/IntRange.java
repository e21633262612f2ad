package beldetia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of positive integers given as text, iterated in the order written.
 * Syntax: comma separated terms, each a number "7", a closed interval "10-20",
 * an interval open at the start "-5" (= "1-5") or open at the end "38-"
 * (no upper limit). Example: "-5,10-20,25,26,38-". Spaces are ignored. A term
 * without any digit (e.g. a repeating unit subscript "n") means "1-".
 *
 * <p>{@link #setMaxCount(int)} limits the number of values, which makes an
 * open ended range finite.
 */
public class IntRange {

    /** Intervals as {from, to}; to is Integer.MAX_VALUE for an open end. */
    private final List<int[]> intervals = new ArrayList<int[]>();
    private int maxCount = Integer.MAX_VALUE;

    /** Iteration state: current interval, next value, values given out. */
    private int interval = 0;
    private int nextValue;
    private int count = 0;

    /**
     * Parses a range.
     *
     * @param s the range text
     * @exception NumberFormatException if a number is not valid
     */
    public IntRange(String s) {
	String[] terms = s.split(",");
	for (String t0 : terms) {
	    // Spaces are removed inside the term too, so "1 0" reads as 10.
	    String t = t0.replace(" ", "").trim();
	    if (t.length() == 0) {
		continue;
	    }
	    boolean hasDigit = false;
	    for (int i = 0; i < t.length() && !hasDigit; i++) {
		hasDigit = Character.isDigit(t.charAt(i));
	    }
	    int from, to;
	    // Only the first dash splits the term, so "-5" means 1 to 5 and a leading dash never gives
	    // a negative number.
	    int dash = t.indexOf('-');
	    // A term without digits, such as "n", becomes 1 to Integer.MAX_VALUE before any dash is
	    // looked at.
	    if (!hasDigit) {
		from = 1;
		to = Integer.MAX_VALUE;
	    } else if (dash < 0) {
		from = to = Integer.parseInt(t);
	    } else {
		String a = t.substring(0, dash);
		String b = t.substring(dash + 1);
		from = a.length() == 0 ? 1 : Integer.parseInt(a);
		to = b.length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(b);
	    }
	    // A reversed term such as "20-10" is dropped, not rejected.
	    if (from <= to) {
		intervals.add(new int[] {from, to});
	    }
	}
	// With no intervals nextValue stays 0, but hasNext is then false, so 0 is never returned.
	if (!intervals.isEmpty()) {
	    nextValue = intervals.get(0)[0];
	}
    }

    /**
     * Limits the number of values the range gives.
     *
     * @param n the maximum number of values
     */
    public void setMaxCount(int n) {
	maxCount = n;
    }

    /**
     * Returns the number of values of the whole range (independent of the
     * iteration), at most the maximum count; Integer.MAX_VALUE if unlimited.
     *
     * @return the number of values
     */
    public int size() {
	long n = 0;
	for (int[] iv : intervals) {
	    // Summed as long because one open end alone is over two billion values; "38-" gives
	    // 2147483647 - 38 + 1 = 2147483610, and two such terms would overflow an int.
	    n += (long) iv[1] - iv[0] + 1;
	}
	return (int) Math.min(n, maxCount);
    }

    /**
     * Tells whether there are more values.
     *
     * @return <code>true</code> if {@link #next()} gives one more value
     */
    public boolean hasNext() {
	return count < maxCount && interval < intervals.size();
    }

    /**
     * Returns the next value.
     *
     * @return the next value
     * @exception java.util.NoSuchElementException if there is none
     */
    public int next() {
	if (!hasNext()) {
	    throw new java.util.NoSuchElementException();
	}
	int v = nextValue;
	++count;
	int[] iv = intervals.get(interval);
	// Comparing with the upper end, rather than stepping past it, keeps v + 1 from overflowing at
	// Integer.MAX_VALUE. Iteration happens once: nothing resets interval or count.
	if (v >= iv[1]) {
	    if (++interval < intervals.size()) {
		nextValue = intervals.get(interval)[0];
	    }
	} else {
	    nextValue = v + 1;
	}
	return v;
    }
}
