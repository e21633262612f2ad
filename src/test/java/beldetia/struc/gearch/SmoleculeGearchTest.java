/*
 * Tests fragment (connected component) lookup on an indexed molecule graph through its gearch()
 * cache, and the bookkeeping of ConnectedComponents directly. The first test builds a triangle and
 * a separate bonded pair. It reads fragment counts and ids, extracts fragments as new molecules
 * and checks that a bond removal shows in the next count. The second test merges components and
 * checks the resulting ids and sizes.
 */
package beldetia.struc.gearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.struc.Smolecule;
import beldetia.struc.StaticMolecule;

import org.junit.jupiter.api.Test;

/**
 * Fragments (connected components) of an index graph through its search cache.
 */
class SmoleculeGearchTest {

    @Test
    void splitsIntoFragmentsWithBondsAndAtomMaps() {
        // a triangle 0-2-4 and a bond 1-3, atom maps 10 + index
        StaticMolecule m = new StaticMolecule(5, 4, 0);
        for (int i = 0; i < 5; i++) {
            m.addAtom(6);
            m.setAtomMap(i, 10 + i);
        }
        m.addBond(0, 2, 1);
        m.addBond(2, 4, 2);
        m.addBond(4, 0, 1);
        m.addBond(1, 3, 1);

        assertEquals(2, m.gearch().fragCount(0));
        // Atoms 0 and 4 are both in the triangle, so they share a fragment id.
        assertEquals(m.gearch().fragId(0, 0), m.gearch().fragId(0, 4));

        // Fragment atoms are renumbered from 0 in order of original index, so triangle atoms 0, 2,
        // 4 become 0, 1, 2. Local atom 2 therefore carries map 14, and the type-2 bond 2-4 becomes
        // local bond 1-2.
        Smolecule[] frags = m.gearch().findFrags(0, new StaticMolecule(), 1);
        assertEquals(2, frags.length);
        assertEquals(3, frags[0].getAtomCount());
        assertEquals(3, frags[0].getBondCount());
        assertEquals(14, frags[0].getAtomMap(2));
        assertEquals(2, frags[0].getBondType(1, 2));
        assertEquals(2, frags[1].getAtomCount());
        assertEquals(1, frags[1].getBondCount());
        // The pair 1, 3 becomes local atoms 0, 1, so map 13 is on local atom 1.
        assertEquals(13, frags[1].getAtomMap(1));

        // removing the bond of the pair gives a third fragment
        m.removeBond(3);
        // Atoms 1 and 3 become isolated, giving the triangle plus two single atoms; the count is
        // read again without any explicit rebuild.
        assertEquals(3, m.gearch().fragCount(0));
    }

    @Test
    void mergingComponentsKeepsIdsContiguous() {
        StaticMolecule m = new StaticMolecule();
        for (int i = 0; i < 4; i++) {
            m.addAtom(6);
        }
        // Four unbonded atoms start as four components.
        ConnectedComponents cc = new ConnectedComponents(m);
        assertEquals(4, cc.count());
        // The merged component keeps id 1, which mergeFrags returns, and atom 3 joins it. Atom 2
        // keeps id 2 and component 1 now has size 2, leaving ids 0 to 2.
        assertEquals(1, cc.mergeFrags(1, 3));
        assertEquals(3, cc.count());
        assertEquals(1, cc.getCC(3));
        assertEquals(2, cc.getCC(2));
        assertEquals(2, cc.getSize(1));
    }
}
