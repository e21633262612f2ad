/*
 * Runs the converter's command line and the MolConverter class over SMILES, SD files, molfiles and
 * gzip, checking round trips, SD fields, cleaning, standard input, error reports and replacing an
 * existing output file. molconvert() turns the exception that ends mainWithoutExit into an exit
 * code. Outputs are written into the temporary folder and read back as text or through
 * MolImporter. Two tests replace System.in or System.err and restore them in finally blocks, so
 * later tests see the real streams.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MolConverterTest {

    @TempDir
    Path dir;

    /** Runs molconvert; returns its exit code. */
    private static int molconvert(String... args) {
        // mainWithoutExit always throws a RuntimeException carrying "molconvert exit:" and the
        // code, which is parsed from the message.
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> MolConverter.mainWithoutExit(args));
        assertTrue(e.getMessage().startsWith("molconvert exit:"), e.getMessage());
        return Integer.parseInt(e.getMessage().substring("molconvert exit:".length()));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    private String path(String name) {
        return dir.resolve(name).toString();
    }

    /**
     * SMILES to an SDfile (cleaned to 2D), the SDfile to molfiles, gzip and back to the same
     * SMILES.
     */
    @Test
    void smilesSdfMolRoundTrip() throws Exception {
        // Text after the SMILES on a line becomes the molecule name, as the SD header check then
        // shows.
        Files.write(dir.resolve("in.smi"),
            "CC(O)=O acetic acid\nNCCc1ccccc1\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, molconvert("sdf", path("in.smi"), "-o", path("out.sdf")));
        String sdf = read("out.sdf");
        // The second header line of the SD record must end with 2D, showing the SMILES was given a
        // 2D layout.
        assertTrue(sdf.startsWith("acetic acid\n") && sdf.split("\n")[1].endsWith("2D"), sdf);
        // With -m each record goes to its own file, numbered from the output name, which gives
        // m1.mol and m2.mol read below.
        assertEquals(0, molconvert("-m", "mol", path("out.sdf"), "-o", path("m.mol")));
        assertEquals(0, molconvert("gzip:sdf", path("m1.mol"), path("m2.mol"), "-o",
            path("back.sdf.gz")));
        MolImporter mi = new MolImporter(path("back.sdf.gz"));
        Molecule a = mi.read();
        Molecule b = mi.read();
        assertEquals("acetic acid", a.getName());
        assertEquals("C2H4O2", a.getFormula());
        assertEquals("C8H11N", b.getFormula());
        // read() returns null once the gzip SD file has no more records.
        assertEquals(null, mi.read());
        assertEquals(0, molconvert("gzip", path("m1.mol"), "-o", path("m1.mol.gz")));
        assertEquals("C2H4O2", new MolImporter(path("m1.mol.gz")).read().getFormula());
        assertEquals(0, molconvert("smiles", path("m1.mol"), path("m2.mol"), "-o", path("back.smi")));
        assertEquals("CC(O)=O\nNCCc1ccccc1\n", read("back.smi"));
    }

    /** SDfile data fields are kept and written to a SMILES table; -2 cleans; "-" is stdin. */
    @Test
    void sdfFieldsCleanAndStdin() throws Exception {
        // A two-atom V2000 record with two data fields, ID and NOTE.
        String sdf = "m1\n  test\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.8250    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\nM  END\n> <ID>\n17\n\n> <NOTE>\nhi\n\n$$$$\n";
        InputStream stdin = System.in;
        try {
            // Standard input is replaced before each run because "-" makes molconvert read from
            // it.
            System.setIn(new ByteArrayInputStream(sdf.getBytes(StandardCharsets.UTF_8)));
            assertEquals(0, molconvert("sdf", "-", "-o", path("f.sdf")));
            System.setIn(new ByteArrayInputStream("CCN\n".getBytes(StandardCharsets.UTF_8)));
            assertEquals(0, molconvert("-2", "mol", "-", "-o", path("c.mol")));
        } finally {
            System.setIn(stdin);
        }
        // The writer puts two spaces after '>' in each field header and keeps both fields in
        // order.
        assertTrue(read("f.sdf").endsWith("M  END\n>  <ID>\n17\n\n>  <NOTE>\nhi\n\n$$$$\n"),
            read("f.sdf"));
        // -T lists fields separated by ':', and they become tab-separated columns after the SMILES
        // under a header row.
        assertEquals(0, molconvert("-T", "ID:NOTE", "smiles", path("f.sdf"), "-o", path("t.smi")));
        assertEquals("#SMILES\tID\tNOTE\nCO\t17\thi\n", read("t.smi"));
        Molecule c = MolImporter.importMol(read("c.mol"));
        assertEquals(2, c.getDim());
        // Atoms 1 and 2 of CCN must not share a position, showing that -2 laid out the atoms.
        assertTrue(c.getAtom(1).getX() != c.getAtom(2).getX()
            || c.getAtom(1).getY() != c.getAtom(2).getY());
    }

    /** A bad input file: its error with the line number, exit code 1; a missing file too. */
    @Test
    void badInput() throws Exception {
        Files.write(dir.resolve("bad.mol"), "x\n\n\n  2  1\nbad\n".getBytes(StandardCharsets.UTF_8));
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(buf, true, "UTF-8"));
            assertEquals(1, molconvert("sdf", path("bad.mol"), "-o", path("o.sdf")));
            // This run has no -o; the file is missing, so it fails before any output.
            assertEquals(1, molconvert("sdf", path("missing.mol")));
        } finally {
            System.setErr(err);
        }
        String msg = buf.toString("UTF-8");
        assertTrue(msg.contains("bad.mol:5: error: invalid atom line: \"bad\""), msg);
        assertTrue(msg.contains("missing.mol: not found"), msg);
    }

    /** Converting to an existing, longer file replaces its content. */
    @Test
    void existingOutputFileIsReplaced() throws Exception {
        Files.write(dir.resolve("o.smi"), "CCCCCCCCCCCCCCCCCCCC\nCCCCCCCCCCCCCCCCCCCC\n".getBytes(StandardCharsets.UTF_8));
        // Converts from a stream into an existing file, named by path, that is longer than the new
        // output.
        MolConverter mc = new MolConverter(new ByteArrayInputStream("CCO\n".getBytes(StandardCharsets.UTF_8)),
            path("o.smi"), "smiles", false);
        // convert() is called until it returns false, and close() must follow before the file is
        // read.
        while (mc.convert()) {
        }
        mc.close();
        // Nothing of the old, longer content may remain after the new output.
        assertEquals("CCO\n", read("o.smi"));
    }
}
