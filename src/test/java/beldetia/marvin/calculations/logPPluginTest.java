/*
 * Checks the logP calculator. Without a licence setMolecule throws, an unknown result type is
 * refused, and the static calculate stays within 0.6 of reference values for ethanol, octanol and
 * benzene.
 */
package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class logPPluginTest {

    private static Molecule smiles(String s) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(s, m);
        return m;
    }

    @Test
    void refusesWithoutLicenceAndRejectsUnknownTypes() throws Exception {
        logPPlugin p = new logPPlugin();
        assertThrows(LicenseException.class, () -> p.setMolecule(smiles("CCO")));
        // logD is not a type this plugin accepts, so setUserTypes throws PluginException.
        assertThrows(beldetia.marvin.plugin.PluginException.class, () -> p.setUserTypes("logD"));
    }

    @Test
    void logPRisesWithTheCarbonChainAndFallsWithPolarGroups() throws Exception {
        double ethanol = logPPlugin.calculate(smiles("CCO"));
        double octanol = logPPlugin.calculate(smiles("CCCCCCCCO"));
        double benzene = logPPlugin.calculate(smiles("c1ccccc1"));
        // The tolerance is 0.6 around each reference, so octanol must fall between 2.3 and 3.5.
        assertEquals(-0.3, ethanol, 0.6);
        assertEquals(2.9, octanol, 0.6);
        assertEquals(2.1, benzene, 0.6);
    }
}
