/*
 * Tests tetrahedral parity matching, the option text format of MolSearchOptions and its
 * serialization, and a separate plain substructure search in the modules package. center builds a
 * stereo center with four different ligands and sets its parity directly.
 */
package beldetia.sss.search;

import static beldetia.sss.search.TestMols.mol;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class StereoAndOptionsTest {

    /** C0 with F, Cl, Br and C: a stereo center with the given parity. */
    private static Molecule center(int parity) {
        // F, Cl, Br and C differ, so atom 0 is a true stereo center.
        Molecule m = mol("C F Cl Br C", "0-1 0-2 0-3 0-4");
        m.setParity(0, parity);
        return m;
    }

    @Test
    void tetrahedralParityIsCompared() throws SearchException {
        Molecule q = center(1);
        // Marking the query as absolute stereo makes parity part of the match: 1 matches 1 and
        // fails against 2, until stereo search type 1 lifts that.
        q.setAbsStereo(true);
        StructureSearch s = new StructureSearch();
        s.setQuery(q);
        s.setTarget(center(1));
        assertTrue(s.isMatching());
        s.setTarget(center(2));
        assertFalse(s.isMatching());
        s.getSearchOptions().setStereoSearchType(1);
        assertTrue(s.isMatching());
        // the same configuration with two ligands swapped in the atom order has the other parity
        Molecule t = mol("C Cl F Br C", "0-2 0-1 0-3 0-4");
        // F and Cl trade atom indices here, so parity 2 describes the same configuration as the
        // query's parity 1.
        t.setParity(0, 2);
        s.getSearchOptions().setStereoSearchType(0);
        s.setTarget(t);
        assertTrue(s.isMatching());
    }

    @Test
    void optionTextSetsOptionsAndRoundTrips() {
        MolSearchOptions o = new MolSearchOptions();
        // The option text is a list of key:value pairs separated by spaces or ';'. Here dupl gives
        // type 5, e gives charge matching 1, i gives isotope matching 2, and d gives stereo search
        // type 3.
        o.setOptions("type:dupl charge:e isotope:i; stereoSearchType:d orderSensitive:y");
        assertEquals(5, o.getSearchType());
        assertEquals(1, o.getChargeMatching());
        assertEquals(2, o.getIsotopeMatching());
        assertEquals(3, o.getStereoSearchType());
        assertTrue(o.isOrderSensitiveSearch());
        MolSearchOptions p = new MolSearchOptions();
        // toString writes text that setOptions reads back, so the copy must be equal to the
        // original.
        p.setOptions(o.toString());
        assertEquals(o, p);
        o.setOptions("type:super");
        assertTrue(o.isSuperstructureSearch());
        // An unknown key and an unknown value are both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> o.setOptions("colour:red"));
        assertThrows(IllegalArgumentException.class, () -> o.setOptions("charge:maybe"));
    }

    @Test
    void optionsReadBackFromAStreamAreEqual() throws Exception {
        MolSearchOptions o = new MolSearchOptions(4);
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        new java.io.ObjectOutputStream(b).writeObject(o);
        // The options are written with Java serialization and read back, and the result must be
        // equal to the original.
        Object p = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(b.toByteArray())).readObject();
        assertEquals(o, p);
    }

    @Test
    void plainSubstructureSearchFrontReportsEachAtomSetOnce() {
        beldetia.marvin.modules.SubstructureSearch s = new beldetia.marvin.modules.SubstructureSearch();
        s.setQuery(mol("C O", "0=1"));
        s.setTarget(mol("O C O", "0=1 1-2"));
        assertTrue(s.findFirst());
        // getResult lists a target atom for each query atom: the query C hits atom 1 and the
        // double-bonded O is atom 0. The single-bonded O does not match =O, so there is no second
        // hit.
        assertArrayEquals(new int[] {1, 0}, s.getResult());
        assertFalse(s.findNext());
        s.setIgnoreBondType(true);
        assertTrue(s.findFirst());
        // With bond types ignored, the single-bonded O also matches, which gives a second hit.
        assertTrue(s.findNext());
        // findFirst with no query or target set throws the class's own nested SearchException.
        assertThrows(beldetia.marvin.modules.SubstructureSearch.SearchException.class,
                     () -> new beldetia.marvin.modules.SubstructureSearch().findFirst());
    }
}
