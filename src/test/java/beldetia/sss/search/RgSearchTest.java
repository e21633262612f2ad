/*
 * Tests R-group query search on benzene with R1 standing for O or N, and the license checks around
 * it. A hit is indexed by query atom. By default the R node's slot holds -1 and its target atoms
 * are given by getGroupHit; setHitIncludesRNodes puts the matched atom into the hit instead.
 * RgSearch checks its license at setQuery, while MarkushSGSearch checks it at findFirst.
 */
package beldetia.sss.search;

import static beldetia.sss.search.TestMols.mol;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import org.junit.jupiter.api.Test;

class RgSearchTest {
    private static final String ENV = "StructureSearchForInternalMolSearchLicenseEnvironment";

    /** Benzene with R1 on atom 0; R1 = O or N. */
    private static RgMolecule phenylR1() {
        Molecule root = TestMols.benzene();
        MolAtom r = new MolAtom(MolAtom.RGROUP);
        r.setRgroup(1);
        root.add(r);
        root.add(new MolBond(root.getAtom(0), r));
        RgMolecule rg = new RgMolecule();
        rg.setRoot(root);
        for (String el : new String[] {"O", "N"}) {
            // Each member is a single atom, marked as the attachment point of R1.
            Molecule m = mol(el, null);
            m.getAtom(0).setAttach(1);
            rg.addRgroup(1, m);
        }
        return rg;
    }

    private static Molecule substituted(String el) {
        Molecule t = TestMols.benzene();
        // numOf turns the element symbol into an atomic number. The substituent goes on ring atom
        // 3 and gets index 6.
        MolAtom a = new MolAtom(MolAtom.numOf(el));
        t.add(a);
        t.add(new MolBond(t.getAtom(3), a));
        return t;
    }

    @Test
    void structureSearchLicenceIsChecked() {
        RgSearch s = new RgSearch();
        assertFalse(s.isLicensed());
        assertThrows(LicenseException.class, () -> s.setQuery(phenylR1()));
        s.setLicenseEnvironment(ENV);
        assertTrue(s.isLicensed());
        // MarkushSGSearch takes the R-group molecule as its target. Its license check only fails
        // at findFirst.
        MarkushSGSearch m = new MarkushSGSearch();
        m.setQuery(mol("O", null));
        m.setTarget(phenylR1());
        assertThrows(LicenseException.class, m::findFirst);
    }

    @Test
    void rgroupQueryMatchesAnyMember() throws SearchException {
        RgSearch s = new RgSearch();
        s.setLicenseEnvironment(ENV);
        s.setQuery(phenylR1());
        s.setTarget(substituted("O"));
        int[] hit = s.findFirst();
        assertNotNull(hit);
        // Query ring atom 0, which carries R1, lands on target atom 3, the ring atom that has the
        // O.
        assertEquals(3, hit[0]);          // the substituted ring atom
        assertEquals(-1, hit[6]);         // R node not in the hit by default
        assertArrayEquals(new int[] {6}, s.getGroupHit(hit)[6]);
        s.setTarget(substituted("N"));
        assertTrue(s.isMatching());
        s.setTarget(substituted("S"));
        assertFalse(s.isMatching());
        s.getSearchOptions().setHitIncludesRNodes(true);
        s.setTarget(substituted("N"));
        // With R nodes included, the R node's slot holds its target atom 6.
        assertEquals(6, s.findFirst()[6]);
    }

    @Test
    void groupHitsOfEveryHitAfterFindAll() throws SearchException {
        RgSearch s = new RgSearch();
        s.setLicenseEnvironment(ENV);
        s.setQuery(phenylR1());
        Molecule t = substituted("O");
        MolAtom n = new MolAtom(MolAtom.numOf("N"));
        t.add(n);
        // An N on ring atom 0 gives a second place for R1, so there are two hits. R1 takes atom 6
        // (O) when query atom 0 is target atom 3, and atom 7 (N) otherwise.
        t.add(new MolBond(t.getAtom(0), n));
        s.setTarget(t);
        int[][] all = s.findAll();
        assertEquals(2, all.length);
        assertArrayEquals(new int[] {all[0][0] == 3 ? 6 : 7}, s.getGroupHit(all[0])[6]);
    }
}
