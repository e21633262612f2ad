package beldetia.clustering.util;

import java.util.Iterator;

/**
 * Iterator that also gives indexed access to the elements it walks.
 */
public interface RAIterator<T> extends Iterator<T>, RandomAccess<T> {

	/** Restarts the iteration at the first element. */
	void reset();
}
