package beldetia.marvin.io.formats.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Exports molecules as JPEG images. Option "Q" followed by a number from 0 to
 * 100 sets the quality (default 90).
 */
public class JpegExport extends RasterImageExport {

    private int quality = 90;

    @Override
    public Object open(String options, beldetia.struc.MPropertyContainer source)
            throws beldetia.marvin.io.MolExportException {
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
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("jpeg");
        if (!it.hasNext()) {
            return false;
        }
        ImageWriter w = it.next();
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality(quality / 100f);
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            w.setOutput(ios);
            w.write(null, new IIOImage(img, null, null), p);
        } finally {
            w.dispose();
            ios.close();
        }
        return true;
    }
}
