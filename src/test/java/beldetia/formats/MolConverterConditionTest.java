/*
 * Runs the converter's command line with a condition on an SD field and checks which records reach
 * the SMILES output.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MolConverterConditionTest {

    @TempDir
    Path dir;

    /**
     * Builds a one-atom V2000 SD record with the given name, element symbol and value in an ID
     * data field, ending with the record separator.
     */
    private static String record(String name, String atom, String id) {
        return name + "\n  test\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 " + atom + "   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "M  END\n> <ID>\n" + id + "\n\n$$$$\n";
    }

    /** -c "ID>17" keeps the records whose ID field (written upper case) is greater than 17. */
    @Test
    void conditionOnAnSdfField() throws Exception {
        Path in = dir.resolve("in.sdf");
        Files.write(in, (record("a", "C", "17") + record("b", "N", "18")).getBytes(StandardCharsets.UTF_8));
        Path out = dir.resolve("out.smi");
        // mainWithoutExit reports its exit code by throwing a RuntimeException, so the run is
        // wrapped in assertThrows.
        RuntimeException e = org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class,
            () -> MolConverter.mainWithoutExit(new String[] {"-c", "ID>17", "smiles", in.toString(),
                "-o", out.toString()}));
        assertTrue(e.getMessage().endsWith(":0"), e.getMessage());
        // Only record b, with ID 18, passes "ID>17", so the output holds its nitrogen alone.
        assertEquals("N\n", new String(Files.readAllBytes(out), StandardCharsets.UTF_8));
    }
}
