/*
 * Encodes the drawn molecule image as JPEG through the ImageIO path of RasterImageExport and adds
 * one option, Q, to those the superclass parses. open resets the quality to 90 before handing on
 * to the superclass, and write turns the quality into the writer's compression quality.
 */
package beldetia.marvin.io.formats.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Exports molecules as JPEG images. Option "Q" followed by a number from 0 to
 * 100 sets the quality (default 90).
 */
public class JpegExport extends RasterImageExport {

    private int quality = 90;

    @Override
    public Object open(String options, beldetia.struc.MPropertyContainer source)
            throws beldetia.marvin.io.MolExportException {
        // Reset on each open, so a Q given for an earlier export does not carry over to one
        // without it.
        quality = 90;
        return super.open(options, source);
    }

    @Override
    protected int parseOption(String options, int pos) throws IllegalArgumentException {
        if (options.charAt(pos) == 'Q') {
            int end = findEndInt(options, pos + 1);
            long q = readLong(options, pos + 1, end, 10, "JPEG quality (Q)");
            if (q > 100) {
                throw new IllegalArgumentException("JPEG quality (Q) must be 0 to 100");
            }
            quality = (int) q;
            // Returning end tells the caller where the next option starts; any letter other than Q
            // goes to the superclass.
            return end;
        }
        return super.parseOption(options, pos);
    }

    @Override
    protected String getImageIOFormat() {
        return "jpeg";
    }

    @Override
    protected boolean write(BufferedImage img, ByteArrayOutputStream out) throws IOException {
        // Maps 0 to 100 onto ImageIO's 0 to 1 scale, e.g. Q75 gives 0.75.
        return write(img, out, quality / 100f);
    }
}
