package beldetia.sss.search;

import static beldetia.sss.search.TestMols.mol;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class StructureSearchTest {

    /**
     * Types used here: 2 substructure, 4 full, 5 duplicate, 7 full fragment.
     */
    private static StructureSearch search(Molecule q, Molecule t, int type) {
        StructureSearch s = new StructureSearch();
        s.setSearchType(type);
        s.setQuery(q);
        s.setTarget(t);
        return s;
    }

    @Test
    void substructureHitsAreQueryIndexedAndUniqueByAtomSet() throws SearchException {
        // C-O in ethanol-like C-C-O and an extra C-O-C: hits O/C pairs
        Molecule t = mol("C C O C", "0-1 1-2 2-3");
        StructureSearch s = search(mol("O C", "0-1"), t, 2);
        // Hits hold target indices in query atom order: query O at target 2, then C at 1 and after
        // that at 3.
        assertArrayEquals(new int[] {2, 1}, s.findFirst());
        assertArrayEquals(new int[] {2, 3}, s.findNext());
        assertNull(s.findNext());
        // C-C-C is not in it
        assertFalse(search(mol("C C C", "0-1 1-2"), t, 2).isMatching());
        // symmetric query: order insensitive gives one hit, order sensitive two
        StructureSearch cc = search(mol("C C", "0-1"), mol("C C", "0-1"), 2);
        // C-C fits C-C two ways. Order-insensitive search counts the atom set {0,1} only once.
        assertEquals(1, cc.findAll().length);
        cc.setOrderSensitiveSearch(true);
        assertEquals(2, cc.findAll().length);
    }

    @Test
    void bondTypesAndAromaticity() throws SearchException {
        Molecule ring = TestMols.benzene();
        // TestMols gives benzene aromatic bonds, so an aromatic query bond matches them and a
        // double one does not.
        assertTrue(search(mol("C C", "0:1"), ring, 2).isMatching());
        assertFalse(search(mol("C C", "0=1"), ring, 2).isMatching());
        Molecule anyBond = mol("C C", "0-1");
        anyBond.getBond(0).setType(beldetia.struc.MolBond.ANY);
        assertTrue(search(anyBond, ring, 2).isMatching());
        // benzene in benzene: one atom set, twelve atom orders (its symmetries)
        StructureSearch s = search(TestMols.benzene(), ring, 2);
        assertEquals(1, s.getMatchCount());
        s.setOrderSensitiveSearch(true);
        assertEquals(12, s.getMatchCount());
    }

    @Test
    void fullAndDuplicateNeedTheWholeTarget() throws SearchException {
        Molecule t = mol("C C O", "0-1 1-2");
        // A full search needs every target atom, and C-O leaves one carbon unmatched.
        assertFalse(search(mol("C O", "0-1"), t, 4).isMatching());
        assertTrue(search(mol("C C O", "0-1 1-2"), t, 4).isMatching());
        assertTrue(search(mol("C C O", "0-1 1-2"), t, 5).isMatching());
        // full fragment: C-O matches the methanol fragment only
        Molecule two = mol("C C O C O", "0-1 1-2 3-4");
        // Fragment C-C-O (atoms 0-2) has a carbon to spare. The methanol fragment (3,4) is covered
        // whole.
        assertArrayEquals(new int[] {3, 4}, search(mol("C O", "0-1"), two, 7).findFirst());
        assertEquals(1, search(mol("C O", "0-1"), two, 7).getMatchCount());
        // excluded target atoms are not part of the whole target
        StructureSearch ex = search(mol("C C", "0-1"), t, 4);
        // Leaving out atom 2, the O, leaves only C-C, which the full search then covers.
        ex.setTarget(t, new int[] {2});
        assertTrue(ex.isMatching());
    }

    @Test
    void chargeAndIsotopeOptions() throws SearchException {
        Molecule t = mol("C 13C O-", "0-1 1-2");
        // default: query without charge/isotope matches charged/labelled atoms
        assertTrue(search(mol("C O", "0-1"), t, 2).isMatching());
        // a charge or isotope set in the query must be there
        assertTrue(search(mol("C O-", "0-1"), t, 2).isMatching());
        assertFalse(search(mol("C O+", "0-1"), t, 2).isMatching());
        assertFalse(search(mol("14C", null), t, 2).isMatching());
        // exact: uncharged query O does not match O-
        StructureSearch s = search(mol("C O", "0-1"), t, 2);
        s.getSearchOptions().setChargeMatching(1);
        assertFalse(s.isMatching());
        // ignore: O+ matches O-
        s = search(mol("C O+", "0-1"), t, 2);
        s.getSearchOptions().setChargeMatching(2);
        assertTrue(s.isMatching());
        // exact isotope: plain C matches only the unlabelled carbon
        s = search(mol("C", null), t, 2);
        s.getSearchOptions().setIsotopeMatching(1);
        // Only atom 0 matches, because 13C at 1 has a mass number the query lacks.
        assertArrayEquals(new int[][] {{0}}, s.findAll());
        // duplicate search is exact by default
        assertFalse(search(mol("C C O-", "0-1 1-2"), t, 5).isMatching());
        // Only the query that repeats both the 13C and the O- matches.
        assertTrue(search(mol("C 13C O-", "0-1 1-2"), t, 5).isMatching());
    }
}
