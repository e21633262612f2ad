/*
 * Checks how GroupHitHandler judges a group hit, an int[][] whose row i lists the target atom
 * indices matched to query atom i, with negative entries for hydrogen and empty rows for R-atoms
 * left unmatched. The handler is given options, query and target before any isValidGroupHit call.
 * The MolSearchOptions object is then changed between calls, and the results follow those changes.
 */
package beldetia.sss.search.ratom;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class GroupHitHandlerTest {

    /**
     * Each atom after the first is bonded to the one added before it: after the add, index count-2
     * is the previous atom. For the third atom the count is 3, so it bonds to atom 1.
     */
    private static Molecule chain(int... atnos) {
        Molecule m = new Molecule();
        for (int z : atnos) {
            MolAtom a = new MolAtom(z);
            if (m.getAtomCount() > 0) {
                m.add(a);
                m.add(new MolBond(m.getAtom(m.getAtomCount() - 2), a));
            } else {
                m.add(a);
            }
        }
        return m;
    }

    @Test
    void groupHitsFollowTheUndefinedRAtomMode() {
        // query R1-C-R1, target O-C-O-C (atoms 0..3)
        Molecule q = chain(MolAtom.RGROUP, 6, MolAtom.RGROUP);
        q.getAtom(0).setRgroup(1);
        q.getAtom(2).setRgroup(1);
        GroupHitHandler h = new GroupHitHandler();
        MolSearchOptions o = new MolSearchOptions();
        h.setSearchOptions(o);
        h.setQuery(q, null);
        h.setTarget(chain(8, 6, 8, 6), null);
        o.setRLigandEqualityCheck(false);
        // The third row maps the second R1 to target atoms 2 and 3 (an O-C tail). With the
        // equality check off, this passes even though the first R1 matched only O.
        assertTrue(h.isValidGroupHit(new int[][] {{0}, {1}, {2, 3}}, false));
        // a target atom may not be in two groups
        assertFalse(h.isValidGroupHit(new int[][] {{0}, {1}, {0}}, false));
        // hydrogen (negative entry) needs mode 3, nothing needs mode 4
        assertFalse(h.isValidGroupHit(new int[][] {{0}, {1}, {-1}}, false));
        o.setUndefinedRAtom(3);
        assertTrue(h.isValidGroupHit(new int[][] {{0}, {1}, {-1}}, false));
        assertFalse(h.isValidGroupHit(new int[][] {{0}, {1}, {}}, false));
        o.setUndefinedRAtom(4);
        assertTrue(h.isValidGroupHit(new int[][] {{0}, {1}, {}}, false));
        // the same R-group number must hold equal ligands when checked
        o.setRLigandEqualityCheck(true);
        // With the check on, R1 at query 0 holds O while R1 at query 2 holds O-C, so the hit
        // fails; mapping the second R1 to the single O at target 2 makes the two ligands equal.
        assertFalse(h.isValidGroupHit(new int[][] {{0}, {1}, {2, 3}}, false));
        assertTrue(h.isValidGroupHit(new int[][] {{0}, {1}, {2}}, false));
        int[][] g = {{0}, {1}, {3, -1, 2}};
        // Here {3, -1, 2} becomes {2, 3, -1}: the target indices come first in ascending order and
        // the hydrogen entry comes last.
        h.reorderGroups(g);
        assertArrayEquals(new int[] {2, 3, -1}, g[2]);
    }
}
