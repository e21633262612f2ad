/*
 * Checks MDocStorage, which reads records from a MolImporter on demand and can work without any
 * source. The sdf helper writes a test file in which each record's VAL field equals its index, so
 * every read can be traced to its source record. The tests cover index offsets and record
 * counting, least-recently-used eviction with fixed records, documents built from a field, and a
 * source that is replaced while a record is being read.
 */
package beldetia.marvin.view;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MDocStorageTest {

    @TempDir
    Path dir;

    /** Makes an SDF file of n records: methane chains of length i+1, name "mol i", field VAL = i and SMI = a SMILES. */
    public static File sdf(Path dir, int n) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; ++i) {
            // Atom count cycles 1, 2, 3, 4 (i % 4 + 1), and the bond count is one less.
            int na = i % 4 + 1;
            sb.append("mol ").append(i).append("\n  test\n\n");
            sb.append(String.format("%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", na, na - 1));
            for (int a = 0; a < na; ++a) {
                // x steps by 1.3 and y alternates between 0 and 0.75, so each chain zigzags.
                sb.append(String.format("%10.4f%10.4f%10.4f C   0  0  0  0  0  0  0  0  0  0  0  0\n", a * 1.3, (a % 2) * 0.75, 0.0));
            }
            for (int b = 1; b < na; ++b) {
                sb.append(String.format("%3d%3d  1  0  0  0  0\n", b, b + 1));
            }
            // Every record has the same SMI value, phenol, which has 7 heavy atoms.
            sb.append("M  END\n> <VAL>\n").append(i).append("\n\n> <SMI>\nc1ccccc1O\n\n$$$$\n");
        }
        // Always named t.sdf, so a second call in the same directory overwrites the file.
        File f = dir.resolve("t.sdf").toFile();
        Files.writeString(f.toPath(), sb.toString());
        return f;
    }

    @Test
    void readsRecordsOnDemandAndCountsTheSource() throws Exception {
        MDocStorage st = new MDocStorage();
        int[] sizes = new int[2];
        st.addListener(new MDocStorage.Listener() {
            public void sizeChanged(MDocStorage s, int o, int n) { sizes[0] = n; }
            public void sizeFinalized(MDocStorage s, int n) { sizes[1] = n; }
        });
        // Offset 2: storage index i reads source record i + 2, so index 3 gives VAL "5". With 0 as
        // the last argument the size is not known until countRecords.
        st.setDocSource(new MolImporter(sdf(dir, 12).getPath()), 2, 0);
        MDocument d = st.getMainDoc(3); // source record 5
        assertEquals("5", d.getPrimaryMolecule().getProperty("VAL"));
        assertEquals(3, st.getMainDoc(0).getPrimaryMolecule().getAtomCount()); // record 2 has 2%4+1 atoms
        // 12 records minus the 2 skipped give 10; counting fixes the size and tells the listener.
        assertEquals(10, st.countRecords(null, 3, null, Integer.MAX_VALUE));
        assertTrue(st.isSizeFinal());
        assertEquals(10, sizes[1]);
        // after counting, reading goes back to any record
        assertEquals("11", st.getMainDoc(9).getPrimaryMolecule().getProperty("VAL"));
        // Index 10 would be source record 12, which does not exist.
        assertThrows(MDocStorage.RecordUnavailableException.class, () -> st.getMainDoc(10));
    }

    @Test
    void dropsLeastRecentlyUsedButKeepsFixedRecords() throws Exception {
        MDocStorage st = new MDocStorage();
        st.setDocSource(new MolImporter(sdf(dir, 8).getPath()), 0, 8);
        // Only 2 records are kept in the cache besides fixed ones; record 0 is pinned just after
        // it is read.
        st.setCacheCapacity(2);
        MDocument d0 = st.getMainDoc(0);
        st.setFixed(0);
        st.getMainDoc(1);
        st.getMainDoc(2);
        st.getMainDoc(3);
        // Reading 1, 2 and 3 evicts 1, the least recently used, while the pinned record 0 and the
        // latest record 3 stay cached.
        assertSame(d0, st.getCachedMainDoc(0));
        assertNull(st.getCachedMainDoc(1));
        assertNotNull(st.getCachedMainDoc(3));
        // An evicted record is read again from the source on request.
        assertEquals("1", st.getMainDoc(1).getPrimaryMolecule().getProperty("VAL"));
    }

    @Test
    void fieldDocumentsAndStorageWithoutSource() throws Exception {
        MDocStorage st = new MDocStorage();
        st.setDocSource(new MolImporter(sdf(dir, 2).getPath()), 0, 2);
        // The SMI field of record 1 is parsed into its own document, phenol with 7 atoms; a
        // missing field gives null.
        assertEquals(7, st.getDoc(1, "SMI", null).getPrimaryMolecule().getAtomCount());
        assertNull(st.getDoc(1, "NOFIELD", null));

        MDocStorage mem = new MDocStorage();
        MDocument doc = st.getMainDoc(0);
        // A storage with no source grows to index + 1, so setting index 4 makes the size 5; unset
        // indexes give null and indexes past the end throw.
        mem.setMainDoc(4, doc);
        assertEquals(5, mem.getSize());
        assertNull(mem.getMainDoc(2));
        assertSame(doc, mem.getMainDoc(4));
        assertThrows(MDocStorage.RecordUnavailableException.class, () -> mem.getMainDoc(5));
    }

    /** A source replaced while a record is read: the record comes from the new source. */
    @Test
    void recordReadWhileTheSourceIsReplacedComesFromTheNewSource() throws Exception {
        MDocStorage st = new MDocStorage();
        // Uses a subdirectory because sdf always writes t.sdf, and the second source must not
        // overwrite the first.
        MolImporter next = new MolImporter(sdf(Files.createDirectory(dir.resolve("b")), 3).getPath());
        // The first nextDoc call swaps in the second source with offset 1. Index 0 must then come
        // from the second source's record 1, with VAL "1"; the first source would have given "0".
        // The cached copy must show the same.
        st.setDocSource(new MolImporter(sdf(dir, 3).getPath()) {
            @Override
            public MDocument nextDoc() throws IOException {
                st.setDocSource(next, 1, 2);
                return super.nextDoc();
            }
        }, 0, 3);
        assertEquals("1", st.getMainDoc(0).getPrimaryMolecule().getProperty("VAL"));
        assertEquals("1", st.getCachedMainDoc(0).getPrimaryMolecule().getProperty("VAL"));
    }
}
