/*
 * Counts occurrences per key, with inc adding one per call, and getSortedEntriesDescending lists
 * the counts from largest to smallest.
 */
package beldetia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IntMap<K> extends HashMap<K, Integer> {		
	private static final long serialVersionUID = 4318465509620546463L;

	/**
	 * A key not yet present starts at 1, so three calls for "a" store 3.
	 */
	public void inc(K key) {
		Integer n = get(key);
		if (n == null)
			put(key, 1);
		else
			put(key, n + 1);
	}

	/**
	 * Sorts a new list copied from the map's entries, so the map's order stays as it was.
	 * Collections.sort is stable, so equal counts keep the HashMap iteration order.
	 */
	public List<Entry<K, Integer>> getSortedEntriesDescending() {
		final Set<Entry<K, Integer>> set = entrySet();
		// creating entry list which can be sorted
		final List<Entry<K, Integer>> list = new ArrayList<Entry<K, Integer>>(set);
		// sort by count descending order
		Collections.sort(list, new Comparator<Map.Entry<K, Integer>>() {
			@Override
			public int compare(Entry<K, Integer> o1, Entry<K, Integer> o2) {
				return o2.getValue().intValue() - o1.getValue().intValue();
			}
		});
		return list;
	}
}
