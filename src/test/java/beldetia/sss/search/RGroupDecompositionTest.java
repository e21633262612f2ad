/*
 * Tests R-group decomposition of a para-disubstituted benzene scaffold. Here a match splits the
 * target into the scaffold and the ligands filling R1 and R2. The search must be licensed through
 * the environment string before setQuery, and findDecomposition returns null when the scaffold is
 * absent.
 */
package beldetia.sss.search;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

class RGroupDecompositionTest {
    private static final String ENV = "StructureSearchForInternalMolSearchLicenseEnvironment";

    private static Molecule smiles(String s) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(s, m);
        return m;
    }

    /** Benzene with R1 on atom 0 and R2 on atom 3. */
    private static Molecule scaffold() throws Exception {
        Molecule q = smiles("c1ccccc1");
        for (int id = 1; id <= 2; id++) {
            MolAtom r = new MolAtom(MolAtom.RGROUP);
            r.setRgroup(id);
            q.add(r);
            // R1 goes on ring atom 0 and R2 on atom 3, the para position, and the two R atoms take
            // indices 6 and 7.
            q.add(new MolBond(q.getAtom(id == 1 ? 0 : 3), r));
        }
        return q;
    }

    @Test
    void decompositionGivesTheLigandsOfR1AndR2() throws Exception {
        RGroupDecomposition d = new RGroupDecomposition();
        d.setLicenseEnvironment(ENV);
        d.setQuery(scaffold());
        // In p-chlorotoluene, one R site takes the methyl and the other the chlorine. Their order
        // is not fixed, so the test only checks that C and Cl both appear among the ligands.
        d.setTarget(smiles("Cc1ccc(Cl)cc1"));
        Decomposition dec = d.findDecomposition(true);
        assertNotNull(dec);
        Set<Integer> elements = new HashSet<Integer>();
        // Entries of getLigands can be null, so they are skipped.
        for (Molecule l : dec.getLigands()) {
            if (l != null) {
                for (int i = 0; i < l.getAtomCount(); i++) {
                    elements.add(l.getAtom(i).getAtno());
                }
            }
        }
        assertTrue(elements.contains(17) && elements.contains(6), elements.toString());
        // Apart from its R atoms, the scaffold must be exactly the 6 ring carbons.
        assertEquals(6, dec.getScaffold().getAtomCount() - countR(dec.getScaffold()));
        d.setTarget(smiles("CCCC"));
        // Butane has no benzene ring, so there is no decomposition.
        assertNull(d.findDecomposition(true));
    }

    /**
     * Counts the atoms with atomic number RGROUP, so the scaffold's real atoms can be told apart.
     */
    private static int countR(Molecule m) {
        int n = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            n += m.getAtom(i).getAtno() == MolAtom.RGROUP ? 1 : 0;
        }
        return n;
    }

    @Test
    void decompositionNeedsTheLicence() throws Exception {
        RGroupDecomposition d = new RGroupDecomposition();
        Molecule q = scaffold();
        assertThrows(LicenseException.class, () -> d.setQuery(q));
    }
}
