package beldetia.clustering.util;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Random access iterator over a sequential source. Without a comparator the elements
 * are fetched as the iteration proceeds (elements added to the source meanwhile are
 * still given); with a comparator all elements are fetched at once and sorted
 * ascending (stable, see {@link Comparator}).
 */
public class SimpleRAIterateAccess<T> implements RAIterator<T> {

	private final IterateAccess<T> ia;
	private final Comparator<T> comp;
	private final ArrayList<T> items = new ArrayList<T>();
	private boolean complete = false;
	/**
	 * Change counter of the source, read at construction or reset. It is checked only in sorted
	 * mode, because the unsorted mode takes in new elements as it reads.
	 */
	private int cc;
	private int pos = 0;

	public SimpleRAIterateAccess(IterateAccess<T> ia, Comparator<T> comp) {
		this.ia = ia;
		this.comp = comp;
		// Resetting first makes the iteration start at the source's first element.
		ia.reset();
		cc = ia.getCC();
		if (comp != null) {
			fetchAll();
			// List.sort is stable, so elements where neither is greater keep their source order.
			items.sort((a, b) -> comp.isGreater(a, b) ? 1 : (comp.isGreater(b, a) ? -1 : 0));
		}
	}

	private void check() {
		if (comp != null && ia.getCC() != cc) {
			throw new ConcurrentModificationException();
		}
	}

	private boolean fetchTo(int i) {
		// Reads the source only as far as index i. The first null marks the end, and no further
		// fetches are made after it.
		while (items.size() <= i && !complete) {
			T t = ia.fetchNext();
			if (t == null) {
				complete = true;
			} else {
				items.add(t);
			}
		}
		return i < items.size();
	}

	private void fetchAll() {
		fetchTo(Integer.MAX_VALUE - 1);
	}

	@Override
	public boolean hasNext() {
		check();
		return fetchTo(pos);
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return items.get(pos++);
	}

	@Override
	public void reset() {
		pos = 0;
		// Sorted mode keeps its list and its counter, so reset only rewinds the position. A later
		// source change still throws.
		if (comp == null) {
			// An unsorted iteration is read again, so it sees the current content.
			items.clear();
			complete = false;
			ia.reset();
			cc = ia.getCC();
		}
	}

	@Override
	public int size() {
		// Reads the whole source before answering.
		check();
		fetchAll();
		return items.size();
	}

	@Override
	public T get(int i) {
		check();
		if (!fetchTo(i)) {
			throw new IndexOutOfBoundsException("" + i);
		}
		return items.get(i);
	}

	@Override
	public int indexOf(T e) {
		check();
		fetchAll();
		return items.indexOf(e);
	}

	@Override
	public int getCC() {
		return ia.getCC();
	}

	@Override
	public boolean isGetSupported() {
		return true;
	}
}
