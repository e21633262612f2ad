package beldetia.clustering.util;

/**
 * Ordering used to sort iterations: elements are put in ascending order, i.e. a
 * "greater" element comes after the smaller ones.
 */
public interface Comparator<T> {

	/** @return whether t1 comes after t2 */
	boolean isGreater(T t1, T t2);
}
