/*
 * Checks that readDoc on an mrv stream returns each MDocument in turn, with both its molecule and
 * its text box, and returns null once the stream is used up.
 */
package beldetia.marvin.io;

import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.graphics.MTextBox;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class MRecordImporterDocumentTest {

    /**
     * Builds one MDocument with a C-O molecule and a text box holding the given text. The four
     * corner points make a box 3 wide and 1 high.
     */
    private static String doc(String text) {
        return "<MDocument><MChemicalStruct><molecule molID=\"m1\"><atomArray>"
                + "<atom id=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\"/>"
                + "<atom id=\"a2\" elementType=\"O\" x2=\"1.5\" y2=\"0\"/></atomArray>"
                + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule>"
                + "</MChemicalStruct><MTextBox><text>" + text + "</text>"
                + "<MPoint x=\"0\" y=\"2\"/><MPoint x=\"3\" y=\"2\"/><MPoint x=\"3\" y=\"1\"/>"
                + "<MPoint x=\"0\" y=\"1\"/></MTextBox></MDocument>";
    }

    @Test
    void mrvGraphicsAreReadByReadDoc() throws Exception {
        // Two documents under one cml root, so the stream holds two records.
        byte[] b = ("<cml>" + doc("first") + doc("second") + "</cml>\n").getBytes(StandardCharsets.UTF_8);
        MolImporter mi = new MolImporter(new ByteArrayInputStream(b), "mrv");
        for (String text : new String[] {"first", "second"}) {
            MDocument d = mi.readDoc(null, null);
            assertEquals(2, d.getPrimaryMolecule().getAtomCount());
            MTextBox t = null;
            // Keeps the last text box found; each document here has exactly one.
            for (int i = 0; i < d.getObjectCount(); i++) {
                if (d.getObject(i) instanceof MTextBox) {
                    t = (MTextBox) d.getObject(i);
                }
            }
            assertEquals(text, t.getText());
        }
        // After the second record, readDoc returns null instead of throwing.
        assertNull(mi.readDoc(null, null));
        mi.close();
    }
}
