/*
 * Checks the major microspecies at a given pH by reading the formal charge of each atom after
 * protonation or deprotonation. The charges helper lists the charges in atom order, so each
 * expected string follows the atom order of the SMILES.
 */
package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class MajorMicrospeciesPluginTest {

    private static Molecule smiles(String s) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(s, m);
        return m;
    }

    /**
     * Joins the charges with spaces; for example, zwitterionic glycine gives "1 0 0 0 -1". trim
     * drops the trailing space.
     */
    private static String charges(Molecule m) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.getAtomCount(); i++) {
            sb.append(m.getAtom(i).getCharge()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void refusesWithoutLicence() {
        assertThrows(LicenseException.class, () -> new MajorMicrospeciesAccessorPlugin().setMolecule(smiles("CN")));
    }

    @Test
    void aminoAcidIsAZwitterionAtPhysiologicalPH() throws Exception {
        Molecule ms = MajorMicrospeciesPlugin.microspecies(smiles("NCC(=O)O"), 7.4);
        // Atom 0, the amine nitrogen, is protonated to +1, and atom 4, the hydroxyl oxygen, is
        // deprotonated to -1.
        assertEquals("1 0 0 0 -1", charges(ms));
        // The protonated nitrogen carries three implicit hydrogens and the carboxylate oxygen
        // carries none.
        assertEquals(3, ms.getAtom(0).getImplicitHcount());
        assertEquals(0, ms.getAtom(4).getImplicitHcount());
        // At pH 13 only the acid is ionised, and at pH 1 only the amine.
        assertEquals("0 0 0 0 -1", charges(MajorMicrospeciesPlugin.microspecies(smiles("NCC(=O)O"), 13)));
        assertEquals("1 0 0 0 0", charges(MajorMicrospeciesPlugin.microspecies(smiles("NCC(=O)O"), 1)));
    }

    @Test
    void groupsFollowThePHOnTheirOwn() throws Exception {
        // Pyridine's nitrogen is atom 3: it is neutral at 7.4 and protonated at pH 3.
        assertEquals("0 0 0 0 0 0", charges(MajorMicrospeciesPlugin.microspecies(smiles("c1ccncc1"), 7.4)));
        assertEquals(1, MajorMicrospeciesPlugin.microspecies(smiles("c1ccncc1"), 3).getAtom(3).getCharge());
        // Phenol's oxygen is neutral at 7.4 and anionic at 12.
        assertEquals(0, MajorMicrospeciesPlugin.microspecies(smiles("Oc1ccccc1"), 7.4).getAtom(0).getCharge());
        assertEquals(-1, MajorMicrospeciesPlugin.microspecies(smiles("Oc1ccccc1"), 12).getAtom(0).getCharge());
        // The amide nitrogen, atom 3, stays neutral even at pH 2, and the aniline nitrogen stays
        // neutral at 7.4.
        assertEquals(0, MajorMicrospeciesPlugin.microspecies(smiles("CC(=O)N"), 2).getAtom(3).getCharge());
        assertEquals(0, MajorMicrospeciesPlugin.microspecies(smiles("Nc1ccccc1"), 7.4).getAtom(0).getCharge());
    }
}
