package beldetia.util;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class HitDisplayToolTest {

    private static Molecule smiles(String s) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(s, m);
        return m;
    }

    @Test
    void hitsAreColouredByTheQuery() throws Exception {
        HitColoringAndAlignmentOptions o = new HitColoringAndAlignmentOptions();
        o.coloring = true;
        // The query is benzene, with colouring on.
        HitDisplayTool t = new HitDisplayTool(o, new MolSearchOptions(2), null, smiles("c1ccccc1"));
        assertTrue(t.isLicensed());
        t.setLicenseEnvironment("InstantJChemLicenseEnvironment");
        // Hit toluene: atom 0 is the methyl outside the query and stays 0; ring atoms 1..6 get set
        // 1.
        Molecule[] hits = t.getHits(smiles("CC1=CC=CC=C1"), (Molecule) null, -1);
        assertEquals(1, hits.length);
        Molecule h = hits[0];
        assertEquals(0, h.getAtom(0).getSetSeq());
        for (int i = 1; i < 7; i++) {
            assertEquals(1, h.getAtom(i).getSetSeq());
        }
    }

    /** A scaffold atom without a hit atom does not colour hit atom 0. */
    @Test
    void unmatchedScaffoldAtomColoursNothing() throws Exception {
        HitColoringAndAlignmentOptions o = new HitColoringAndAlignmentOptions();
        o.coloring = true;
        Molecule hit = smiles("OCC");
        // PROP_ALIGNHIT maps hit atom 1 to scaffold atom 0 and hit atom 2 to scaffold atom 1.
        // Scaffold atom 2 has no hit atom, so hit atom 0 must keep set 0.
        hit.getAtom(1).setQProp(HitDisplayUtil.PROP_ALIGNHIT, 0);
        hit.getAtom(2).setQProp(HitDisplayUtil.PROP_ALIGNHIT, 1);
        HitDisplayUtil.color(smiles("CCC"), hit, o);
        assertEquals(0, hit.getAtom(0).getSetSeq());
        assertEquals(1, hit.getAtom(1).getSetSeq());
    }
}
