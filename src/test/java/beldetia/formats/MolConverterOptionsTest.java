package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** molconvert's -0 option and the cxsmarts output format. */
class MolConverterOptionsTest {

    @TempDir
    Path dir;

    private String convert(String... args) throws Exception {
        RuntimeException e = assertThrows(RuntimeException.class, () -> MolConverter.mainWithoutExit(args));
        assertEquals("molconvert exit:0", e.getMessage());
        return new String(Files.readAllBytes(dir.resolve("out")), StandardCharsets.UTF_8);
    }

    /** Atom lines of a molfile with a coordinate other than 0. */
    private static long placed(String mol) {
        return mol.lines().filter(l -> l.matches(" +-?\\d+\\.\\d+ +-?\\d+\\.\\d+ +-?\\d+\\.\\d+ [A-Z].*")
                && !l.matches(" +-?0\\.0000 +-?0\\.0000 +-?0\\.0000 .*")).count();
    }

    /** -0 leaves SMILES input without coordinates; without it the molfile gets a 2D layout. */
    @Test
    void zeroSkipsCoordinatesOfSmiles() throws Exception {
        String out = dir.resolve("out").toString();
        assertTrue(placed(convert("mol", "-s", "CCO", "-o", out)) > 0);
        assertEquals(0, placed(convert("-0", "mol", "-s", "CCO", "-o", out)));
    }

    /** cxsmarts writes a SMARTS query as SMARTS, with the atom labels of the extension. */
    @Test
    void cxsmartsWritesQueries() throws Exception {
        String out = dir.resolve("out").toString();
        assertEquals("[#6]-[#8;H1] |$foo;$|\n",
                convert("cxsmarts", "--smarts", "[#6]-[#8;H1] |$foo;;$|", "-o", out));
    }
}
