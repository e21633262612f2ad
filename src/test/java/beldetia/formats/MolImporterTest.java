/*
 * Tests MolImporter on three kinds of input: a three-record SDfile written to a temporary
 * directory, single structures given as strings, and a byte stream of Java-serialized molecules.
 * The file test first reads every record to the end. Because the importer is rewindable, it then
 * seeks back by record index and skips forward, so the order of the seek, skip and read calls
 * there decides which record each assertion sees.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MolImporterTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so the SDfile
     * written below never outlives its test.
     */
    @TempDir
    Path dir;

    /**
     * Builds a two-atom molfile whose header name is the given name, with a carbon bonded to the
     * element symbol x (counts line "2 1": two atoms, one bond); with x = "N" the formula checked
     * later is CH5N, implicit hydrogens included.
     */
    static String mol(String name, String x) {
        return name + "\n  test\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.8250    0.0000    0.0000 " + x + "   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\nM  END\n";
    }

    /** A multi-record SDfile: reading, record counts, seeking back and skipping. */
    @Test
    void multiRecordSeekAndSkip() throws Exception {
        Path f = dir.resolve("three.sdf");
        // Each record carries an ID data field equal to its 1-based position, so the read loop can
        // check the name mN and the ID n together.
        Files.write(f, (mol("m1", "O") + "> <ID>\n1\n\n$$$$\n" + mol("m2", "N")
            + "> <ID>\n2\n\n$$$$\n" + mol("m3", "S") + "> <ID>\n3\n\n$$$$\n")
            .getBytes(StandardCharsets.UTF_8));
        MolImporter mi = new MolImporter(f.toString());
        assertEquals("sdf", mi.getFormat());
        assertTrue(mi.isRewindable());
        Molecule m;
        int n = 0;
        while ((m = mi.read()) != null) {
            n++;
            assertEquals("m" + n, m.getName());
            assertEquals(String.valueOf(n), m.getProperty("ID"));
        }
        assertEquals(3, n);
        assertTrue(mi.isEndReached());
        assertEquals(3, mi.estimateNumRecords());

        // Record indices are 0-based, so index 1 is the second record, m2.
        mi.seekRecord(1, null);
        assertEquals("m2", mi.read().getName());
        // Seeking to 0 and skipping twice leaves the importer in front of m3, so nextDoc wraps m3
        // and the next skip returns false at the end of the file.
        mi.seekRecord(0, null);
        assertTrue(mi.skipRecord());
        assertTrue(mi.skipRecord());
        MDocument doc = mi.nextDoc();
        assertEquals("m3", ((Molecule) doc.getMainMoleculeGraph()).getName());
        assertFalse(mi.skipRecord());
        // Only three records exist, so seeking to index 7 raises EOFException.
        assertThrows(EOFException.class, () -> mi.seekRecord(7, null));
        mi.close();
    }

    /** Strings: format given or recognized, and the error of unreadable text. */
    @Test
    void importMolFromStrings() throws Exception {
        assertEquals("CH5N", MolImporter.importMol(mol("a", "N")).getFormula());
        // No format is given: a single SMILES followed by a space and text is recognized as
        // smiles, and the text after the space becomes the molecule name.
        Molecule s = MolImporter.importMol("c1ccccc1O phenol");
        assertEquals("phenol", s.getName());
        assertEquals("smiles", s.getInputFormat());
        // A format name overrides recognition, so the same kind of text is read as a SMARTS query.
        assertEquals("smarts", MolImporter.importMol("CCO", "smarts").getInputFormat());
        // The cast selects the String overload; a null string yields a null molecule instead of an
        // exception.
        assertNull(MolImporter.importMol((String) null));
        MolFormatException e = assertThrows(MolFormatException.class,
            () -> MolImporter.importMol("C1CC("));
        assertTrue(e.getMessage().contains("Invalid SMILES"), e.getMessage());
    }

    /** A stream of serialized molecules is recognized and read back. */
    @Test
    void serializedMolecules() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            oos.writeObject(MolImporter.importMol("CCO"));
        }
        // The importer gets no format name and must recognize the serialization stream from its
        // bytes; the molecule read back has the formula C2H6O of the CCO written above.
        MolImporter mi = new MolImporter(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("C2H6O", mi.read().getFormula());
        mi.close();
    }
}
