/*
 * Checks that a calculator plugin refuses input until a licence environment is set, and that the
 * plugin factory builds plugins only from class names that resolve to plugin classes.
 */
package beldetia.marvin.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

class CalculatorPluginTest {

    /** A plugin of the Isomers Plugin Group that records whether it got its input. */
    public static class IsomersPlugin extends CalculatorPlugin {
        boolean inputTaken;

        public IsomersPlugin() {
        }

        @Override
        public String getProductName() {
            return "Isomers Plugin Group";
        }

        @Override
        public Object[] getResultTypes() {
            return new Object[] {"isomer"};
        }

        @Override
        public boolean run() {
            return inputTaken;
        }

        @Override
        protected void setInputMolecule(Molecule mol) {
            inputTaken = true;
        }
    }

    @Test
    void licenseIsCheckedBeforeTheInputIsTaken() throws Exception {
        IsomersPlugin p = new IsomersPlugin();
        // The LicenseException comes before setInputMolecule is reached, so inputTaken stays
        // false.
        assertThrows(LicenseException.class, () -> p.setMolecule(null));
        assertFalse(p.inputTaken);
        // the built-in environment of the free internal isomer usage
        p.setLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");
        p.setMolecule(null);
        assertTrue(p.run());
    }

    @Test
    void createLoadsPluginsByNameOnly() throws Exception {
        assertTrue(CalculatorPlugin.create(IsomersPlugin.class.getName(), null) instanceof IsomersPlugin);
        // Both a class that is not a plugin and a class that does not exist are reported as
        // PluginException, not as a class-loading error.
        assertThrows(PluginException.class, () -> CalculatorPlugin.create("java.lang.String", ""));
        assertThrows(PluginException.class, () -> CalculatorPlugin.create("beldetia.NoSuchPlugin", null));
    }
}
