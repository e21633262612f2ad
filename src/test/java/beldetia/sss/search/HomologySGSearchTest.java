/*
 * Tests homology search, where a pseudo atom whose label names a class (alkyl, alkenyl, halogen)
 * stands for a whole substituent. Created with true, the search matches a query homology atom
 * against target chains. The no-argument search puts the homology atom on the target side and
 * contracts query atoms into it. The helpers build benzene with either a labelled pseudo atom or a
 * chain attached to ring atom 0, so the substituent always starts at index 6.
 */
package beldetia.sss.search;

import static beldetia.sss.search.TestMols.mol;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class HomologySGSearchTest {

    /** Benzene with a pseudo atom of the given label on atom 0 (index 6). */
    private static Molecule phenylWith(String label) {
        Molecule m = TestMols.benzene();
        // The label is stored as the alias string, and the pseudo atom becomes atom 6.
        MolAtom p = new MolAtom(MolAtom.PSEUDO);
        p.setAliasstr(label);
        m.add(p);
        m.add(new MolBond(m.getAtom(0), p));
        return m;
    }

    /** Benzene with the given chain on atom 0 (atoms from index 6). */
    private static Molecule phenylWithChain(String atoms, String bonds) {
        Molecule m = TestMols.benzene();
        // The first chain atom is taken before fuse so that it can be bonded to ring atom 0 after
        // the chain atoms are added from index 6.
        Molecule chain = mol(atoms, bonds);
        MolAtom first = chain.getAtom(0);
        m.fuse(chain);
        m.add(new MolBond(m.getAtom(0), first));
        return m;
    }

    @Test
    void queryHomologyMatchesSubstituentsOfItsKind() throws SearchException {
        HomologySGSearch s = new HomologySGSearch(true);
        s.setQuery(phenylWith("Alkyl"));
        s.setTarget(phenylWithChain("C C", "0-1"));
        int[] hit = s.findFirst();
        assertNotNull(hit);
        // For query atom 6, the homology atom, the group hit lists the target atoms it covers: the
        // two ethyl carbons 6 and 7.
        assertArrayEquals(new int[] {6, 7}, s.getGroupHit(hit)[6]);
        // vinyl is alkenyl, CH2OH has an oxygen
        s.setTarget(phenylWithChain("C C", "0=1"));
        assertFalse(s.isMatching());
        s.setTarget(phenylWithChain("C O", "0-1"));
        assertFalse(s.isMatching());
        s.setQuery(phenylWith("alkenyl"));
        s.setTarget(phenylWithChain("C C", "0=1"));
        assertTrue(s.isMatching());
        // one atom classes take one atom
        s.setQuery(phenylWith("halogen"));
        s.setTarget(phenylWithChain("Cl", null));
        assertTrue(s.isMatching());
    }

    @Test
    void groupHitsOfEveryHitAfterFindAll() throws SearchException {
        HomologySGSearch s = new HomologySGSearch(true);
        s.setQuery(phenylWith("Alkyl"));
        Molecule t = phenylWithChain("C C", "0-1");
        MolAtom c = new MolAtom(6);
        t.add(c);
        t.add(new MolBond(t.getAtom(3), c));
        s.setTarget(t);
        int[][] all = s.findAll();
        assertEquals(2, all.length);
        // The two hits are the ethyl on ring atom 0 and the added methyl (atom 8) on ring atom 3.
        // Which hit comes first is not fixed, so the expected group is chosen from where query
        // atom 0 landed.
        assertArrayEquals(all[0][0] == 0 ? new int[] {6, 7} : new int[] {8}, s.getGroupHit(all[0])[6]);
    }

    @Test
    void markushHomologyTakesQuerySubstituents() throws SearchException {
        HomologySGSearch s = new HomologySGSearch();
        s.setTarget(phenylWith("alkyl"));
        s.setQuery(phenylWithChain("C C C", "0-1 1-2"));
        int[] hit = s.findFirst();
        assertNotNull(hit);
        // Hits are indexed by query atom, so all three propyl atoms 6, 7 and 8 map to the target's
        // homology atom 6.
        assertEquals(6, hit[6]);
        assertEquals(6, hit[8]);          // the whole propyl lies in the homology atom
        s.setQuery(phenylWithChain("O", null));
        // OH is not an alkyl, so contracting it into the homology atom fails.
        assertFalse(s.isMatching());
        s.setQuery(TestMols.benzene());   // a part of the scaffold matches without contraction
        assertTrue(s.isMatching());
    }
}
