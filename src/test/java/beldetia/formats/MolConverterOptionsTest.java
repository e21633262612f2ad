/*
 * Runs the converter's command line with the -0, -2 and -2:e options and the cxsmarts, cml:A, png
 * and rgf output formats. Every run goes through convert(), which expects exit code 0 and returns
 * the text of the fixed file "out" in the temporary folder, so each call must pass that path to
 * -o. Each call also overwrites the output of the call before it, so any result needed later is
 * read or copied first.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** molconvert's -0 and -2:e options and the cxsmarts, cml:A, png:b/Z and rgf output formats. */
class MolConverterOptionsTest {

    @TempDir
    Path dir;

    /**
     * mainWithoutExit reports its exit code by throwing a RuntimeException, and any code other
     * than 0 fails here.
     */
    private String convert(String... args) throws Exception {
        RuntimeException e = assertThrows(RuntimeException.class, () -> MolConverter.mainWithoutExit(args));
        assertEquals("molconvert exit:0", e.getMessage());
        return new String(Files.readAllBytes(dir.resolve("out")), StandardCharsets.UTF_8);
    }

    /** Atom lines of a molfile with a coordinate other than 0. */
    private static long placed(String mol) {
        // Unlike the helper in the jobs test, an atom line is left out only when all three
        // coordinates read zero, with or without a minus sign.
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
        // The input has three label fields for two atoms, and the output carries two.
        assertEquals("[#6]-[#8;H1] |$foo;$|\n",
                convert("cxsmarts", "--smarts", "[#6]-[#8;H1] |$foo;;$|", "-o", out));
    }

    /** The options of the help: cml:A, -2:e, png:b24/b32/Z0/Z9 (b16 refused) and rgf. */
    @Test
    void helpOptions() throws Exception {
        String out = dir.resolve("out").toString();
        String in = dir.resolve("in.mol").toString();
        // The cleaned molfile of the SMILES is saved as in.mol, the input for the CML and rgf
        // checks below.
        Files.writeString(dir.resolve("in.mol"), convert("-2", "mol", "-s", "OCC=CC(=O)O", "-o", out));
        String cml = convert("cml:A", in, "-o", out);
        // With cml:A the atoms are written as attribute arrays on atomArray, so no atom element
        // may appear.
        assertTrue(cml.contains("<atomArray atomID=\"a1 a2 ") && !cml.contains("<atom "), cml);
        Files.writeString(dir.resolve("in.cml"), cml);
        // Reading the CML back must give the same SMILES as the molfile it came from.
        assertEquals(convert("smiles", in, "-o", out), convert("smiles", dir.resolve("in.cml").toString(), "-o", out));
        // Each string is a bond line with the two atom indices, the bond order and a stereo value.
        // An unspecified double bond gets stereo value 3; a trans or terminal double bond gets 0.
        assertTrue(convert("-2:e", "mol", "-s", "CC=CC", "-o", out).contains("\n  2  3  2  3"));
        assertTrue(convert("-2:e", "mol", "-s", "C/C=C/C", "-o", out).contains("\n  2  3  2  0"));
        assertTrue(convert("-2:e", "mol", "-s", "C=CC", "-o", out).contains("\n  1  2  2  0"));
        byte[][] png = new byte[4][];
        String[] opts = {"png:b32", "png:b24", "png:Z0", "png:Z9"};
        for (int i = 0; i < 4; i++) {
            convert(opts[i], "-s", "c1ccccc1O", "-o", out);
            png[i] = Files.readAllBytes(dir.resolve("out"));
        }
        // Byte 25 of a PNG file is the colour type in its header chunk: 6 means RGB with alpha
        // (b32), and 2 means RGB (b24).
        assertEquals(6, png[0][25]);
        assertEquals(2, png[1][25]);
        // Z0 gives a larger file than Z9 for the same image.
        assertTrue(png[2].length > png[3].length);
        assertEquals("molconvert exit:1", assertThrows(RuntimeException.class,
                () -> MolConverter.mainWithoutExit(new String[] {"png:b16", "-s", "C", "-o", out})).getMessage());
        // The molfile and rgf outputs are compared from their third line on, which skips the first
        // two header lines.
        assertEquals(convert("mol", in, "-o", out).split("\n", 3)[2], convert("rgf", in, "-o", out).split("\n", 3)[2]);
    }
}
