/*
 * Tests that a Decomposition labels target atoms from a group hit and writes those labels as atom
 * sets. It also tests that TemplateBasedClean copies coordinates from the first template that
 * matches.
 */
package beldetia.sss.search;

import static beldetia.sss.search.TestMols.mol;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class DecompositionTest {

    @Test
    void ligandIdsAndColouringFollowTheGroupHit() {
        // query C-R1, target C-C-O: scaffold C is target 0, R1 holds 1 and 2
        Molecule q = mol("C C", "0-1");
        q.getAtom(1).setAtno(MolAtom.RGROUP);
        q.getAtom(1).setRgroup(1);
        Molecule t = mol("C C O N", "0-1 1-2");
        // The group hit maps query atom 0 to target {0} and the R1 atom to {1, 2}. Ligand ids
        // follow from this: -1 for the scaffold atom, 1 for atoms in R1, and -2 for the unmatched
        // N (atom 3).
        Decomposition d = new Decomposition(q, t, new int[][] {{0}, {1, 2}}, new Molecule[2], null, 0);
        assertArrayEquals(new int[] {-1, 1, 1, -2}, d.getLigandIds());
        d.color("sets");
        assertEquals(1, t.getAtom(2).getSetSeq());
        // The property lists "set:atoms;" with 1-based atom numbers. Set 0 holds atoms 1 and 4
        // (the scaffold C and the unmatched N), and set 1 holds atoms 2 and 3 (R1's C and O).
        assertEquals("0:1,4;1:2,3;", t.getProperty("sets"));
    }

    @Test
    void templateGivesTheCoordinatesOfTheMatchingAtoms() throws SearchException {
        Molecule tmpl = mol("C O", "0-1");
        tmpl.getAtom(0).setXY(5, 5);
        tmpl.getAtom(1).setXY(6.54, 5);
        Molecule m = mol("N C C O", "0-1 1-2 2-3");
        // Templates are tried in order. The S template does not match, and the C-O template at
        // index 1 matches target atoms 2 and 3, so clean returns 1 and copies x = 5 and 6.54. With
        // no matching template it returns -1.
        TemplateBasedClean c = new TemplateBasedClean(new Molecule[] {mol("S", null), tmpl});
        assertEquals(1, c.clean(m));
        assertEquals(5, m.getAtom(2).getX(), 1e-9);
        assertEquals(6.54, m.getAtom(3).getX(), 1e-9);
        assertEquals(-1, new TemplateBasedClean(new Molecule[] {mol("S", null)}).clean(m));
    }
}
