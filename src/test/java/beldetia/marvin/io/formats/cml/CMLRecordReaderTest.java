package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordReader;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;

import static org.junit.jupiter.api.Assertions.*;

class CMLRecordReaderTest {
    @Test
    void seekTakesRecordCountThenLineCount() throws Exception {
        MrvExport e = new MrvExport();
        String mrv = e.open("mrv") + (String) e.convert(MolImporter.importMol("CCO"))
                + (String) e.convert(MolImporter.importMol("CN")) + e.close();
        MRecordReader r = new CMLRecordReader(
                new MolInputStream(new ByteArrayInputStream(mrv.getBytes()), "mrv"), null);
        r.nextRecord();
        MRecord b = r.nextRecord();
        assertTrue(b.getStartLineCount() > 1);
        r.seek(b.getStartPosition(), 1, b.getStartLineCount());
        assertEquals(b.getStartLineCount(), r.getLineCount());
        assertEquals(1, ((CMLRecordReader) r).getRecordCount());
    }
}
