package beldetia.sss.search;

import static beldetia.sss.search.TestMols.mol;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class StereoAndOptionsTest {

    /** C0 with F, Cl, Br and C: a stereo center with the given parity. */
    private static Molecule center(int parity) {
        Molecule m = mol("C F Cl Br C", "0-1 0-2 0-3 0-4");
        m.setParity(0, parity);
        return m;
    }

    @Test
    void tetrahedralParityIsCompared() throws SearchException {
        Molecule q = center(1);
        q.setAbsStereo(true);
        System.out.println("parity " + q.getParity(0) + " " + center(2).getParity(0));
        StructureSearch s = new StructureSearch();
        s.setQuery(q);
        s.setTarget(center(1));
        assertTrue(s.isMatching());
        s.setTarget(center(2));
        assertFalse(s.isMatching());
        s.getSearchOptions().setStereoSearchType(1);
        assertTrue(s.isMatching());
        // same center with the ligands in another order: parity counts by index
        Molecule t = mol("C Cl F Br C", "0-2 0-1 0-3 0-4");
        t.setParity(0, 2);
        s.getSearchOptions().setStereoSearchType(0);
        s.setTarget(t);
        System.out.println("t parity " + t.getParity(0));
        assertTrue(s.isMatching());
    }
}
