/*
 * Runs ConvertMolecules.main, which takes no arguments and uses fixed file names in a fixed
 * folder. It runs on a generated SD file of 420 one-carbon records named m0 to m419 and checks
 * that the output holds exactly records 200 to 399.
 */
package beldetia.marvin.modelling.forcefield;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConvertMoleculesTest {

    /** Records 200-399 of the SD file at the fixed input path are copied to the output path. */
    @Test
    void copiesRecords200To399() throws Exception {
        File dir = new File("/home/someuser/workspace/test");
        dir.mkdirs();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 420; i++) {
            sb.append("m").append(i).append("\n  test\n\n")
              .append("  1  0  0  0  0  0  0  0  0  0999 V2000\n")
              .append("    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n")
              .append("M  END\n$$$$\n");
        }
        Files.write(new File(dir, "MMFF94_dative_OK.sdf").toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
        File out = new File(dir, "MMFF94_dative_OK_1.sdf");
        // Deleted first, so that output left by an earlier run cannot pass the test.
        out.delete();
        ConvertMolecules.main(new String[0]);
        List<String> names = new ArrayList<String>();
        // A line is a record name if it is the first line or follows $$$$.
        boolean start = true;
        for (String line : Files.readAllLines(out.toPath(), StandardCharsets.US_ASCII)) {
            if (start) {
                names.add(line.trim());
            }
            start = line.equals("$$$$");
        }
        assertEquals(200, names.size());
        assertEquals("m200", names.get(0));
        assertEquals("m399", names.get(199));
    }
}
