/*
 * Draws atoms in spacefill mode by handing out shaded disc images. modfunc receives the
 * background, foreground, painter and magnification, reads the color-scheme and set-coloring bits,
 * and empties the image cache. getSomething maps each atom to a cache slot and builds that slot's
 * image on first request from the atom's color. Each slot is reused for all atoms that share its
 * key, so the cache is cleared whenever the settings change.
 */
package beldetia.marvin.modules;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 *  Display a molecule in the spacefill mode.
 */
public class Spacefill extends MarvinModule implements DispOptConsts {

    /**
     *  color of the background
     */
    private Color bgcolor = null;

    /**
     *  foreground color
     */
    private Color fgcolor = null;

    /**
     *  the MolPainter
     */
    private MolPainter painter = null;

    /**
     *  magnification
     */
    private double mag = 1.0;

    /**
     *  generated images
     */
    private transient Image[] images = null;

    /**
     *  Chosen coloring scheme
     */
    private int colorScheme = 0;

    /**
     *  Should highlight colors be used when an atom belongs to a set.
     */
    private boolean setColoringEnabled = true;

    /**
     *  Returns the shaded sphere image for the atom passed in the parameters.
     *
     * @param  param  atom and its molecule graph
     * @return        the image, or <CODE>null</CODE>
     */
    public Object getSomething(final Object param) {
        if (param instanceof Object[]) {
            final Object p[] = (Object[]) param;
            final MolAtom a = (MolAtom) p[0];
            final MoleculeGraph m = (MoleculeGraph) p[1];
            final int sets = a.getSetSeq();
            int i;
            // Slot key: set members get 138 plus their set number, which puts them above the
            // atomic-number slots; scheme 128 uses the residue type, 192 the residue sequence cut
            // to 7 bits, and any other scheme the atomic number.
            if (sets != 0 && setColoringEnabled) {
                i = 138 + sets;
            } else if (colorScheme == 128) {
                i = a.getResidueType();
            } else if (colorScheme == 192) {
                i = a.getResidueSeq() & 0x7F;
            } else {
                i = a.getAtno();
            }

            if (images == null) {
                images = new Image[138];
            }
            // Negative keys share slot 0, and a key past the end doubles the array once.
            if (i < 0) {
                i = 0;
            }
            if (i >= images.length) {
                final Image[] tmp = new Image[2 * images.length];

                System.arraycopy(images, 0, tmp, 0, images.length);
                images = tmp;
            }
            if (images[i] == null) {
                // The color comes from the first atom that fills a slot and is reused for every
                // atom with the same key.
                final Color c = painter.getColor(a, m.getDocument());

                final int rafg = bgcolor.getRed();
                final int gafg = bgcolor.getGreen();
                final int bafg = bgcolor.getBlue();
                final int rbk = c.getRed();
                final int gbk = c.getGreen();
                final int bbk = c.getBlue();
                // true when the color is brighter than the background
                final boolean binv =
                    rafg + gafg + bafg < rbk + gbk + bbk;

                // spacefill color
                final byte[] cm1 = new byte[256];
                final byte[] cm2 = new byte[256];
                final byte[] cm3 = new byte[256];

                int k;

                // Builds a 256-entry palette. If the atom color is brighter than the background,
                // index 0 is the atom color, fading toward the background at 255; otherwise index
                // 0 is white, fading toward the atom color. Example: red (255,0,0) on white gives
                // white at 0, and green at 255 is (byte)(255-255*255/256+0.5)=1, so nearly pure
                // red.
                for (k = 0; k < 256; k++) {
                    final double d1 = (k / 256.0);
                    if (binv) {
                        cm1[k] = (byte) (rbk + (rafg - rbk) * d1 + 0.5);
                        cm2[k] = (byte) (gbk + (gafg - gbk) * d1 + 0.5);
                        cm3[k] = (byte) (bbk + (bafg - bbk) * d1 + 0.5);
                    } else {
                        cm1[k] = (byte) (255 + (rbk - 255) * d1 + 0.5);
                        cm2[k] = (byte) (255 + (gbk - 255) * d1 + 0.5);
                        cm3[k] = (byte) (255 + (bbk - 255) * d1 + 0.5);
                    }
                }
                final IndexColorModel cmodel = new IndexColorModel(8, 256, cm1,
                        cm2, cm3, 0);
                // Residue schemes (128 and 192) use a fixed 1.5 instead of the covalent radius;
                // for example, 1.5 at mag 20 gives r 30 and a 60-pixel square.
                final int r = (int) ((colorScheme > 64
                                ? 1.5 : MolAtom.covalentRadiusOf(a.getAtno(), 1)) * mag + 0.5);
                final int d = 2 * r;

                // A zero diameter returns null without caching, so the next call tries again.
                if (d == 0) {
                    return null;
                }

                // circle is shaded by the distance from an offset light point
                final byte[] arr = new byte[d * d];
                // The light point sits r/3 up and left of the center, and each pixel's index is
                // 175 times its distance from that point divided by r, so pixels near the light
                // get low indices. Example with r 30: the center is about 14 from the light,
                // giving index 81.
                final int o = r / 3;
                int ii, x1, i1, k1;

                // Rows run from -r+1 to r, and each covers q pixels on either side of the center
                // column, q being the rounded half-chord; pixels outside the disc keep index 0.
                ii = -r + 1;
                for (k = ii; k <= r; k++) {
                    final int q = (int) (Math.sqrt(r * r - k * k) + 0.5);
                    int c1 = d * (r + k) + r - q;
                    for (x1 = -q; x1 < q; x1++) {
                        i1 = x1 + o;
                        k1 = k + o;
                        final int e = (int) (Math.sqrt(i1 * i1 + k1 * k1) + 0.5);
                        arr[c1++] = (e <= 0)
                                ? (byte) 1 : (byte) (175 * e / r);
                    }
                }

                images[i] =
                    Toolkit.getDefaultToolkit().
                    createImage(new MemoryImageSource(d, d, cmodel, arr, 0, d));
            }
            return images[i];
        }
        return null;
    }

    /**
     *  MolPainter sends the display settings through this function
     *
     * @param  param  parameters
     * @return        <CODE>null</CODE>
     */
    public Object modfunc(final Object param) {
        // Expects the background, foreground, painter and a Double magnification, in that order.
        final Object[] p = (Object[]) param;

        bgcolor = (Color) p[0];
        fgcolor = (Color) p[1];
        painter = (MolPainter) p[2];
        mag = ((Double) p[3]).doubleValue();

        // The cached images depend on these settings, so they are dropped.
        images = null;

        final int dispopts = painter.getCommon().getDispopts();
        // Only bits 0xC0 are kept, giving 0, 64, 128 or 192; bit 0x100 turns set colors on.
        colorScheme = dispopts & 0xC0;
        setColoringEnabled = (dispopts & 0x100) != 0;
        return null;
    }

}
