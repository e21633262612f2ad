/*
 * Drives the image and vector exporters end to end: each test builds a small molecule, opens an
 * exporter with a format string of comma-separated options, converts the molecule and decodes the
 * returned bytes. Raster output is read back with ImageIO and checked by counting pixels in rough
 * colour classes, so the assertions hold for any layout that puts the atoms and labels in the
 * expected colours. The other formats are checked by their leading bytes or text markers. Each
 * test calls open before convert and doExportImage, as export does.
 */
package beldetia.marvin.io.formats.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.vectgraphics.PdfExport;
import beldetia.marvin.io.formats.vectgraphics.SvgExport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImageExportTest {

    /**
     * Two carbons and an oxygen joined by a single and then a double bond in a bent planar chain,
     * which gives the raster tests both black and red atoms to find.
     */
    static Molecule molecule() {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.33, 0.77, 0);
        MolAtom o = new MolAtom(8, 2.66, 0, 0);
        m.add(c1);
        m.add(c2);
        m.add(o);
        m.add(new MolBond(c1, c2, 1));
        m.add(new MolBond(c2, o, 2));
        m.setDim(2);
        return m;
    }

    /**
     * open must run first, because the options it parses, such as size, colours and scale, govern
     * the conversion and drawing that follow.
     */
    static byte[] export(ImageExport e, String fmt) throws MolExportException {
        e.open(fmt, null);
        return e.doExportImage(e.convert(molecule()), null);
    }

    @Test
    void pngHasTheAskedSizeAndShowsTheMolecule() throws Exception {
        byte[] b = export(new PngExport(), "png:w200,h150");
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(b));
        assertEquals(200, img.getWidth());
        assertEquals(150, img.getHeight());
        int red = 0, dark = 0;
        for (int x = 0; x < 200; ++x) {
            for (int y = 0; y < 150; ++y) {
                int rgb = img.getRGB(x, y);
                // Splits the packed ARGB int into channels and ignores alpha. For example,
                // 0xffff0000 gives r=255, g=0, b=0 and counts as red. The loose thresholds
                // tolerate antialiased edges.
                int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, bl = rgb & 0xff;
                red += (r > 150 && g < 100 && bl < 100) ? 1 : 0;
                dark += (r < 60 && g < 60 && bl < 60) ? 1 : 0;
            }
        }
        assertTrue(red > 10, "oxygen drawn red");
        assertTrue(dark > 50, "carbon skeleton drawn black");
        // The corner is far from the drawing, so it must stay opaque white; 0xffffffff is -1 as a
        // signed int, which is what getRGB returns.
        assertEquals(0xffffffff, img.getRGB(0, 0));
    }

    /** A text box below the molecule is drawn inside the image in the foreground, not in the last atom's red. */
    @Test
    void textBoxOfTheDocumentIsInsideTheImageInItsColor() throws Exception {
        Molecule m = molecule();
        beldetia.struc.MDocument doc = new beldetia.struc.MDocument(m);
        beldetia.struc.graphics.MTextBox box = new beldetia.struc.graphics.MTextBox();
        box.setText("propenol");
        box.setCorners(new beldetia.struc.MPoint(-0.5, -3), new beldetia.struc.MPoint(4, -4));
        doc.addObject(box);
        PngExport e = new PngExport();
        e.open("png:w200,h200", null);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(e.doExportImage(e.convert(m), null)));
        int red = 0, dark = 0;
        for (int x = 0; x < 200; ++x) {
            // Only rows 120 to 199 are scanned, since the box lies below the molecule in y and is
            // expected in the lower band.
            for (int y = 120; y < 200; ++y) {
                int rgb = img.getRGB(x, y);
                int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, bl = rgb & 0xff;
                red += (r > 150 && g < 100 && bl < 100) ? 1 : 0;
                dark += (r < 60 && g < 60 && bl < 60) ? 1 : 0;
            }
        }
        assertTrue(dark > 30, "text drawn in the lower part");
        // No red at all in the lower band means the text does not take the oxygen's colour.
        assertEquals(0, red);
    }

    /** A lone atom is drawn around the image centre. */
    @Test
    void singleAtomIsCentred() throws Exception {
        Molecule m = new Molecule();
        MolAtom na = new MolAtom(11, 3, 4, 0);
        na.setCharge(1);
        m.add(na);
        m.setDim(2);
        PngExport e = new PngExport();
        e.open("png:w200,h200", null);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(e.doExportImage(e.convert(m), null)));
        long sx = 0, sy = 0, n = 0;
        for (int x = 0; x < 200; ++x) {
            for (int y = 0; y < 200; ++y) {
                // The alpha byte is masked off, so any pixel that is not pure white counts as
                // drawn.
                if ((img.getRGB(x, y) & 0xffffff) != 0xffffff) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        }
        assertTrue(n > 50);
        // The centroid of the drawn pixels must fall within 12 px of (100, 100) although the atom
        // sits at (3, 4), so the drawing is translated to the centre.
        assertEquals(100, sx / n, 12);
        assertEquals(100, sy / n, 12);
    }

    @Test
    void backgroundAndTransparencyOptions() throws Exception {
        // Only a width is given and the height comes out as 80 too; "#00ff00" sets an opaque green
        // background.
        BufferedImage bg = ImageIO.read(new ByteArrayInputStream(export(new PngExport(), "png:w80,#00ff00")));
        assertEquals(80, bg.getHeight());
        assertEquals(0xff00ff00, bg.getRGB(0, 0));
        BufferedImage tr = ImageIO.read(new ByteArrayInputStream(export(new PngExport(), "png:w80,transbg")));
        // With "transbg" the corner's alpha byte is 0; the unsigned shift keeps the sign bit from
        // being extended.
        assertEquals(0, tr.getRGB(0, 0) >>> 24);
    }

    @Test
    void imageSizeFollowsSizeOrScaleOption() throws Exception {
        beldetia.marvin.util.MolImageSize fit = new PngExport().getImageSize(molecule(), "png:w100,h80");
        assertEquals(100, fit.width);
        assertEquals(80, fit.height);
        // with only a scale the image takes the size of the drawing: larger scale, larger image
        beldetia.marvin.util.MolImageSize s1 = new PngExport().getImageSize(molecule(), "png:scale20");
        beldetia.marvin.util.MolImageSize s2 = new PngExport().getImageSize(molecule(), "png:scale40");
        assertEquals(20.0, s1.scale, 1e-9);
        // Doubling the scale roughly doubles the width; the 1.8 to 2.2 band allows for margins
        // that do not scale.
        assertTrue(s2.width > 1.8 * s1.width && s2.width < 2.2 * s1.width);
    }

    @Test
    void otherRasterFormatsWriteTheirHeaders() throws Exception {
        byte[] jpeg = export(new JpegExport(), "jpeg:w60,Q80");
        // A JPEG stream starts with the FF D8 marker; "Q80" is passed as a quality option.
        assertEquals(0xff, jpeg[0] & 0xff);
        assertEquals(0xd8, jpeg[1] & 0xff);
        byte[] bmp = export(new MsbmpExport(), "msbmp:w60");
        assertEquals("BM", new String(bmp, 0, 2, StandardCharsets.US_ASCII));
        byte[] ppm = export(new PpmExport(), "ppm:w60,h40");
        // The binary PPM header "P6\n60 40\n255\n" is 13 bytes, followed by 3 bytes per pixel: 13
        // + 60*40*3 = 7213.
        assertTrue(new String(ppm, 0, 13, StandardCharsets.US_ASCII).startsWith("P6\n60 40\n255\n"));
        assertEquals(13 + 60 * 40 * 3, ppm.length);
    }

    @Test
    void svgHoldsTheDrawingAsMarkup() throws Exception {
        SvgExport e = new SvgExport();
        String svg = new String(export(e, "svg:w120,h90"), StandardCharsets.UTF_8);
        assertTrue(svg.contains("<svg"));
        assertTrue(svg.contains("width=\"120\""));
        assertTrue(svg.contains(">O<"), "oxygen label written as text");
        // With compression switched on, the output starts with the gzip magic bytes 1f 8b.
        e.compressionEnabled = true;
        byte[] z = export(e, "svg:w120");
        assertEquals(0x1f, z[0] & 0xff);
        assertEquals(0x8b, z[1] & 0xff);
    }

    @Test
    void pdfPagesHoldTheDrawings() throws Exception {
        String one = new String(export(new PdfExport(), "pdf:w100"), StandardCharsets.ISO_8859_1);
        assertTrue(one.startsWith("%PDF-1.4"));
        assertTrue(one.contains("/Count 1") && one.contains("/Width 100") && one.endsWith("%%EOF\n"));

        PdfExport print = new PdfExport();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.awt.Dimension paper = new java.awt.Dimension(200, 300);
        // The print protocol runs through callback: createPdfDocument returns the Graphics2D to
        // draw on, each page is bracketed by openPage and closePage, and endExport finishes the
        // file.
        java.awt.Graphics2D g = (java.awt.Graphics2D) print.callback("createPdfDocument",
                new Object[] {out, paper, Boolean.TRUE});
        for (int p = 1; p <= 2; ++p) {
            assertEquals(null, print.callback("openPage", new Object[] {g, paper, "" + p}));
            g.drawLine(0, 0, 100, 100);
            assertEquals(null, print.callback("closePage", g));
        }
        print.callback("endExport", g);
        String pdf = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.contains("/Count 2") && pdf.contains("/MediaBox [0 0 200 300]"));
        // the cross-reference table points at the objects
        int xref = Integer.parseInt(pdf.substring(pdf.lastIndexOf("startxref") + 10, pdf.lastIndexOf("\n%%EOF")));
        assertTrue(pdf.startsWith("xref", xref));
        String[] table = pdf.substring(xref).split("\n");
        int obj3 = Integer.parseInt(table[2 + 3].substring(0, 10));
        assertTrue(pdf.startsWith("3 0 obj", obj3));
    }

    @Test
    void badOptionIsRejected() {
        // Both a two-digit colour and a negative bond width are refused at open, before any
        // drawing.
        assertThrows(MolExportException.class, () -> new PngExport().open("png:w200,#12", null));
        assertThrows(MolExportException.class, () -> new PngExport().open("png:bondw-1", null));
    }

    /** With set colors, atoms of set 1 keep the atom set color when bond set 1 has another. */
    @Test
    void atomAndBondSetColorsStaySeparate() throws Exception {
        ImageExport e = new PngExport();
        e.open("png:w200,h150,setcolors:a1:#00ff00:b1:#0000ff", null);
        Molecule m = molecule();
        // Atom 2 is the oxygen and bond 1 is the C=O bond; both go into set 1, so green oxygen
        // pixels show that the atom colour was not overridden by the bond's blue.
        m.getAtom(2).setSetSeq(1);
        m.getBond(1).setSetSeq(1);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(e.doExportImage(e.convert(m), null)));
        int green = 0;
        for (int x = 0; x < 200; ++x) {
            for (int y = 0; y < 150; ++y) {
                int rgb = img.getRGB(x, y);
                green += ((rgb >> 8 & 0xff) > 150 && (rgb >> 16 & 0xff) < 100 && (rgb & 0xff) < 100) ? 1 : 0;
            }
        }
        assertTrue(green > 10, "oxygen drawn in the atom set color");
    }
}
