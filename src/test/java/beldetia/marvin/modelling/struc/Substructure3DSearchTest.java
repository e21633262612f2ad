/*
 * Checks a 3D substructure search against a propanal target. It covers enumeration with findFirst
 * then findNext, bond-type comparison and switching it off, a frozen partial match, restriction to
 * chosen target atoms, and a bond-length filter. getResult maps each query atom index to the index
 * of the target atom it matched.
 */
package beldetia.marvin.modelling.struc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

class Substructure3DSearchTest {

    static Molecule mol(int[] atnos, double[][] xyz, int[][] bonds) {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[atnos.length];
        for (int i = 0; i < atnos.length; i++) {
            a[i] = new MolAtom(atnos[i], xyz[i][0], xyz[i][1], xyz[i][2]);
            m.add(a[i]);
        }
        for (int[] b : bonds) {
            m.add(new MolBond(a[b[0]], a[b[1]], b[2]));
        }
        return m;
    }

    // propanal: C0-C1-C2=O3
    static final Molecule TARGET = mol(new int[] {6, 6, 6, 8},
            new double[][] {{0, 0, 0}, {1.5, 0, 0}, {2.2, 1.3, 0}, {3.4, 1.3, 0}},
            new int[][] {{0, 1, 1}, {1, 2, 1}, {2, 3, 2}});

    @Test
    void enumeratesMatchesWithBondTypes() {
        Molecule cc = mol(new int[] {6, 6}, new double[][] {{0, 0, 0}, {1.5, 0, 0}}, new int[][] {{0, 1, 1}});
        Substructure3DSearch s = new Substructure3DSearch();
        s.setMolecules(cc, TARGET);
        int count = 0;
        // findFirst starts the enumeration, and each findNext call advances it until it returns
        // false.
        if (s.findFirst()) {
            do {
                count++;
            } while (s.findNext());
        }
        // Only C0-C1 and C1-C2 are C-C single bonds; C2=O3 is excluded by element.
        assertEquals(4, count); // C0-C1 and C1-C2, each both ways
        Molecule co = mol(new int[] {6, 8}, new double[][] {{0, 0, 0}, {1.2, 0, 0}}, new int[][] {{0, 1, 2}});
        s.setQuery(co);
        assertTrue(s.findFirst());
        // C2=O3 is the only double bond in the target.
        assertArrayEquals(new int[] {2, 3}, s.getResult());
        Molecule cSingleO = mol(new int[] {6, 8}, new double[][] {{0, 0, 0}, {1.4, 0, 0}}, new int[][] {{0, 1, 1}});
        s.setQuery(cSingleO);
        // The target's only C-O bond is double, so a single C-O query fails until bond types are
        // ignored.
        assertFalse(s.findFirst());
        s.setIgnoreQueryProperties(true); // bond types no longer compared
        assertTrue(s.findFirst());
    }

    @Test
    void frozenRestrictedAndGeometry() {
        Molecule cc = mol(new int[] {6, 6}, new double[][] {{0, 0, 0}, {1.5, 0, 0}}, new int[][] {{0, 1, 1}});
        Substructure3DSearch s = new Substructure3DSearch();
        s.setMolecules(cc, TARGET);
        // Query atom 0 is pinned to target atom 2, and -1 leaves query atom 1 free. C2's only
        // carbon neighbour is C1, so exactly one match remains.
        s.setFrozenMatch(new int[] {2, -1});
        assertTrue(s.findFirst());
        assertArrayEquals(new int[] {2, 1}, s.getResult());
        assertFalse(s.findNext());
        s.setFrozenMatch(null);
        // Limits matches to target atoms 0 and 1.
        s.restrictMatching(new int[] {0, 1});
        assertTrue(s.findFirst());
        assertTrue(s.getResult()[0] <= 1 && s.getResult()[1] <= 1);
        s.restrictMatching(null);
        // C1-C2 is 1.48 long, C0-C1 1.5: a 0.01 tolerance keeps only C0-C1
        s.setIgnoreGeometryMatching(false, 0.01);
        int count = 0;
        if (s.findFirst()) {
            do {
                int[] r = s.getResult();
                assertTrue(r[0] <= 1 && r[1] <= 1);
                count++;
            } while (s.findNext());
        }
        // Only the C0-C1 bond survives, matched once in each direction.
        assertEquals(2, count);
    }
}
