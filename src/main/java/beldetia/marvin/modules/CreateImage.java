package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Module that makes the off-screen images molecules are drawn onto for image
 * export. Loaded by name ("CreateImage") so that the export modules do not
 * depend on the AWT image classes.
 */
public class CreateImage implements CallbackIface {

    /**
     * Makes an image.
     *
     * @param cmd  not used
     * @param args {@code Object[] {Dimension size, Integer argb}}: the size and
     *             the background as ARGB; with an alpha below 255 the image has
     *             an alpha channel
     * @return a {@link BufferedImage} filled with the background
     */
    public Object callback(String cmd, Object args) {
        Object[] a = (Object[]) args;
        Dimension size = (Dimension) a[0];
        // Without a colour, the background is opaque white.
        int argb = (a.length > 1 && a[1] != null) ? ((Integer) a[1]).intValue() : 0xFFFFFFFF;
        boolean alpha = (argb >>> 24) != 0xFF;
        // BufferedImage rejects sides below 1, so a zero or negative side becomes 1.
        int w = Math.max(1, size.width);
        int h = Math.max(1, size.height);
        BufferedImage img = new BufferedImage(w, h,
                alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // Src writes the colour as given, translucent alpha included, instead of blending it onto
        // the fresh pixels.
        g.setComposite(java.awt.AlphaComposite.Src);
        // With alpha false the colour's alpha bits are ignored, giving an opaque fill.
        g.setColor(new Color(argb, alpha));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }
}
