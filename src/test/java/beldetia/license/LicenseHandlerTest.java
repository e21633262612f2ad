/*
 * Checks the LicenseHandler singleton: unlicensed products are refused, the free grant is
 * accepted, and an environment grant applies only to its product and environment. It also checks
 * that license files and license strings are refused and grant nothing.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseHandlerTest {

    /**
     * Every test uses the same process-wide instance, so a grant made in one test would show up in
     * the others.
     */
    private final LicenseHandler handler = LicenseHandler.getInstance();

    @Test
    void checkRefusesWithoutLicense() {
        // isLicensed returns false where checkLicense throws a LicenseException.
        assertFalse(handler.isLicensed(LicenseGlobals.STRUCTURE_CHECKER));
        assertThrows(LicenseException.class, () -> handler.checkLicense(LicenseGlobals.STRUCTURE_CHECKER));
        assertThrows(LicenseException.class,
            () -> handler.checkLicense(LicenseGlobals.CONFORMATION_PLUGIN_GROUP, "JChem Cartridge"));
        // the general built-in grant
        handler.checkLicense(LicenseGlobals.FREE_PLUGIN);
    }

    @Test
    void environmentGrantOnlyForItsEnvironmentAndProduct() {
        // The grant is tied to this exact environment name and to the MOLSEARCH product.
        String env = "StructureSearchForInternalMolSearchLicenseEnvironment";
        assertTrue(handler.isLicensed(LicenseGlobals.MOLSEARCH, env));
        assertFalse(handler.isLicensed(LicenseGlobals.MOLSEARCH, "OtherEnvironment"));
        // Without an environment, the same product is not licensed.
        assertFalse(handler.isLicensed(LicenseGlobals.MOLSEARCH));
        assertFalse(handler.isLicensed(LicenseGlobals.REACTOR, env));
    }

    @Test
    void licenseFileIsRefused(@TempDir Path dir) throws Exception {
        // A file is written that names the product, yet both ways of setting a licence throw an
        // exception.
        Path file = Files.writeString(dir.resolve("license.cxl"), "Software: Structure Checker\n");
        assertThrows(LicenseException.class, () -> LicenseManager.setLicenseFile(file.toString()));
        assertThrows(LicenseException.class, () -> LicenseManager.setLicense("Structure Checker"));
        // The failed calls leave the product without a licence.
        assertFalse(handler.isLicensed(LicenseGlobals.STRUCTURE_CHECKER));
    }
}
