package beldetia.clustering.util;

import java.util.ArrayList;

/**
 * Integer set given as text: "all", or a "," separated list of values and closed or
 * open intervals, e.g. "-4,6,8-10,12-" (up to 4, 6, 8 to 10, from 12 on).
 */
public class RangeIntegerSet {

	private final String expr;
	private final boolean all;
	/** interval bounds, Integer.MIN_VALUE / MAX_VALUE for open ends */
	private final ArrayList<int[]> ranges = new ArrayList<int[]>();

	public RangeIntegerSet(String expr) {
		this.expr = expr.trim();
		// "all", in any case, matches every int including negative ones.
		all = this.expr.equalsIgnoreCase("all");
		if (!all) {
			// Empty entries, as in "1,,2" or a trailing comma, are skipped.
			for (String w : this.expr.split(",")) {
				w = w.trim();
				if (w.length() == 0) {
					continue;
				}
				// The search starts at index 1, so a leading '-' is not taken as the interval
				// dash.
				int d = w.indexOf('-', 1);
				if (w.startsWith("-")) {
					// A leading '-' opens the interval downward: "-4" means up to 4, not the value
					// minus four. A word that is not a number makes parseInt throw
					// NumberFormatException.
					ranges.add(new int[]{Integer.MIN_VALUE, Integer.parseInt(w.substring(1).trim())});
				} else if (d < 0) {
					int x = Integer.parseInt(w);
					ranges.add(new int[]{x, x});
				} else {
					// An empty upper bound, as in "12-", leaves the interval open upward.
					String hi = w.substring(d + 1).trim();
					ranges.add(new int[]{Integer.parseInt(w.substring(0, d).trim()),
						hi.length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(hi)});
				}
			}
		}
	}

	public boolean contains(int x) {
		if (all) {
			return true;
		}
		for (int[] r : ranges) {
			// Both bounds are included. Intervals may overlap, and one with lower bound above
			// upper bound matches nothing.
			if (x >= r[0] && x <= r[1]) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return expr;
	}
}
