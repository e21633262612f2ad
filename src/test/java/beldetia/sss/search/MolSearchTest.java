/*
 * Tests MolSearch. Each search is unlocked through a license environment string, and the search
 * type is passed as an integer. As the tests use them, 2 means substructure, 4 a full match of the
 * whole target, and 6 superstructure. Queries come either as Molecules or as SMARTS strings given
 * to setQuery(String). The tests cover SMARTS primitives and logic, filter expressions on the
 * target, Markush and link-node enumeration, and a standardizer applied before matching.
 */
package beldetia.sss.search;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.reaction.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import org.junit.jupiter.api.Test;

class MolSearchTest {
    /**
     * Without this environment the search is not licensed and setQuery throws LicenseException, so
     * search sets it before the query.
     */
    private static final String ENV = "StructureSearchForInternalMolSearchLicenseEnvironment";

    private static Molecule smiles(String s) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(s, m);
        return m;
    }

    private static MolSearch search(Molecule q, Molecule t, int type) {
        MolSearch s = new MolSearch();
        s.setLicenseEnvironment(ENV);
        s.setSearchOptions(new MolSearchOptions(type));
        s.setQuery(q);
        s.setTarget(t);
        return s;
    }

    @Test
    void molSearchFindsSubstructureAndExactHits() throws Exception {
        // C-O occurs at each end of OCCO, which gives two hits. Hits are indexed by query atom, so
        // h[1] is always the oxygen (atomic number 8).
        MolSearch s = search(smiles("CO"), smiles("OCCO"), 2);
        assertTrue(s.isMatching());
        int[][] hits = s.findAll();
        assertEquals(2, hits.length);
        for (int[] h : hits) {
            assertEquals(2, h.length);
            assertEquals(8, s.getTarget().getAtom(h[1]).getAtno());
        }
        // Type 4 needs the query to cover the whole target, so CO fails where OCCO itself matches.
        assertFalse(search(smiles("CO"), smiles("OCCO"), 4).isMatching());
        assertTrue(search(smiles("OCCO"), smiles("OCCO"), 4).isMatching());
        assertFalse(search(smiles("CN"), smiles("OCCO"), 2).isMatching());
        // superstructure: the target is searched in the query
        assertTrue(search(smiles("CCCO"), smiles("CCO"), 6).isMatching());
        assertFalse(search(smiles("CCO"), smiles("CCCO"), 6).isMatching());
        // no standardizer: the aromatic query does not match a Kekule target
        assertFalse(search(smiles("c1ccccc1"), smiles("CC1=CC=CC=C1"), 2).isMatching());
    }

    @Test
    void smartsQueryAtomPrimitivesRestrictTheHits() throws Exception {
        MolSearch s = search(smiles("C"), smiles("CCOC"), 2);
        // [CH3] matches only the two terminal carbons, 0 and 3, of CCOC.
        s.setQuery("[CH3]");
        assertEquals(2, s.findAll().length);
        // [OX2H] needs an oxygen with two connections and a hydrogen. The ether oxygen of CCOC has
        // no H, but the hydroxyl of CCO does.
        s.setQuery("[OX2H]");
        assertFalse(s.isMatching());
        s.setTarget(smiles("CCO"));
        assertTrue(s.isMatching());
        s.setQuery("[c]");
        assertFalse(s.isMatching());
        // C aliphatic, c aromatic; an unwritten bond is single or aromatic, '~' any bond
        s.setTarget(smiles("Oc1ccccc1"));
        s.setQuery("C");
        assertFalse(s.isMatching());
        // Each query gives 6 in phenol: six aromatic carbons for "c", and six ring C-C bonds for
        // the two-atom queries. The hits are unique atom sets, and an unwritten bond matches
        // aromatic.
        for (String q : new String[] {"c", "[#6][#6]", "[#6]~[#6]"}) {
            s.setQuery(q);
            assertEquals(6, s.findAll().length, q);
        }
        // a bracket atom may start with a primitive; '@' ring, '!@' chain bond, a bond list
        s.setTarget(smiles("C1CCCCC1C"));
        String[] q = {"[D2]", "[R0]", "[H1]", "[X4]", "C@C", "C!@C", "C-,=C"};
        // In methylcyclohexane, [D2] matches the 5 ring carbons without the methyl, [R0] and [H1]
        // one atom each, and [X4] all 7 carbons. C@C matches the 6 ring bonds, C!@C the single
        // chain bond, and C-,=C all 7 bonds.
        int[] n = {5, 1, 1, 7, 6, 1, 7};
        for (int i = 0; i < q.length; i++) {
            s.setQuery(q[i]);
            assertEquals(n[i], s.findAll().length, q[i]);
        }
    }

    @Test
    void smartsExpressionsAreReadForWhatTheySay() throws Exception {
        // not, or, bare R and r, $(), symbol case in lists, SmilesExport's expressions, bond lists
        String[] t = {"NCC(=O)O", "c1ccncc1", "FC=CC#CCl"};
        String[][] q = {{"[!#6]", "[!#6;!#8]", "[R]", "[$(CO)]", "[n,o]", "[N,O]", "[!H0&!H1]", "[$([#1,*])]", "C!=O"},
            {"[R]", "[r]", "[#6;!R]", "[n,o]", "[N,O]", "[C,n]"}, {"[$(F),$(Cl)]", "C=,#C"}};
        // Examples from glycine: [!#6] gives N, O and O, so 3. [$(CO)] gives only the carboxyl
        // carbon, so 1. [!H0&!H1] gives the NH2 and the CH2, so 2. In pyridine, uppercase [N,O] is
        // aliphatic and finds 0, while [C,n] finds only the n.
        int[][] n = {{3, 1, 0, 1, 0, 3, 2, 5, 1}, {6, 6, 0, 1, 0, 1}, {2, 2}};
        MolSearch s = search(smiles("C"), smiles("C"), 2);
        for (int i = 0; i < t.length; i++) {
            s.setTarget(smiles(t[i]));
            for (int j = 0; j < q[i].length; j++) {
                s.setQuery(q[i][j]);
                int[][] h = s.findAll();
                // findAll returns null when nothing matches, and that case is counted as 0.
                assertEquals(n[i][j], h == null ? 0 : h.length, t[i] + " " + q[i][j]);
            }
        }
    }

    @Test
    void filterExpressionIsEvaluatedOnTheTarget() throws Exception {
        MolSearch light = search(smiles("CO"), smiles("OCCO"), 2);
        // The filter is evaluated on the target: OCCO is lighter than 100, so only the "< 100"
        // filter lets the hit through.
        light.setFilter("mass() < 100");
        assertTrue(light.isMatching());
        MolSearch heavy = search(smiles("CO"), smiles("OCCO"), 2);
        heavy.setFilter("mass() > 100");
        assertFalse(heavy.isMatching());
    }

    @Test
    void molSearchNeedsTheLicence() throws Exception {
        MolSearch s = new MolSearch();
        assertFalse(s.isLicensed());
        Molecule q = smiles("CO");
        // A fresh MolSearch has no license environment, so setting a query throws.
        assertThrows(LicenseException.class, () -> s.setQuery(q));
    }

    @Test
    void markushQueryIsEnumeratedAndStandardizerUsed() throws Exception {
        Molecule root = smiles("c1ccccc1");
        MolAtom r = new MolAtom(MolAtom.RGROUP);
        r.setRgroup(1);
        root.add(r);
        root.add(new MolBond(root.getAtom(0), r));
        RgMolecule q = new RgMolecule();
        q.setRoot(root);
        for (String el : new String[] {"Cl", "Br"}) {
            Molecule m = smiles(el);
            // setAttach(1) marks the member's single atom as the point where it joins R1, so R1
            // stands for either Cl or Br.
            m.getAtom(0).setAttach(1);
            q.addRgroup(1, m);
        }
        assertTrue(search(q, smiles("Brc1ccccc1"), 2).isMatching());
        assertFalse(search(q, smiles("Ic1ccccc1"), 2).isMatching());

        // link node query C-[C]{2-3}-O, enumerated by the search
        Molecule ln = smiles("CCO");
        MolAtom a = ln.getAtom(1);
        a.setMinRepetitions(2);
        a.setMaxRepetitions(3);
        a.setLinkNodeOuterAtom(0, 0);
        a.setLinkNodeOuterAtom(1, 1);
        // The middle carbon repeats 2 to 3 times, which expands the query to C-C-C-O or C-C-C-C-O.
        // OCCCCC contains both, and CCO contains neither.
        assertTrue(search(ln, smiles("OCCCCC"), 2).isMatching());
        assertFalse(search(ln, smiles("CCO"), 2).isMatching());

        MolSearch s = search(smiles("c1ccccc1"), smiles("CC1=CC=CC=C1"), 2);
        // The aromatize standardizer turns the Kekule toluene aromatic, so it now matches the
        // benzene query that failed without it.
        s.setStandardizer(new Standardizer("aromatize"), true, true);
        assertTrue(s.isMatching());
    }
}
