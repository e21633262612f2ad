package beldetia.util.iterator;

import beldetia.struc.Molecule;

/**
 * Iterates over molecules from a source (file, database, enumeration).
 * Errors of the source do not throw: {@link #hasNext()} returns
 * <code>false</code> and {@link #getThrowable()} tells the error.
 */
public interface MoleculeIterator {

    /**
     * @return <code>true</code> if {@link #next()} gives one more molecule
     */
    boolean hasNext();

    /**
     * @return the next molecule
     */
    Molecule next();

    /**
     * @return the error that ended the iteration, <code>null</code> if none
     */
    Throwable getThrowable();

    /**
     * @return the part of the source done so far, between 0 and 1
     *         (NaN if it cannot be told)
     */
    double estimateProgress();
}
