package beldetia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseHandlerTest {

    private final LicenseHandler handler = LicenseHandler.getInstance();

    @Test
    void checkRefusesWithoutLicense() {
        assertFalse(handler.isLicensed(LicenseGlobals.STRUCTURE_CHECKER));
        assertThrows(LicenseException.class, () -> handler.checkLicense(LicenseGlobals.STRUCTURE_CHECKER));
        assertThrows(LicenseException.class,
            () -> handler.checkLicense(LicenseGlobals.CONFORMATION_PLUGIN_GROUP, "JChem Cartridge"));
        // the general built-in grant
        handler.checkLicense(LicenseGlobals.FREE_PLUGIN);
    }

    @Test
    void environmentGrantOnlyForItsEnvironmentAndProduct() {
        String env = "StructureSearchForInternalMolSearchLicenseEnvironment";
        assertTrue(handler.isLicensed(LicenseGlobals.MOLSEARCH, env));
        assertFalse(handler.isLicensed(LicenseGlobals.MOLSEARCH, "OtherEnvironment"));
        assertFalse(handler.isLicensed(LicenseGlobals.MOLSEARCH));
        assertFalse(handler.isLicensed(LicenseGlobals.REACTOR, env));
    }

    /**
     * Charge Plugin Group is granted to the class beldetia.marvin.space.GraphicScene; a class of
     * that name is compiled here, outside the build.
     */
    @Test
    @SuppressWarnings("unchecked")
    void classGrantOnlyForItsClassAndItsLicenseThreads(@TempDir Path dir) throws Exception {
        Path src = dir.resolve("beldetia/marvin/space/GraphicScene.java");
        Files.createDirectories(src.getParent());
        Files.writeString(src, "package beldetia.marvin.space;\n"
            + "import beldetia.license.*;\n"
            + "public class GraphicScene implements java.util.function.Function<Runnable, Object[]> {\n"
            + "  public Object[] apply(Runnable r) {\n"
            + "    LicenseHandler h = LicenseHandler.getInstance();\n"
            + "    return new Object[] {h.isLicensed(\"Charge Plugin Group\"), h.isLicensed(\"Isomers Plugin Group\"),\n"
            + "        new LicenseThread(r), new Thread(r)};\n"
            + "  }\n"
            + "}\n");
        String cp = Path.of(LicenseHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", dir.toString(), src.toString()));

        List<Boolean> inThreads = new CopyOnWriteArrayList<>();
        Runnable check = () -> inThreads.add(LicenseHandler.getInstance().isLicensed(LicenseGlobals.CHARGE_PLUGIN_GROUP));
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, getClass().getClassLoader())) {
            Function<Runnable, Object[]> scene = (Function<Runnable, Object[]>) loader
                .loadClass("beldetia.marvin.space.GraphicScene").getDeclaredConstructor().newInstance();
            Object[] r = scene.apply(check);
            assertEquals(true, r[0]);
            assertEquals(false, r[1]);
            for (int i = 2; i < 4; i++) {
                Thread t = (Thread) r[i];
                t.start();
                t.join();
            }
        }
        assertEquals(List.of(true, false), inThreads);
        assertFalse(handler.isLicensed(LicenseGlobals.CHARGE_PLUGIN_GROUP));
    }

    @Test
    void licenseFileIsRefused(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("license.cxl"), "Software: Structure Checker\n");
        assertThrows(LicenseException.class, () -> LicenseManager.setLicenseFile(file.toString()));
        assertThrows(LicenseException.class, () -> LicenseManager.setLicense("Structure Checker"));
        assertFalse(handler.isLicensed(LicenseGlobals.STRUCTURE_CHECKER));
    }
}
