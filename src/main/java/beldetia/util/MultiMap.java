package beldetia.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from a key to a list of values. Keys keep the order of their first
 * value, values the order they were put.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class MultiMap<K, V> {

    /**
     * Keys are kept in first-put order; a key is present only while its list is non-empty, as long
     * as callers change lists only through put and delete.
     */
    private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

    /**
     * Adds a value to the list of a key.
     *
     * @param key   the key
     * @param value the value to add
     */
    public void put(K key, V value) {
	List<V> l = map.get(key);
	if (l == null) {
	    map.put(key, l = new ArrayList<V>());
	}
	l.add(value);
    }

    /**
     * Returns the values of a key.
     *
     * @param key the key
     * @return the list of values (live), or <code>null</code> if none
     */
    public List<V> get(K key) {
	// The list is the stored one, so emptying it directly leaves its key behind, since only delete
	// drops empty keys.
	return map.get(key);
    }

    /**
     * Removes the first occurrence of a value from the list of a key; the key
     * goes when its last value goes.
     *
     * @param key   the key
     * @param value the value to remove
     */
    public void delete(K key, V value) {
	List<V> l = map.get(key);
	if (l != null) {
	    // value has type V, so this is List.remove(Object) and removes by equals, never by index,
	    // even for Integer values.
	    l.remove(value);
	    if (l.isEmpty()) {
		map.remove(key);
	    }
	}
    }

    /**
     * Returns the keys with their value lists.
     *
     * @return the live entry set
     */
    public Set<Map.Entry<K, List<V>>> entrySet() {
	return map.entrySet();
    }

    /**
     * Returns the number of keys.
     *
     * @return the number of keys
     */
    public int size() {
	return map.size();
    }
}
