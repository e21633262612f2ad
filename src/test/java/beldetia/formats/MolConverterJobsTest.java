/*
 * Runs the converter's command line on CDXML, VMN and JTF input, checks the -g option, and checks
 * that the document extractor's name import fails without a licence. Input files are written into
 * a temporary folder, molconvert() turns the exception thrown by mainWithoutExit into an exit
 * code, and read() loads the output for comparison. placedAtoms() counts molfile atom lines with
 * coordinates, to show that input layouts survive conversion. The VMN input is built byte by byte
 * with the i16 and str helpers.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.license.LicenseException;
import beldetia.naming.DocumentExtractor;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** molconvert on ChemDraw XML, VMN and JTF input, with -g; the document extractor's time limit. */
class MolConverterJobsTest {

    @TempDir
    Path dir;

    /**
     * mainWithoutExit ends by throwing a RuntimeException whose message is "molconvert exit:" plus
     * the code. Any other message fails, and the text after the prefix is parsed as the code.
     */
    private int molconvert(String... args) {
        RuntimeException e = assertThrows(RuntimeException.class, () -> MolConverter.mainWithoutExit(args));
        assertTrue(e.getMessage().startsWith("molconvert exit:"), e.getMessage());
        return Integer.parseInt(e.getMessage().substring("molconvert exit:".length()));
    }

    private String path(String name) {
        return dir.resolve(name).toString();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    /** Lines of a molfile's atom block whose X or Y is not 0. */
    private static long placedAtoms(String mol) {
        // A line counts if it has three decimal coordinates followed by a symbol starting with a
        // capital letter. It is dropped only when both X and Y read 0.0000, so a line at 0.0000
        // 0.0000 1.0000 is not counted.
        return mol.lines().filter(l -> l.matches(" +-?\\d+\\.\\d+ +-?\\d+\\.\\d+ +-?\\d+\\.\\d+ [A-Z].*")
                && !l.matches(" +0\\.0000 +0\\.0000 .*")).count();
    }

    /** A ChemDraw XML page of two fragments is read as one document with its 2D coordinates. */
    @Test
    void cdxmlDocument() throws Exception {
        // The page holds a three-atom fragment and a separate sodium cation fragment, each with
        // positions in the p attribute.
        Files.write(dir.resolve("t.cdxml"), ("<?xml version=\"1.0\"?><CDXML><colortable><color r=\"1\" g=\"1\" b=\"1\"/>"
                + "</colortable><page id=\"1\"><fragment id=\"2\"><n id=\"3\" p=\"100 100\"/><n id=\"4\" p=\"112 107\"/>"
                + "<n id=\"5\" p=\"124 100\" Element=\"8\"/><b id=\"6\" B=\"3\" E=\"4\"/><b id=\"7\" B=\"4\" E=\"5\"/></fragment>"
                + "<fragment id=\"9\"><n id=\"10\" p=\"200 100\" Element=\"11\" Charge=\"1\"/></fragment></page></CDXML>")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(0, molconvert("smiles", path("t.cdxml"), "-o", path("o.smi")));
        // Both fragments end up as one molecule, written as a dot-separated SMILES.
        assertEquals("[Na+].CCO\n", read("o.smi"));
        assertEquals(0, molconvert("mol", path("t.cdxml"), "-o", path("o.mol")));
        // All four atoms are expected to have a non-zero X or Y.
        assertEquals(4, placedAtoms(read("o.mol")), read("o.mol"));
    }

    /** A VMN record (ethanol) keeps its atom coordinates. */
    @Test
    void vmnCoordinates() throws Exception {
        // The record is assembled from little-endian 16-bit values and fixed-width ASCII fields
        // padded with spaces.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        i16(out, 3);
        for (Object[] f : new Object[][] {{"user", 8}, {"ETOH", 12}, {"", 64}, {"seg", 32}}) {
            str(out, (String) f[0], (Integer) f[1]);
        }
        i16(out, 1);
        str(out, "N", 1);
        i16(out, 1, 0, 0, 3);
        int[][] atoms = {{100, 70, 2}, {112, 77, 3}, {124, 70, 0}};
        for (int i = 0; i < 3; i++) {
            str(out, i < 2 ? "C" : "O", 4);
            // Each atom row carries its x and y from the atoms table. The last value is 1 only
            // when the third table entry is positive, and then an extra three-value group follows.
            i16(out, 0, 0, atoms[i][0], atoms[i][1], atoms[i][2] > 0 ? 1 : 0);
            if (atoms[i][2] > 0) {
                i16(out, atoms[i][2], 1, 0);
            }
        }
        i16(out, 0, 0, 0, 0);
        Files.write(dir.resolve("t.vmn"), out.toByteArray());
        assertEquals(0, molconvert("mol", path("t.vmn"), "-o", path("o.mol")));
        assertEquals(3, placedAtoms(read("o.mol")), read("o.mol"));
    }

    /**
     * Writes each value's low byte and then its second byte, so 300 becomes 0x2C, 0x01. Higher
     * bits are dropped.
     */
    private static void i16(ByteArrayOutputStream out, int... v) {
        for (int x : v) {
            out.write(x & 0xff);
            out.write(x >> 8 & 0xff);
        }
    }

    /**
     * Pads the field with spaces to len. If s is longer than len, the copy truncates it but
     * Arrays.fill throws IllegalArgumentException, because its start would pass its end.
     */
    private static void str(ByteArrayOutputStream out, String s, int len) {
        byte[] b = Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), len);
        Arrays.fill(b, s.length(), len, (byte) ' ');
        out.write(b, 0, len);
    }

