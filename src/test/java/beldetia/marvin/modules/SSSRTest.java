/*
 * Checks a ring-perception module loaded by name and driven through string callbacks. setGraph
 * supplies an all-carbon graph, findSSSR returns the smallest set of smallest rings, and findCSSR
 * returns a larger set; each ring is an ordered array of atom indices. graph builds the atoms and
 * single bonds, and assertClosedRing requires consecutive members, last to first included, to be
 * bonded.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.StaticMolecule;

import org.junit.jupiter.api.Test;

/**
 * Ring perception of the SSSR module loaded by name, on index graphs.
 */
class SSSRTest {

    private static StaticMolecule graph(int atoms, int[][] bonds) {
        StaticMolecule m = new StaticMolecule(atoms, bonds.length, 0);
        for (int i = 0; i < atoms; i++) {
            m.addAtom(6);
        }
        for (int[] b : bonds) {
            m.addBond(b[0], b[1], 1);
        }
        return m;
    }

    /** Checks that consecutive ring atoms are bound. */
    private static void assertClosedRing(StaticMolecule m, int[] ring) {
        for (int i = 0; i < ring.length; i++) {
            // A negative bond index means no bond; (i+1)%length wraps from the last atom back to
            // the first.
            assertTrue(m.getBondIndex(ring[i], ring[(i + 1) % ring.length]) >= 0);
        }
    }

    @Test
    void naphthaleneHasTwoSixRings() {
        // Eleven bonds on ten atoms give 11 - 10 + 1 = 2 independent rings, which share the 0-5
        // bond.
        StaticMolecule naphthalene = graph(10, new int[][] {
            {0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 0}, {5, 6}, {6, 7}, {7, 8}, {8, 9}, {9, 0}});
        CallbackIface sssr = (CallbackIface) MarvinModule.load("SSSR", null);
        sssr.callback("setGraph", naphthalene);
        int[][] rings = (int[][]) sssr.callback("findSSSR", null);
        assertEquals(2, rings.length);
        for (int[] r : rings) {
            assertEquals(6, r.length);
            assertClosedRing(naphthalene, r);
        }
    }

    @Test
    void bicyclooctaneHasTwoSmallestAndThreeCombinedRings() {
        // bridgeheads 0 and 1, bridges 2-3, 4-5 and 6-7
        StaticMolecule bicyclo = graph(8, new int[][] {
            {0, 2}, {2, 3}, {3, 1}, {0, 4}, {4, 5}, {5, 1}, {0, 6}, {6, 7}, {7, 1}});
        CallbackIface sssr = (CallbackIface) MarvinModule.load("SSSR", null);
        sssr.callback("setGraph", bicyclo);
        assertEquals(2, ((int[][]) sssr.callback("findSSSR", null)).length);
        sssr.callback("setGraph", bicyclo);
        int[][] cssr = (int[][]) sssr.callback("findCSSR", null);
        assertEquals(3, cssr.length);
        for (int[] r : cssr) {
            assertEquals(6, r.length);
            assertClosedRing(bicyclo, r);
        }
    }

    @Test
    void smallestRingsAgainAfterCombinedRings() {
        StaticMolecule bicyclo = graph(8, new int[][] {
            {0, 2}, {2, 3}, {3, 1}, {0, 4}, {4, 5}, {5, 1}, {0, 6}, {6, 7}, {7, 1}});
        CallbackIface sssr = (CallbackIface) MarvinModule.load("SSSR", null);
        sssr.callback("setGraph", bicyclo);
        assertEquals(2, ((int[][]) sssr.callback("findSSSR", null)).length);
        // No setGraph call comes between these steps, so findCSSR and then findSSSR must each work
        // on the graph already set, and the SSSR count must still be 2.
        assertEquals(3, ((int[][]) sssr.callback("findCSSR", null)).length);
        assertEquals(2, ((int[][]) sssr.callback("findSSSR", null)).length);
    }

    @Test
    void chainHasNoRing() {
        StaticMolecule chain = graph(4, new int[][] {{0, 1}, {1, 2}, {2, 3}});
        CallbackIface sssr = (CallbackIface) MarvinModule.load("SSSR", null);
        sssr.callback("setGraph", chain);
        int[][] rings = (int[][]) sssr.callback("findSSSR", null);
        // Treats a null result and an empty array the same way, as no rings.
        assertEquals(0, rings == null ? 0 : rings.length);
    }
}
