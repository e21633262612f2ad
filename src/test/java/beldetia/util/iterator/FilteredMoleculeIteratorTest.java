/*
 * Runs FilteredMoleculeIterator over ListIterator, a source that gives a fixed list and then
 * reports a preset error. Only molecules the filter accepts come out, and the source's error is
 * passed on through getThrowable. A filter that throws ends the iteration, and its exception
 * becomes the error. A null filter lets molecules through.
 */
package beldetia.util.iterator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class FilteredMoleculeIteratorTest {

    /** A source of molecules that fails with an error after its list. */
    static class ListIterator implements MoleculeIterator {
        final List<Molecule> mols;
        final Throwable error;
        /**
         * Index of the next molecule to return.
         */
        int i = 0;

        ListIterator(List<Molecule> mols, Throwable error) {
            this.mols = mols;
            this.error = error;
        }

        public boolean hasNext() { return i < mols.size(); }
        public Molecule next() { return mols.get(i++); }
        /**
         * The error shows only once the list is used up, like a reader that fails after its last
         * good record.
         */
        public Throwable getThrowable() { return i < mols.size() ? null : error; }
        /**
         * Fraction of the list read so far; for an empty list the double division 0/0 gives NaN.
         */
        public double estimateProgress() { return (double) i / mols.size(); }
    }

    /**
     * n carbon atoms on the x axis with no bonds; the filters here look only at the atom count.
     */
    static Molecule chain(int n) {
        Molecule m = new Molecule();
        for (int i = 0; i < n; i++) {
            m.add(new MolAtom(6, i, 0, 0));
        }
        return m;
    }

    /** Iterates over molecules keeping those the filter accepts (as the reaction enumerator does). */
    @Test
    void keepsAcceptedMoleculesAndPassesTheSourceError() {
        List<Molecule> mols = List.of(chain(1), chain(3), chain(2), chain(5), chain(1));
        IOException readError = new IOException("bad record");
        FilteredMoleculeIterator it = new FilteredMoleculeIterator(
                new ListIterator(mols, readError), m -> m.getAtomCount() > 1);
        List<Molecule> got = new ArrayList<>();
        while (it.hasNext()) {
            got.add(it.next());
        }
        // The one-atom molecules at both ends are dropped.
        assertEquals(List.of(mols.get(1), mols.get(2), mols.get(3)), got);
        // Progress reaches 1.0 because the iterator reads past the rejected last molecule to the
        // end of the source.
        assertEquals(1.0, it.estimateProgress());
        assertSame(readError, it.getThrowable());
    }

    @Test
    void filterErrorEndsTheIteration() {
        RuntimeException boom = new IllegalStateException("filter");
        FilteredMoleculeIterator it = new FilteredMoleculeIterator(
                new ListIterator(List.of(chain(1), chain(2)), null), m -> { throw boom; });
        // Before any read, the filter has not run, so there is no error yet.
        assertNull(it.getThrowable());
        // hasNext runs the filter, which throws; the iteration ends and keeps the exception
        // instead of throwing it to the caller.
        assertFalse(it.hasNext());
        assertSame(boom, it.getThrowable());
        // With a null filter, even a one-atom molecule comes through.
        assertTrue(new FilteredMoleculeIterator(new ListIterator(List.of(chain(1)), null), null).hasNext());
    }
}
