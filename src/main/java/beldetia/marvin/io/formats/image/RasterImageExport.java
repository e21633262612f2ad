package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.MProgressMonitor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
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
 * An image export module that encodes the drawn image with an ImageIO writer.
 */
public abstract class RasterImageExport extends ImageExport {

    /**
     * Returns the ImageIO format name of the writer.
     */
    protected abstract String getImageIOFormat();

    /**
     * Whether the file format keeps an alpha channel.
     */
    protected boolean isAlphaSupported() {
        return false;
    }

    @Override
    public byte[] doExportImage(Object image, MProgressMonitor monitor) throws MolExportException {
        // Alpha is requested only when the format keeps it and the alpha channel is enabled.
        BufferedImage img = toBufferedImage(image, isAlphaSupported() && isAlphaChannelEnabled());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // False from write means there is no writer, which is reported as an export error.
            if (!write(img, out)) {
                throw new MolExportException("No " + getImageIOFormat() + " image writer");
            }
        } catch (IOException e) {
            // The cause is kept on the export exception.
            throw new MolExportException(e.getMessage(), e);
        }
        return out.toByteArray();
    }

    /**
     * Writes the image; false if there is no writer for it.
     */
    protected boolean write(BufferedImage img, ByteArrayOutputStream out) throws IOException {
        return ImageIO.write(img, getImageIOFormat(), out);
    }

    /**
     * Writes the image with the given compression quality (0 to 1); false if there is no
     * writer for it.
     */
    protected boolean write(BufferedImage img, ByteArrayOutputStream out, float quality) throws IOException {
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(getImageIOFormat());
        // False lets doExportImage report the missing writer.
        if (!it.hasNext()) {
            return false;
        }
        ImageWriter w = it.next();
        ImageWriteParam p = w.getDefaultWriteParam();
        // Explicit mode is needed, otherwise ImageWriteParam rejects setCompressionQuality with an
        // IllegalStateException.
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality(quality);
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            w.setOutput(ios);
            w.write(null, new IIOImage(img, null, null), p);
        } finally {
            // The writer and the stream are released even when writing fails; closing the stream
            // flushes it into out.
            w.dispose();
            ios.close();
        }
        return true;
    }

    /**
     * Returns the image as a buffered image of RGB, or ARGB with alpha; a
     * transparent image loses its alpha over the background color.
     */
    protected BufferedImage toBufferedImage(Object image, boolean alpha) throws MolExportException {
        if (!(image instanceof Image)) {
            throw new MolExportException("Not an image: " + image);
        }
        Image src = (Image) image;
        int type = alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        // An image that already has the wanted type is returned as it is, without a copy.
        if (src instanceof BufferedImage && ((BufferedImage) src).getType() == type) {
            return (BufferedImage) src;
        }
        int w = src.getWidth(null);
        int h = src.getHeight(null);
        // getWidth and getHeight return -1 while the size is unknown, and BufferedImage needs
        // sizes of at least 1.
        BufferedImage dst = new BufferedImage(Math.max(1, w), Math.max(1, h), type);
        Graphics2D g = dst.createGraphics();
        if (!alpha) {
            // The background is filled opaque, its alpha dropped, so transparent pixels of the
            // source come out in the background color, white by default.
            Color bg = backgroundColor != null ? backgroundColor : Color.white;
            g.setColor(new Color(bg.getRed(), bg.getGreen(), bg.getBlue()));
            g.fillRect(0, 0, dst.getWidth(), dst.getHeight());
        }
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return dst;
    }
}
