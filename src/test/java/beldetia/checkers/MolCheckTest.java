/*
 * Runs the MolCheck command line tool in the same JVM twice. The first run asks for checkers with
 * -c and must fail because no Structure Checker license is granted, reporting this on standard
 * error and through isErrorOccured. The second run uses -x with an output file and the mol format,
 * and must write a MOL file without error.
 */
package beldetia.checkers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MolCheckTest {

    @TempDir
    File dir;

    @Test
    void refusesWithoutLicense() {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard error is captured so the license message can be searched. The finally block
        // restores it even if run throws, so later tests still print to the real System.err.
        System.setErr(new PrintStream(buf, true));
        MolCheck molCheck = new MolCheck();
        try {
            molCheck.run(new String[] {"-c", "isotope..bondLength", "[13CH3]C"});
        } finally {
            System.setErr(err);
        }
        assertTrue(molCheck.isErrorOccured());
        assertTrue(buf.toString().contains("No valid license for Structure Checker"), buf.toString());
    }

    @Test
    void writesTheMoleculesInTheGivenFormat() throws Exception {
        File out = new File(dir, "out.mol");
        MolCheck molCheck = new MolCheck();
        molCheck.run(new String[] {"-x", "-o", out.getPath(), "-f", "mol", "CCO"});
        assertFalse(molCheck.isErrorOccured());
        String mol = new String(Files.readAllBytes(out.toPath()));
        // In an MDL molfile the counts line begins with the atom and bond counts. For CCO these
        // are 3 heavy atoms and 2 bonds, written in fixed-width columns.
        assertTrue(mol.contains("  3  2  0") && mol.contains("M  END"), mol);
    }
}
