/*
 * Encodes the drawn image as PNG and adds two options to those of RasterImageExport: b for bits
 * per pixel and Z for compression level, both reset to defaults in open. The bits value decides
 * whether toBufferedImage keeps an alpha channel, and the level becomes the compression quality
 * passed to the ImageIO writer.
 */
package beldetia.marvin.io.formats.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Exports molecules as PNG images (with alpha when the background is
 * transparent). Option "b" followed by 24 or 32 sets the bits per pixel (32
 * writes alpha, 24 does not), "Z" followed by 0 to 9 the compression level
 * (default 9).
 */
public class PngExport extends RasterImageExport {

    /**
     * 0 means unset: alpha then follows the background, as computed by doExportImage.
     */
    private int bits = 0;
    private int level = 9;

    @Override
    public Object open(String options, beldetia.struc.MPropertyContainer source)
            throws beldetia.marvin.io.MolExportException {
        bits = 0;
        level = 9;
        return super.open(options, source);
    }

    @Override
    protected int parseOption(String options, int pos) throws IllegalArgumentException {
        // The superclass gets the first try; PNG parses the option only when the superclass
        // consumed nothing (r == pos) and the letter is b or Z.
        int r = super.parseOption(options, pos);
        char c = options.charAt(pos);
        if (r != pos || c != 'b' && c != 'Z') {
            return r;
        }
        int end = findEndInt(options, pos + 1);
        long v = readLong(options, pos + 1, end, 10, c == 'b' ? "PNG bits/pixel (b)" : "PNG compression (Z)");
        // b must be exactly 24 or 32; for Z only values above 9 are rejected here.
        if (c == 'b' ? v != 24 && v != 32 : v > 9) {
            throw new IllegalArgumentException(c == 'b' ? "PNG bits/pixel (b) must be 24 or 32"
                    : "PNG compression (Z) must be 0 to 9");
        }
        if (c == 'b') {
            bits = (int) v;
        } else {
            level = (int) v;
        }
        return end;
    }

    @Override
    protected String getImageIOFormat() {
        return "png";
    }

    @Override
    protected boolean isAlphaSupported() {
        return true;
    }

    @Override
    protected BufferedImage toBufferedImage(Object image, boolean alpha)
            throws beldetia.marvin.io.MolExportException {
        // b32 forces alpha and b24 forbids it; with bits unset the alpha flag from doExportImage
        // is kept.
        return super.toBufferedImage(image, bits == 32 || alpha && bits != 24);
    }

    @Override
    protected boolean write(BufferedImage img, ByteArrayOutputStream out) throws IOException {
        // Level 9 gives quality 0 and level 0 gives 1; level 3 gives 1 - 3/9, about 0.667.
        return write(img, out, 1 - level / 9f);
    }
}
