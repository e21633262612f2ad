package beldetia.clustering.util;

/**
 * Set of non-negative integers with indexed access in ascending order.
 */
public interface IntegerSet {

	/** Adds a value; adding a present value changes nothing. */
	void add(int v);

	/** Adds every value from a to b (both included). */
	void addInterval(int a, int b);

	boolean contains(int v);

	/** @return the i-th smallest value */
	int get(int i);

	/** @return whether the value was present */
	boolean remove(int v);

	/**
	 * This is the number of values, not max()+1. Valid indexes for get are 0 to size()-1.
	 */
	int size();

	/** @return the largest value, -1 when empty */
	int max();

	/**
	 * Prepares the set for n more values below range.
	 */
	void ensureCapacity(int n, int range);

	/** Removes every value. */
	void removeAll();
}
