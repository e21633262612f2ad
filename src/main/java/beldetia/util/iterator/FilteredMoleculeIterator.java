package beldetia.util.iterator;

import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import java.util.NoSuchElementException;

/**
 * Gives only the molecules of another iterator that a filter accepts.
 */
public class FilteredMoleculeIterator implements MoleculeIterator {

    private final MoleculeIterator it;
    private final MolFilter filter;
    /** The next accepted molecule, found ahead by hasNext(). */
    private Molecule nextMol = null;
    /**
     * Once this is set, hasNext stays false even if the source has more molecules.
     */
    private Throwable throwable = null;

    /**
     * @param it     the source iterator
     * @param filter the filter; <code>null</code> accepts every molecule
     */
    public FilteredMoleculeIterator(MoleculeIterator it, MolFilter filter) {
	this.it = it;
	this.filter = filter;
    }

    /**
     * Reads ahead to the next molecule the filter accepts. An error of the
     * filter ends the iteration and is given by {@link #getThrowable()}.
     */
    public boolean hasNext() {
	while (nextMol == null && throwable == null && it.hasNext()) {
	    // The molecule is taken before filtering, so one that is rejected or fails is consumed and
	    // never returned.
	    Molecule m = it.next();
	    try {
		if (filter == null || filter.accept(m)) {
		    nextMol = m;
		}
	    } catch (RuntimeException e) {
		// Only RuntimeExceptions are kept; an Error from the filter reaches the caller of hasNext.
		throwable = e;
	    }
	}
	return nextMol != null;
    }

    public Molecule next() {
	if (!hasNext()) {
	    throw new NoSuchElementException();
	}
	Molecule m = nextMol;
	nextMol = null;
	return m;
    }

    public Throwable getThrowable() {
	// A filter error takes precedence over a source error.
	return throwable != null ? throwable : it.getThrowable();
    }

    public double estimateProgress() {
	return it.estimateProgress();
    }
}
