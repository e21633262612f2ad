package beldetia.clustering.util;

/**
 * Indexed read access to a sequence of elements.
 */
public interface RandomAccess<T> {

	/** @return the number of elements */
	int size();

	/** @return the i-th element (only when {@link #isGetSupported()}) */
	T get(int i);

	/** @return the position of the element, -1 if it is not present */
	int indexOf(T e);

	/**
	 * Change counter: raised on every modification of the underlying data, so iterators
	 * can detect changes made while they run.
	 */
	int getCC();

	/** @return whether {@link #get(int)} may be called */
	boolean isGetSupported();
}
