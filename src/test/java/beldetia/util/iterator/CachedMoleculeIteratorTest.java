/*
 * Puts a CachedMoleculeIterator over a FilteredMoleculeIterator that keeps molecules with more
 * than one atom. It reads to the end, calls restart and reads again. The replay must give the same
 * molecule objects in the same order, and afterwards progress must be 1.0 with no error. The
 * source and the molecules come from the helpers of FilteredMoleculeIteratorTest.
 */
package beldetia.util.iterator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

/** The reaction enumerator's reactant cache: filtered molecules, then replayed after restart(). */
class CachedMoleculeIteratorTest {

    @Test
    void replaysFilteredMoleculesAfterRestart() {
        List<Molecule> mols = List.of(FilteredMoleculeIteratorTest.chain(2), FilteredMoleculeIteratorTest.chain(1),
                FilteredMoleculeIteratorTest.chain(4));
        CachedMoleculeIterator it = new CachedMoleculeIterator(new FilteredMoleculeIterator(
                new FilteredMoleculeIteratorTest.ListIterator(mols, null), m -> m.getAtomCount() > 1), "mrv", 0);
        List<Molecule> first = new ArrayList<>();
        while (it.hasNext()) {
            first.add(it.next());
        }
        it.restart();
        List<Molecule> again = new ArrayList<>();
        while (it.hasNext()) {
            again.add(it.next());
        }
        // chain(1) is rejected by the filter, so only the first and third molecules remain.
        assertEquals(List.of(mols.get(0), mols.get(2)), first);
        assertEquals(first, again);
        // assertSame shows that the replay hands back the very objects from the first pass, not
        // copies.
        assertSame(first.get(1), again.get(1));
        assertEquals(1.0, it.estimateProgress());
        assertNull(it.getThrowable());
    }
}
