/*
 * Checks that the alignment plugin can be created by reflection from its class name, reports its
 * product group and accepts its parameters as Properties. It must also throw LicenseException when
 * it is handed a molecule while unlicensed.
 */
package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.struc.Molecule;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class AlignmentPluginTest {

    @Test
    void createdByClassNameTakesItsParametersAndRefusesWithoutLicence() throws Exception {
        CalculatorPlugin p = CalculatorPlugin.create("beldetia.marvin.calculations.AlignmentPlugin", null);
        assertTrue(p instanceof AlignmentPlugin);
        assertEquals("Conformation Plugin Group", p.getProductName());
        // The values are strings, as in a property file. The test only relies on setParameters
        // accepting them without throwing.
        Properties params = new Properties();
        params.setProperty("calctype", "mcs");
        params.setProperty("accuracy", "2");
        params.setProperty("ringLimit", "8");
        params.setProperty("rotBRing", "4");
        params.setProperty("mcssize", "3");
        p.setParameters(params);
        assertFalse(p.isLicensed());
        Molecule m = new Molecule();
        // The dot makes both molecules disconnected fragments of one Molecule.
        new SmilesImport().readMol("OCCc1ccccc1.NCCc1ccccc1", m);
        assertThrows(LicenseException.class, () -> p.setMolecule(m));
    }
}
