package beldetia.marvin.modelling.mm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

class DreidingTest {

    /** Builds atoms of the given elements and bonds {a, b, type}; coordinates do not matter. */
    static Molecule mol(int[] atnos, int[][] bonds) {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[atnos.length];
        for (int i = 0; i < atnos.length; i++) {
            // Each atom gets a distinct x so no two atoms coincide.
            a[i] = new MolAtom(atnos[i], i, 0, 0);
            m.add(a[i]);
        }
        for (int[] b : bonds) {
            m.add(new MolBond(a[b[0]], a[b[1]], b[2]));
        }
        return m;
    }

    /** The numeric ids the alignment code relies on. */
    @Test
    void typesAndLonePairs() {
        // 0 C(=O1)-N2(H3)-C4#N5 ; C0-O6-H7 ; C0-C8
        Molecule m = mol(new int[] {6, 8, 7, 1, 6, 7, 8, 1, 6},
                new int[][] {{0, 1, 2}, {0, 2, 1}, {2, 3, 1}, {2, 4, 1}, {4, 5, 3}, {0, 6, 1}, {6, 7, 1}, {0, 8, 1}});
        Dreiding d = new Dreiding();
        d.setAromatize(false);
        d.calculateAtomTypes(m);
        // These exact ids are relied on elsewhere, so renumbering the type table breaks this test
        // and its callers.
        assertEquals(7, d.getDreidingAtomTypeID(0)); // C_2
        assertEquals(15, d.getDreidingAtomTypeID(1)); // carbonyl O
        assertEquals(9, d.getDreidingAtomTypeID(2)); // N_3
        assertEquals(1, d.getDreidingAtomTypeID(3)); // H on N: hydrogen-bonding H
        assertEquals(8, d.getDreidingAtomTypeID(4)); // C_1
        assertEquals(12, d.getDreidingAtomTypeID(5)); // nitrile N
        assertEquals(13, d.getDreidingAtomTypeID(6)); // O_3
        // Carbonyl O takes two lone pairs, nitrile N one, carbon none.
        assertEquals(2, d.addableLonePairCountOnOxNi(1));
        assertEquals(1, d.addableLonePairCountOnOxNi(5));
        assertEquals(0, d.addableLonePairCountOnOxNi(0));
        // Static lookup from type id to label, no molecule needed.
        assertEquals("C_R", Dreiding.getDreidingAtomTypeLabel(6));
        assertEquals("S_3", Dreiding.getDreidingAtomTypeLabel(21));
    }
}
