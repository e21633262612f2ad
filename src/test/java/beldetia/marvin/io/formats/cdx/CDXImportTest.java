/*
 * Builds small CDX files byte by byte and feeds them, together with CDXML strings, to the
 * importers. It checks atoms, bonds, charges, coordinates, colors, graphics and S-groups. The
 * helpers u16, u32, prop and node append to the shared out buffer in little-endian order. So a
 * test that writes bytes must use a fresh instance, and must finish the whole tree, including the
 * zero terminators, before reading the buffer.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class CDXImportTest {
    /**
     * All helpers append to this buffer, so the bytes come out in the order of the calls.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private void u16(int v) {
        // Little-endian: u16(0x8004) writes 0x04, then 0x80.
        out.write(v & 0xff);
        out.write(v >> 8 & 0xff);
    }

    private void u32(int v) {
        // The low 16 bits are written first, then the high 16 bits, which gives a little-endian
        // 32-bit value.
        u16(v & 0xffff);
        u16(v >>> 16);
    }

    /**
     * Writes a property as its tag, then its length in bytes (two per word), then the 16-bit
     * words. prop(0x0402, 8) writes the six bytes 02 04 02 00 08 00.
     */
    private void prop(int tag, int... words16) {
        u16(tag);
        u16(words16.length * 2);
        for (int w : words16) {
            u16(w);
        }
    }

    private void node(int id, int x, int y, int element, int charge) {
        u16(0x8004);
        u32(id);
        u16(0x0200); // position: y, x
        u16(8);
        u32(y);
        u32(x);
        // Element 6 is not written, so a carbon node carries no element property.
        if (element != 6) {
            prop(0x0402, element);
        }
        if (charge != 0) {
            // The charge is a one-byte property, so it is written by hand rather than with prop,
            // which writes only 16-bit words.
            u16(0x0421);
            u16(1);
            out.write(charge);
        }
        // A zero tag ends the node's object.
        u16(0);
    }

    /** C=O with a charged N: a document, a page, a fragment with 3 nodes and 2 bonds. */
    private byte[] file() {
        // The 8-byte header, 4 more bytes and 16 zero bytes come to 28 bytes before the first
        // object. colorTableEntriesStartAtIndexTwo writes the same length with 20 zero bytes.
        out.write("VjCD0100".getBytes(StandardCharsets.US_ASCII), 0, 8);
        out.write(new byte[] {4, 3, 2, 1}, 0, 4);
        out.write(new byte[16], 0, 16);
        u16(0x8000);
        u32(1);
        u16(0x8001);
        u32(2);
        u16(0x8003);
        u32(3);
        // 100 << 16 puts 100 in the upper 16 bits, giving 6553600. Nodes 11 and 12 are 30 units
        // away from node 10, in x and in y respectively.
        node(10, 100 << 16, 100 << 16, 6, 0);
        node(11, 130 << 16, 100 << 16, 8, 0);
        node(12, 100 << 16, 130 << 16, 7, 1);
        u16(0x8005);
        u32(20);
        prop(0x0600, 0x0002);
        u16(0x0604);
        u16(4);
        // The two 4-byte properties that follow hold the node ids 10 and 11 that this bond joins.
        u32(10);
        u16(0x0605);
        u16(4);
        u32(11);
        u16(0);
        u16(0x8005);
        u32(21);
        u16(0x0604);
        u16(4);
        u32(10);
        u16(0x0605);
        u16(4);
        u32(12);
        u16(0);
        // Three zero tags close the objects opened at the start, innermost first.
        u16(0); // fragment
        u16(0); // page
        u16(0); // document
        return out.toByteArray();
    }

    @Test
    void cdxFileIsRecognizedAndRead() throws Exception {
        Molecule m = MolImporter.importMol(file()).getSimplifiedMolecule();
        assertEquals(3, m.getAtomCount());
        assertEquals(2, m.getBondCount());
        assertEquals(8, m.getAtom(1).getAtno());
        assertEquals(1, m.getAtom(2).getCharge());
        assertEquals(MolBond.DOUBLE, m.getBond(0).getType());
        // CDX y grows downwards: the N below the C in the file is lower in the molecule
        assertTrue(m.getAtom(2).getY() < m.getAtom(0).getY());
    }

    /** A color table holds the colors from index 2 on; 0 and 1 stay black and white. */
    @Test
    void colorTableEntriesStartAtIndexTwo() throws Exception {
        out.write("VjCD0100".getBytes(StandardCharsets.US_ASCII), 0, 8);
        out.write(new byte[20], 0, 20);
        u16(0x8000);
        u32(1);
        prop(0x0300, 1, 0xFFFF, 0, 0); // one color: red
        u16(0x8001);
        u32(2);
        u16(0x8006);
        u32(3);
        // This property holds 16 bytes, four 32-bit values, so it is written by hand.
        u16(0x0204);
        u16(16);
        u32(100 << 16);
        u32(100 << 16);
        u32(120 << 16);
        u32(140 << 16);
        prop(0x0700, 2, 0, 3, 0, 200, 0, 1, 3, 0, 200, 2, 'A' | 'B' << 8); // "AB": black, then red
        u16(0);
        u16(0);
        u16(0);
        MDocument doc = new MolImporter(new ByteArrayInputStream(out.toByteArray())).nextDoc();
        // The text box is taken as the last object in the document.
        String text = ((MTextBox) doc.getObject(doc.getObjectCount() - 1)).getAttribute("text");
        assertTrue(text.contains("fg=#000000}A"), text);
        assertTrue(text.contains("fg=#ff0000}B"), text);
    }

    @Test
    void truncatedFileIsAnError() {
        byte[] f = file();
        // Dropping the last 20 bytes removes the three closing zero tags and the end of the second
        // bond, so the parser runs out of data inside an object.
        byte[] cut = new byte[f.length - 20];
        System.arraycopy(f, 0, cut, 0, cut.length);
        assertThrows(MolFormatException.class, () -> new CDXImport().parse(cut));
    }

    @Test
    void cdxmlIsRecognizedAndRead() throws Exception {
        String cdxml = "<?xml version=\"1.0\"?>\n<CDXML BondLength=\"30\">"
                + "<colortable><color r=\"1\" g=\"1\" b=\"1\"/><color r=\"0\" g=\"0\" b=\"0\"/></colortable>"
                + "<fonttable><font id=\"3\" charset=\"iso-8859-1\" name=\"Arial\"/></fonttable>"
                + "<page id=\"1\"><fragment id=\"2\"><n id=\"3\" p=\"100 100\"/>"
                + "<n id=\"4\" p=\"130 100\" Element=\"8\"/><b id=\"5\" B=\"3\" E=\"4\" Order=\"2\"/>"
                + "</fragment></page></CDXML>\n";
        Molecule m = MolImporter.importMol(cdxml).getSimplifiedMolecule();
        assertEquals(2, m.getAtomCount());
        assertEquals(8, m.getAtom(1).getAtno());
        assertEquals(MolBond.DOUBLE, m.getBond(0).getType());
        // The nodes are 30 apart, equal to BondLength, and must end up 1.54 apart, so coordinates
        // are scaled by 1.54 / 30.
        assertEquals(1.54, m.getAtom(1).getX() - m.getAtom(0).getX(), 1e-6);
    }

    private static final String CDXML_LINE = "<?xml version=\"1.0\"?>\n<CDXML BondLength=\"30\">"
            + "<colortable><color r=\"1\" g=\"1\" b=\"1\"/><color r=\"0\" g=\"0\" b=\"0\"/></colortable>"
            + "<page id=\"1\"><fragment id=\"2\"><n id=\"3\" p=\"100 100\"/><n id=\"4\" p=\"130 100\"/>"
            + "<b id=\"5\" B=\"3\" E=\"4\"/></fragment>"
            + "<graphic id=\"6\" GraphicType=\"Line\" BoundingBox=\"100 150 160 150\"/></page></CDXML>\n";

    /** A plain line is added to the document once; a second read of the file ends the input. */
    @Test
    void cdxmlLineIsReadOnceAndInputEnds() throws Exception {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(CDXML_LINE.getBytes(StandardCharsets.UTF_8)));
        MDocument doc = mi.nextDoc();
        int lines = 0;
        for (int i = 0; i < doc.getObjectCount(); i++) {
            if (doc.getObject(i) instanceof MPolyline) {
                lines++;
            }
        }
        assertEquals(1, lines);
        mi.close();
        mi = new MolImporter(new ByteArrayInputStream(CDXML_LINE.getBytes(StandardCharsets.UTF_8)));
        // A fresh importer on the same bytes reads the molecule with its two atoms. The next read
        // returns null, so the file yields one molecule only.
        assertEquals(2, mi.read().getAtomCount());
        assertNull(mi.read());
        mi.close();
    }

    private static Molecule readCdxml(String page) throws Exception {
        // Wraps the page content in a CDXML document with a one-color table and returns the first
        // molecule the importer reads.
        String cdxml = "<?xml version=\"1.0\"?>\n<CDXML BondLength=\"30\"><colortable><color r=\"1\" g=\"1\" b=\"1\"/>"
                + "</colortable><page id=\"1\">" + page + "</page></CDXML>\n";
        MolImporter mi = new MolImporter(new ByteArrayInputStream(cdxml.getBytes(StandardCharsets.UTF_8)));
        Molecule m = mi.read();
        mi.close();
        return m;
    }

    /** A multiple group whose bracketed ids include bonds repeats its atoms only. */
    @Test
    void multipleGroupWithBondIds() throws Exception {
        Molecule m = readCdxml("<fragment id=\"2\"><n id=\"3\" p=\"100 100\"/><n id=\"4\" p=\"130 100\"/>"
                + "<n id=\"5\" p=\"160 100\"/><b id=\"6\" B=\"3\" E=\"4\"/><b id=\"7\" B=\"4\" E=\"5\"/></fragment>"
                + "<bracketedgroup id=\"8\" BracketUsage=\"MultipleGroup\" BracketedObjectIDs=\"4 6 7\" RepeatCount=\"2\"/>");
        assertEquals(1, m.getSgroupCount());
        // Only one atom, id 4, is expected in the group.
        assertEquals(1, m.getSgroup(0).getAtomCount());
    }

    /** A 90 degree arc: the tail is the head turned about the centre, on the arc drawn. */
    @Test
    void arcTailIsTheHeadTurnedAboutTheCentre() throws Exception {
        Molecule m = readCdxml("<fragment id=\"2\"><n id=\"3\" p=\"100 100\"/><n id=\"4\" p=\"100 130\"/>"
                + "<b id=\"5\" B=\"3\" E=\"4\"/></fragment>"
                + "<graphic id=\"6\" GraphicType=\"Arc\" BoundingBox=\"100 100 100 130\" ArrowType=\"FullHead\"/>");
        MDocument doc = m.getDocument();
        MEFlow f = null;
        for (int i = 0; i < doc.getObjectCount(); i++) {
            if (doc.getObject(i) instanceof MEFlow) {
                f = (MEFlow) doc.getObject(i);
            }
        }
        DPoint3 c = m.getAtom(1).getLocation();
        double r = m.getAtom(0).getLocation().distance2D(c);
        // The tail is r from the centre and r·√2 from atom 0, so it lies on the circle a quarter
        // turn away from atom 0.
        assertEquals(r * Math.sqrt(2), f.getPoint(0).getLocation().distance2D(m.getAtom(0).getLocation()), 1e-6);
        assertEquals(r, f.getPoint(0).getLocation().distance2D(c), 1e-6);
        // The midpoint of the flow is on the same circle of radius r, so the arc drawn has its
        // centre at atom 1.
        assertEquals(r, f.getMidPointLocation(0, null).distance2D(c), 1e-6);
    }
}
