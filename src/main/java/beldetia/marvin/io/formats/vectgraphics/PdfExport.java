package beldetia.marvin.io.formats.vectgraphics;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.image.ImageExport;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes PDF documents whose pages hold the drawings as images.
 * <p>
 * As an export module ("pdf") it draws a molecule like the raster image
 * export and writes it as a one-page PDF. As a print target it is driven by
 * {@link #callback}: "createPdfDocument" gives a graphics to draw the pages
 * onto, each page between "openPage" and "closePage", and "endExport" writes
 * the document. Pages are drawn at {@link #RESOLUTION} times the page size in
 * points.
 */
public class PdfExport extends ImageExport implements CallbackIface {

    /** Pixels per point of the page images. */
    public static final int RESOLUTION = 2;

    private OutputStream out;
    private BufferedImage page;
    private Graphics2D pageGraphics;
    private Dimension pageSize;
    private final List<byte[]> pageData = new ArrayList<byte[]>();
    private final List<int[]> pageDims = new ArrayList<int[]>();

    /**
     * Print target protocol.
     * <ul>
     * <li>"createPdfDocument", {OutputStream, Dimension page size in points,
     * Boolean more pages}: returns the Graphics2D of the pages</li>
     * <li>"openPage", {Graphics2D, Dimension, String label}: clears the page</li>
     * <li>"closePage", Graphics2D: keeps the page drawn</li>
     * <li>"endExport", Graphics2D: writes the document and closes the stream</li>
     * </ul>
     * "openPage", "closePage" and "endExport" return null on success and the
     * IOException otherwise.
     */
    public Object callback(String cmd, Object arg) {
        try {
            if ("createPdfDocument".equals(cmd)) {
                Object[] a = (Object[]) arg;
                out = (OutputStream) a[0];
                pageSize = new Dimension((Dimension) a[1]);
                pageData.clear();
                pageDims.clear();
                // BufferedImage needs positive sizes, so a zero page still gets a 1x1 image.
                // Example: a 595x842 point page gives 1190x1684 pixels.
                page = new BufferedImage(Math.max(1, pageSize.width * RESOLUTION),
                        Math.max(1, pageSize.height * RESOLUTION), BufferedImage.TYPE_INT_RGB);
                pageGraphics = page.createGraphics();
                pageGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // Callers draw in points; this scale maps each point to RESOLUTION pixels.
                pageGraphics.scale(RESOLUTION, RESOLUTION);
                // A new TYPE_INT_RGB image starts black, so the first page is filled white before
                // the graphics is handed out.
                clearPage();
                return pageGraphics;
            } else if ("openPage".equals(cmd)) {
                clearPage();
                return null;
            } else if ("closePage".equals(cmd)) {
                // The pixels are copied out here, so the same image and graphics can be reused for
                // the next page.
                pageData.add(rgbBytes(page));
                // Pixel size goes to the image dictionary, point size to the MediaBox.
                pageDims.add(new int[] {page.getWidth(), page.getHeight(), pageSize.width, pageSize.height});
                return null;
            } else if ("endExport".equals(cmd)) {
                // The stream is closed and the graphics disposed even when writing fails; the
                // IOException is then returned by the outer catch.
                try {
                    writePdf(out);
                } finally {
                    out.close();
                    pageGraphics.dispose();
                }
                return null;
            }
        } catch (IOException e) {
            return e;
        }
        return null;
    }

    private void clearPage() {
        // The caller's drawing color survives the clear.
        Color c = pageGraphics.getColor();
        pageGraphics.setColor(Color.white);
        // Filled in points, since the graphics is scaled; this covers the whole image.
        pageGraphics.fillRect(0, 0, pageSize.width, pageSize.height);
        pageGraphics.setColor(c);
    }

    /**
     * Writes the image made by {@link #convert} as a one-page PDF, one point per
     * pixel.
     */
    @Override
    public byte[] doExportImage(Object img, MProgressMonitor monitor) throws MolExportException {
        if (!(img instanceof Image)) {
            throw new MolExportException("Not an image: " + img);
        }
        Image src = (Image) img;
        // Image.getWidth returns -1 while the size is not yet known, which gives a 1-pixel page
        // here.
        int w = Math.max(1, src.getWidth(null));
        int h = Math.max(1, src.getHeight(null));
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        // White goes under the background so a translucent background color ends up composited on
        // white; the RGB image keeps no alpha.
        g.setColor(Color.white);
        g.fillRect(0, 0, w, h);
        g.setColor(backgroundColor != null ? backgroundColor : Color.white);
        g.fillRect(0, 0, w, h);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        // Pages left from a print job are dropped; this writes exactly one page.
        pageData.clear();
        pageDims.clear();
        pageData.add(rgbBytes(rgb));
        pageDims.add(new int[] {w, h, w, h});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writePdf(bytes);
        } catch (IOException e) {
            throw new MolExportException(e.getMessage(), e);
        }
        return bytes.toByteArray();
    }

    private static byte[] rgbBytes(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        byte[] b = new byte[w * h * 3];
        int k = 0;
        // Rows go top to bottom, 3 bytes per pixel with alpha dropped, as the DeviceRGB image
        // dictionary expects. Example: a 2x1 image gives 6 bytes.
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                int rgb = img.getRGB(x, y);
                b[k++] = (byte) (rgb >> 16);
                b[k++] = (byte) (rgb >> 8);
                b[k++] = (byte) rgb;
            }
        }
        return b;
    }

    /** Writes catalog, page tree and, for each page, page, content and image objects. */
    private void writePdf(OutputStream os) throws IOException {
        PdfWriter w = new PdfWriter(os);
        int n = pageData.size();
        // object numbers: 1 catalog, 2 pages, then 3 per page (page, content, image)
        w.raw("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        w.begin(1);
        w.raw("<< /Type /Catalog /Pages 2 0 R >>\n");
        w.end();
        StringBuilder kids = new StringBuilder();
        // Example: with 2 pages the kids are objects 3 and 6, and page 2 uses objects 6, 7 and 8.
        for (int i = 0; i < n; ++i) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        w.begin(2);
        w.raw("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>\n");
        w.end();
        for (int i = 0; i < n; ++i) {
            int[] d = pageDims.get(i);
            int pageObj = 3 + 3 * i;
            w.begin(pageObj);
            w.raw("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + d[2] + " " + d[3] + "] /Contents "
                    + (pageObj + 1) + " 0 R /Resources << /XObject << /Im0 " + (pageObj + 2)
                    + " 0 R >> >> >>\n");
            w.end();
            // The cm matrix stretches the unit-square image over the whole page in points.
            byte[] content = ("q " + d[2] + " 0 0 " + d[3] + " 0 0 cm /Im0 Do Q\n")
                    .getBytes(StandardCharsets.US_ASCII);
            w.begin(pageObj + 1);
            w.stream("", content);
            w.end();
            // Compressed in memory first, because /Length must be written before the data; close
            // finishes the deflate stream.
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            DeflaterOutputStream dz = new DeflaterOutputStream(z);
            dz.write(pageData.get(i));
            dz.close();
            w.begin(pageObj + 2);
            w.stream("/Type /XObject /Subtype /Image /Width " + d[0] + " /Height " + d[1]
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", z.toByteArray());
            w.end();
        }
        // Objects run from 1 to 2+3n; with 2 pages that is 8, and the table size is 9.
        w.finish(2 + 3 * n);
    }

    /** Writes PDF objects and remembers their offsets for the cross-reference table. */
    private static final class PdfWriter {
        private final OutputStream os;
        /**
         * Byte count of everything written so far; all output must pass through bytes() for the
         * offsets to hold.
         */
        private long pos = 0;
        private final List<Long> offsets = new ArrayList<Long>();

        PdfWriter(OutputStream os) {
            this.os = os;
        }

        void raw(String s) throws IOException {
            bytes(s.getBytes(StandardCharsets.ISO_8859_1));
        }

        void bytes(byte[] b) throws IOException {
            os.write(b);
            pos += b.length;
        }

        void begin(int obj) throws IOException {
            // Pads with 0 so objects can be begun out of number order; obj must be 1 or more.
            while (offsets.size() < obj) {
                offsets.add(0L);
            }
            offsets.set(obj - 1, pos);
            raw(obj + " 0 obj\n");
        }

        void end() throws IOException {
            raw("endobj\n");
        }

        void stream(String dict, byte[] data) throws IOException {
            // A nonempty dict must end with a space, since /Length follows it directly. The
            // newline before endstream is not counted in the length.
            raw("<< " + dict + "/Length " + data.length + " >>\nstream\n");
            bytes(data);
            raw("\nendstream\n");
        }

        void finish(int count) throws IOException {
            long xref = pos;
            StringBuilder sb = new StringBuilder();
            // Entry 0 is the head of the free list with generation 65535, and /Size counts it too.
            sb.append("xref\n0 ").append(count + 1).append("\n0000000000 65535 f \n");
            for (int i = 0; i < count; ++i) {
                // Each entry is exactly 20 bytes, space and newline included, as the table format
                // requires.
                sb.append(String.format("%010d 00000 n \n", offsets.get(i)));
            }
            sb.append("trailer\n<< /Size ").append(count + 1).append(" /Root 1 0 R >>\nstartxref\n")
                    .append(xref).append("\n%%EOF\n");
            raw(sb.toString());
            os.flush();
        }
    }
}
