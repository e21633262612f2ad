/*
 * Checks conformer generation. The results are 3D, every bond keeps the length it has in the first
 * conformer, and the count obeys the limit argument. A molecule with no rotatable bond gives a
 * single conformer, and without a licence setMolecule throws.
 */
package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class ConformerPluginTest {

    /**
     * Parses a SMILES string into a new Molecule on each call.
     */
    private static Molecule smiles(String s) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(s, m);
        return m;
    }

    @Test
    void refusesWithoutLicence() {
        assertThrows(LicenseException.class, () -> new ConformerPlugin().setMolecule(smiles("CCCC")));
    }

    @Test
    void turnsTheRotatableBondsKeepingTheBonds() throws Exception {
        Molecule m = smiles("CCCCCC");
        Molecule[] conf = ConformerPlugin.generate(m, 100);
        // Hexane must give between 4 and 26 conformers. The message reports the real count on
        // failure.
        assertTrue(conf.length > 3 && conf.length < 27, "" + conf.length);
        double[][] first = MolGeom.getCoordniates(conf[0]);
        for (Molecule c : conf) {
            assertEquals(3, c.getDim());
            double[][] crd = MolGeom.getCoordniates(c);
            for (int b = 0; b < c.getBondCount(); b++) {
                MolBond bond = c.getBond(b);
                int i = c.indexOf(bond.getAtom1());
                int j = c.indexOf(bond.getAtom2());
                // Only torsions may change, so each bond length is compared with the first
                // conformer to within 1e-6.
                assertEquals(MolGeom.getLength(first[i], first[j]), MolGeom.getLength(crd[i], crd[j]), 1e-6);
            }
        }
        // A limit of 2 caps the result at exactly two conformers.
        assertEquals(2, ConformerPlugin.generate(m, 2).length);
        // Benzene has no rotatable bond, so only one conformer comes back even though ten are
        // allowed.
        assertEquals(1, ConformerPlugin.generate(smiles("c1ccccc1"), 10).length);
    }
}
