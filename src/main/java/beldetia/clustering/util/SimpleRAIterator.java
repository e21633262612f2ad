package beldetia.clustering.util;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Iterator over a {@link RandomAccess}. A change of the underlying data (seen through
 * its change counter) during the iteration gives ConcurrentModificationException.
 */
public class SimpleRAIterator<T> implements RAIterator<T> {

	private final RandomAccess<T> ra;
	/**
	 * Read once at construction and never refreshed, not even by reset. Any later change makes
	 * every checked call throw.
	 */
	private final int cc;
	private int pos = 0;

	public SimpleRAIterator(RandomAccess<T> ra) {
		this.ra = ra;
		this.cc = ra.getCC();
	}

	private void check() {
		if (ra.getCC() != cc) {
			throw new ConcurrentModificationException();
		}
	}

	@Override
	public boolean hasNext() {
		check();
		return pos < ra.size();
	}

	@Override
	public T next() {
		check();
		if (pos >= ra.size()) {
			throw new NoSuchElementException();
		}
		return ra.get(pos++);
	}

	@Override
	public void reset() {
		check();
		pos = 0;
	}

	@Override
	public int size() {
		check();
		return ra.size();
	}

	@Override
	public T get(int i) {
		check();
		return ra.get(i);
	}

	@Override
	public int indexOf(T e) {
		check();
		return ra.indexOf(e);
	}

	@Override
	public int getCC() {
		return ra.getCC();
	}

	@Override
	public boolean isGetSupported() {
		return ra.isGetSupported();
	}

	/**
	 * Linear search for an element by identity or equals.
	 *
	 * @return its position, -1 if absent
	 */
	public static <T> int naiveIndexOf(RandomAccess<T> ra, T e) {
		// No change check here. size() is read again on every pass.
		for (int i = 0; i < ra.size(); i++) {
			T x = ra.get(i);
			// A null e matches only a null element, through ==.
			if (x == e || (x != null && x.equals(e))) {
				return i;
			}
		}
		return -1;
	}
}
