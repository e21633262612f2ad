package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class ShortestPathTest {

    /** Methylcyclohexane: 0-1 chain, ring 1..6. Paths run from the first to the last atom. */
    static Molecule methylcyclohexane() {
        // Atom i sits at x = i; the bonds are 0-1 and then the ring 1-2-3-4-5-6-1.
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[7];
        for (int i = 0; i < 7; i++) {
            m.add(a[i] = new MolAtom(6, i, 0, 0));
        }
        m.add(new MolBond(a[0], a[1]));
        for (int i = 1; i < 7; i++) {
            m.add(new MolBond(a[i], a[i == 6 ? 1 : i + 1]));
        }
        return m;
    }

    @Test
    void pathsOfAMolecule() {
        ShortestPath sp = new ShortestPath();
        sp.calculate(methylcyclohexane());
        assertEquals(0, sp.minDist(3, 3));
        assertEquals(4, sp.minDist(0, 4));          // across the ring: 0-1-2-3-4 or 0-1-6-5-4
        // The path buffer needs minDist + 1 slots, one per atom on the path.
        int[] path = new int[sp.minDist(0, 4) + 1];
        assertEquals(5, sp.getPath(0, 4, path));    // number of atoms, callers take al/2 as the middle
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, path);   // lower neighbour index first
        assertEquals(2, sp.minDist(0, 6));
        // getPath returns the atom count so the reused buffer can be trimmed; entries past the
        // count are left over from the 0-4 path.
        assertArrayEquals(new int[] {0, 1, 6}, Arrays.copyOf(path, sp.getPath(0, 6, path)));
    }

    /** Bond table form (FlexibleMolecule): -1 = no bond; only the first n nodes when setNNodes(n). */
    @Test
    void bondTableAndUnreachable() {
        // Entries are bond indices and -1 means no bond; node 3 has no bonds at all.
        int[][] btab = {
            {-1, 0, -1, -1},
            {0, -1, 1, -1},
            {-1, 1, -1, -1},
            {-1, -1, -1, -1}};
        ShortestPath sp = new ShortestPath();
        sp.calculate(btab);
        assertEquals(2, sp.minDist(0, 2));
        assertEquals(ShortestPath.UNREACHABLE, sp.minDist(0, 3));
        // For an unreachable pair, getPath returns 0 atoms.
        assertEquals(0, sp.getPath(0, 3, new int[4]));
        // After setNNodes(2) only nodes 0 and 1 are used, so the calculation is run again.
        sp.setNNodes(2);
        sp.calculate(btab);
        assertEquals(1, sp.minDist(1, 0));
    }
}
