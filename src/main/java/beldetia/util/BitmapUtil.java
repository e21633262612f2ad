/*
 * Renders a molecule to an image through its toObject export and copies that image's pixels into
 * an int buffer of w*h entries, one row after another. getPixels returns null if the grab is
 * interrupted or aborted, and exportMol2bitmap passes that null on to its caller.
 */
package beldetia.util;

import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

public class BitmapUtil {
    /* extract the pixel buffer from an image */
    public static int[] getPixels(Image img, int w, int h) {
        int[] pix = new int[w * h];
        // Offset 0 and scansize w put pixel (px, py) at pix[py*w + px]; for example, with w=10,
        // pixel (3,2) lands at index 23.
        PixelGrabber grabber = new PixelGrabber(img, 0, 0, w, h, pix, 0, w);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e) {
            System.err.println("Error: interrupted waiting for pixels!");
            return null;
        }
        if ((grabber.getStatus() & ImageObserver.ABORT) != 0) {
            System.err.println("Error: image fetch aborted or errored");
            return null;
         }
        return pix;
   }

    /* converts Molecule to int pixel buffer */
    public static int[] exportMol2bitmap(Molecule mol, int x, int y) {

        if(mol.getDim() < 2) { /* if needed set 2D coordinates */
            mol.clean(2, null);
        }
        Image image = (Image) mol.toObject("image:w" + ( new Integer(x)).toString() +
            "h" + (new Integer(y)).toString());

        return getPixels(image, x, y);
    }
}
