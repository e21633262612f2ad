package beldetia.clustering.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * Frequency statistics of integer values (e.g. cluster sizes), values in ascending
 * order.
 */
public class IntStat {

	/**
	 * The TreeMap keeps values ascending. That order gives the indexes.
	 */
	private final TreeMap<Integer, Integer> freq = new TreeMap<Integer, Integer>();
	private int total = 0;
	/**
	 * Array copy of freq for indexed access. A null value means it must be rebuilt.
	 */
	private int[] vals = null;
	private int[] freqs = null;

	/** Counts one occurrence of the value. */
	public void add(int v) {
		freq.merge(v, 1, Integer::sum);
		total++;
		// Only vals is cleared, because index() tests vals alone before rebuilding both arrays.
		vals = null;
	}

	/** @return the number of values counted */
	public int getFreq() {
		// Counts every occurrence, not distinct values. Example: after add(3), add(1), add(3) it
		// returns 3, with vals [1,3] and freqs [1,2].
		return total;
	}

	/** @return how many times the value was counted */
	public int getFreq(int v) {
		Integer f = freq.get(v);
		return f == null ? 0 : f;
	}

	/** @return the number of distinct values */
	public int getFreqCount() {
		return freq.size();
	}

	private void index() {
		if (vals == null) {
			vals = new int[freq.size()];
			freqs = new int[freq.size()];
			int i = 0;
			for (Map.Entry<Integer, Integer> e : freq.entrySet()) {
				vals[i] = e.getKey();
				freqs[i++] = e.getValue();
			}
		}
	}

	/** @return the i-th smallest distinct value */
	public int getValsByIndex(int i) {
		index();
		// Valid indexes are 0 to getFreqCount()-1. Others throw ArrayIndexOutOfBoundsException.
		return vals[i];
	}

	/** @return the frequency of the i-th smallest distinct value */
	public int getFreqByIndex(int i) {
		index();
		return freqs[i];
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer("Size\tFrequency\n");
		for (Map.Entry<Integer, Integer> e : freq.entrySet()) {
			b.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
		}
		return b.toString();
	}
}