    /** JTF rows holding molecules come out as molecules with their fields, not as reactions. */
    @Test
    void jtfRowsAreMolecules() throws Exception {
        // A tab-separated table whose header names a structure column and a NAME column, with one
        // row per molecule.
        Files.write(dir.resolve("t.jtf"), "CD_STRUCTURE\tNAME\nCCO\tethanol\nCCl\tchloromethane\n"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(0, molconvert("sdf", path("t.jtf"), "-o", path("o.sdf")));
        String sdf = read("o.sdf");
        // No $RXN header means the rows were written as molecules, and the NAME column must come
        // out as an SD field on each record.
        assertFalse(sdf.contains("$RXN"), sdf);
        assertTrue(sdf.contains("<NAME>\nethanol\n") && sdf.contains("<NAME>\nchloromethane\n"), sdf);
        assertEquals(0, molconvert("smiles", path("t.jtf"), "-o", path("o.smi")));
        assertEquals("CCO\nCCl\n", read("o.smi"));
    }

    /** With -g a molecule that cannot be written is skipped and the rest are converted. */
    @Test
    void ignoreErrorGoesOn() throws Exception {
        // The second input line is a reaction. With -g the run still exits with 0 and the output
        // starts as a reaction file.
        Files.write(dir.resolve("in.smi"), "CCO\nCC>>CO\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, molconvert("-g", "rxn", path("in.smi"), "-o", path("o.rxn")));
        assertTrue(read("o.rxn").startsWith("$RXN"), read("o.rxn"));
    }

    /** The extractor imports each name under its time limit; without a licence that import refuses. */
    @Test
    void extractorImportsUnderTimeLimit() {
        DocumentExtractor e = new DocumentExtractor(new StringReader(
                "Then ethanol was added to the toluene and the mixture was stirred overnight at room temperature."));
        // processPlainText is expected to throw a LicenseException, and the stack trace must pass
        // through a class whose name ends in ImportRawNameTask.
        LicenseException x = assertThrows(LicenseException.class, () -> e.processPlainText());
        assertTrue(Arrays.stream(x.getStackTrace()).anyMatch(f -> f.getClassName().endsWith(".ImportRawNameTask")),
                Arrays.toString(x.getStackTrace()));
    }
}
