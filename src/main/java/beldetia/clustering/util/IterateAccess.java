package beldetia.clustering.util;

/**
 * Sequential source of elements, read one by one.
 */
public interface IterateAccess<T> {

	/** @return the change counter of the underlying data */
	int getCC();

	/** @return the next element, null when there is no more */
	T fetchNext();

	/** Restarts the source at its first element. */
	void reset();
}
