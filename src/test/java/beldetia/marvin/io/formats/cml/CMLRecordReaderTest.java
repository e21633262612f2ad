/*
 * Tests CMLRecordReader and MolImporter on MRV and CML text built in the tests. It checks record
 * seeking with line and record counts, top-level property lists as separate records, non-Latin-1
 * text, header properties exposed as global properties, and arrays without a dataType. Each reader
 * gets its input from a MolInputStream over a byte array with an explicit format name.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordReader;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class CMLRecordReaderTest {
    @Test
    void seekTakesRecordCountThenLineCount() throws Exception {
        MrvExport e = new MrvExport();
        // Writes two molecules into one MRV document between the exporter's open and close text,
        // so the reader sees two records.
        String mrv = e.open("mrv") + (String) e.convert(MolImporter.importMol("CCO"))
                + (String) e.convert(MolImporter.importMol("CN")) + e.close();
        MRecordReader r = new CMLRecordReader(
                new MolInputStream(new ByteArrayInputStream(mrv.getBytes()), "mrv"), null);
        r.nextRecord();
        MRecord b = r.nextRecord();
        // The second record must start after the first line, so the seek below moves to a line
        // other than the start.
        assertTrue(b.getStartLineCount() > 1);
        // The arguments are the byte position, then the record count (1 record before the target),
        // then the line count at that position.
        r.seek(b.getStartPosition(), 1, b.getStartLineCount());
        assertEquals(b.getStartLineCount(), r.getLineCount());
        // After the seek the reader counts one record read, the value passed to seek.
        assertEquals(1, ((CMLRecordReader) r).getRecordCount());
    }

    /** A top-level property list is one record with its properties; the molecule follows. */
    @Test
    void topLevelPropertyListIsReadAsOneRecord() throws Exception {
        String cml = "<cml><propertyList><property dictRef=\"ID\"><scalar>17</scalar></property>"
                + "</propertyList>\n<molecule id=\"m1\"><atomArray><atom id=\"a1\" elementType=\"C\"/>"
                + "</atomArray></molecule>\n</cml>\n";
        CMLRecordReader r = new CMLRecordReader(
                new MolInputStream(new ByteArrayInputStream(cml.getBytes()), "cml"), null);
        MRecord p = r.nextRecord();
        // The first record is flagged as a property record, not a molecule.
        assertTrue(r.isPropertyRecord());
        assertEquals("17", String.valueOf(p.getPropertyContainer().getObject("ID")));
        assertTrue(r.nextRecord().getString().contains("<molecule"));
        // After the property record and the molecule, the reader returns null.
        assertNull(r.nextRecord());
    }

    /** Element text with letters beyond Latin-1 is read as one value. */
    @Test
    void greekTextIsRead() throws Exception {
        String cml = "<cml><propertyList><property dictRef=\"NAME\"><scalar>\u03b1-pinene</scalar></property>"
                + "</propertyList>\n</cml>\n";
        // The text is encoded as UTF-8 explicitly, so the reader must decode the two-byte α as one
        // character.
        CMLRecordReader r = new CMLRecordReader(new MolInputStream(
                new ByteArrayInputStream(cml.getBytes(StandardCharsets.UTF_8)), "cml"), null);
        assertEquals("\u03b1-pinene", String.valueOf(r.nextRecord().getPropertyContainer().getObject("NAME")));
    }

    /** The properties of an MRV header are the importer's global properties. */
    @Test
    void headerPropertiesAreTheImportersGlobalProperties() throws Exception {
        String mrv = "<?xml version=\"1.0\"?>\n<cml>\n<MHead><propertyList><property dictRef=\"AUTHOR\">"
                + "<scalar>Ann</scalar></property></propertyList></MHead>\n<MDocument><MChemicalStruct>"
                + "<molecule molID=\"m1\"><atomArray><atom id=\"a1\" elementType=\"C\"/></atomArray>"
                + "</molecule></MChemicalStruct></MDocument>\n</cml>\n";
        MolImporter mi = new MolImporter(new ByteArrayInputStream(mrv.getBytes()));
        // The header properties are only checked after the first read, which has gone past the
        // MHead.
        assertEquals(1, mi.read().getAtomCount());
        assertEquals("Ann", String.valueOf(mi.getGlobalProperties().getObject("AUTHOR")));
    }

    /** An array without a dataType is kept as its text, in a molecule and in the MRV header. */
    @Test
    void arrayWithoutDataTypeIsReadAsText() throws Exception {
        String mrv = "<cml>\n<MHead><propertyList><property dictRef=\"H\"><array>4 5</array></property>"
                + "</propertyList></MHead>\n<MDocument><MChemicalStruct><molecule molID=\"m1\">\n"
                + "<propertyList><property dictRef=\"XS\"><array size=\"3\">1 2 3</array></property>"
                + "</propertyList>\n<atomArray><atom id=\"a1\" elementType=\"C\"/></atomArray>\n"
                + "</molecule></MChemicalStruct></MDocument>\n</cml>\n";
        CMLRecordReader r = new CMLRecordReader(
                new MolInputStream(new ByteArrayInputStream(mrv.getBytes()), "mrv"), null);
        // The header properties can be read before any nextRecord call. The array text "4 5" is
        // kept as it is.
        assertEquals("4 5", String.valueOf(r.getMarvinProperties().getObject("H")));
        // The array's size attribute does not change the value, which is still the plain text "1 2
        // 3".
        assertEquals("1 2 3", String.valueOf(r.nextRecord().getPropertyContainer().getObject("XS")));
    }
}
