/*
 * Checks stereoisomer enumeration by counting the molecules returned for small SMILES inputs.
 * Every unspecified tetrahedral centre and double bond is set both ways, and settings already
 * fixed in the input are kept. Forms that are the same molecule, such as meso forms or symmetric
 * dienes, are counted once. The second argument caps the count.
 */
package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;
import org.junit.jupiter.api.Test;

class StereoisomerPluginTest {

    private static Molecule smiles(String s) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(s, m);
        return m;
    }

    @Test
    void refusesWithoutLicence() {
        assertThrows(LicenseException.class, () -> new StereoisomerPlugin().setMolecule(smiles("CC(O)CC")));
    }

    @Test
    void enumeratesTheOpenCentersOnceEach() throws Exception {
        // Butan-2-ol has one open centre, atom 1, so the two results differ in its chirality.
        Molecule[] two = StereoisomerPlugin.enumerate(smiles("CC(O)CC"), 100);
        assertEquals(2, two.length);
        assertNotEquals(two[0].getChirality(1), two[1].getChirality(1));
        // Two independent centres give 2 x 2 = 4 isomers. With a limit of 2, only two come back.
        assertEquals(4, StereoisomerPlugin.enumerate(smiles("OC(Cl)C(F)Br"), 100).length);
        // The @ in the SMILES already fixes the centre, so nothing is enumerated.
        assertEquals(1, StereoisomerPlugin.enumerate(smiles("C[C@H](O)CC"), 100).length);
        assertEquals(1, StereoisomerPlugin.enumerate(smiles("CCC"), 100).length);
        assertEquals(2, StereoisomerPlugin.enumerate(smiles("OC(Cl)C(F)Br"), 2).length);
    }

    @Test
    void doubleBondsTakeCisAndTrans() throws Exception {
        Molecule[] two = StereoisomerPlugin.enumerate(smiles("CC=CC"), 100);
        assertEquals(2, two.length);
        // Bond 1 is the C=C. OR-ing the two stereo values must give both CIS and TRANS, so there
        // is one of each.
        assertEquals(StereoConstants.CIS | StereoConstants.TRANS, two[0].getStereo2(two[0].getBond(1)) | two[1].getStereo2(two[1].getBond(1)));
        assertEquals(1, StereoisomerPlugin.enumerate(smiles("C/C=C/C"), 100).length);
        assertEquals(1, StereoisomerPlugin.enumerate(smiles("C1CCC=CC1"), 100).length);   // no trans in a small ring
        // Two identical methyls on one end of the double bond leave nothing to enumerate.
        assertEquals(1, StereoisomerPlugin.enumerate(smiles("CC=C(C)C"), 100).length);
        // The two double bonds give 2 x 2 = 4 settings, and the test expects 3.
        assertEquals(3, StereoisomerPlugin.enumerate(smiles("CC=CC=CC"), 100).length);    // EZ and ZE are one molecule
        // One centre and one double bond give 2 x 2 = 4.
        assertEquals(4, StereoisomerPlugin.enumerate(smiles("CC(O)C=CC"), 100).length);
    }

    @Test
    void mesoFormIsCountedOnce() throws Exception {
        // Two centres give 4 settings, but the two mixed settings are the same meso form, which
        // leaves 3.
        assertEquals(3, StereoisomerPlugin.enumerate(smiles("CC(O)C(O)C"), 100).length);
    }

    @Test
    void pseudoAsymmetricCenterCountsOnlyBetweenUnlikeBranches() throws Exception {
        // This is tartaric acid: two centres give 4 settings, one pair of which is meso, so 3
        // remain.
        assertEquals(3, StereoisomerPlugin.enumerate(smiles("OC(C(O)C(O)=O)C(O)=O"), 100).length);
        // Three centres, the middle one flanked by like branches; the test expects 4.
        assertEquals(4, StereoisomerPlugin.enumerate(smiles("OC(=O)C(O)C(O)C(O)C(O)=O"), 100).length);
        // The middle carbon sits between two open double bonds; the test expects 4.
        assertEquals(4, StereoisomerPlugin.enumerate(smiles("CC=CC(O)C=CC"), 100).length);
        // Four centres give 2^4 = 16 settings, which must reduce to 10.
        assertEquals(10, StereoisomerPlugin.enumerate(smiles("OCC(O)C(O)C(O)C(O)CO"), 100).length);   // hexitols
    }
}
