package beldetia.clustering.util;

/**
 * Selects the elements an iteration gives.
 */
public interface Filter<T> {

	/** @return whether the element is given by the iteration */
	boolean accept(T t);
}
