/*
 * Writes the drawn image as a binary PPM by hand instead of through an ImageIO writer: an ASCII
 * header with width, height and a maximum of 255, then three bytes per pixel, row by row from the
 * top.
 */
package beldetia.marvin.io.formats.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Exports molecules as binary portable pixmaps (PPM, "P6").
 */
public class PpmExport extends RasterImageExport {

    @Override
    protected String getImageIOFormat() {
        return "ppm";
    }

    @Override
    protected boolean write(BufferedImage img, ByteArrayOutputStream out) throws IOException {
        int w = img.getWidth();
        int h = img.getHeight();
        out.write(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                int rgb = img.getRGB(x, y);
                // Each byte is one channel taken out of the packed ARGB value, in red, green, blue
                // order; alpha is dropped.
                out.write((rgb >> 16) & 0xff);
                out.write((rgb >> 8) & 0xff);
                out.write(rgb & 0xff);
            }
        }
        return true;
    }
}
