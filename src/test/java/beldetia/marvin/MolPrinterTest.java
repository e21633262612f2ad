/*
 * Paints a three-atom chain with a triple bond to nitrogen through MolPrinter into an image and
 * checks the pixels. All ink must lie inside the target rectangle. The nitrogen label must be blue
 * in the default scheme and not blue in the mono scheme. The same printer, scale and screen point
 * are used for both paints.
 */
package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class MolPrinterTest {

    @Test
    void paintsMoleculeInsideRectangleWithSchemeColors() {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.33, 0.77, 0);
        MolAtom n = new MolAtom(7, 2.66, 0, 0);
        m.add(c1);
        m.add(c2);
        m.add(n);
        m.add(new MolBond(c1, c2, 1));
        m.add(new MolBond(c2, n, 3));
        // Marks the coordinates as 2D, the form the printer lays out.
        m.setDim(2);
        MolPrinter p = new MolPrinter(m);
        Rectangle r = new Rectangle(30, 20, 160, 100);
        // maxScale gives the largest scale at which the molecule fits the rectangle, so all ink
        // should stay inside it.
        p.setScale(p.maxScale(r));
        BufferedImage img = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 240, 160);
        p.paint(g, r);
        g.dispose();

        int ink = 0;
        for (int x = 0; x < 240; ++x) {
            for (int y = 0; y < 160; ++y) {
                // Any non-white pixel counts as ink, whatever its color.
                if ((img.getRGB(x, y) & 0xffffff) != 0xffffff) {
                    assertTrue(r.contains(x, y), "ink outside the rectangle at " + x + "," + y);
                    ink++;
                }
            }
        }
        // Without a minimum amount of ink, a blank image would also pass the inside-the-rectangle
        // check.
        assertTrue(ink > 50);
        // the N label is drawn in blue (cpk) around the screen point of the atom
        Point2D sp = new Point2D.Double();
        // The screen point is relative to the rectangle, so the checks below add r.x and r.y to
        // it.
        p.molToScreenCoords(new DPoint3(2.66, 0, 0), sp);
        assertTrue(bluePixels(img, (int) sp.getX() + r.x, (int) sp.getY() + r.y) > 5);
        // the mono scheme draws the same label in the foreground color
        p.setColorScheme("mono");
        // The image is cleared first so that blue pixels left from the first paint are not
        // counted.
        g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 240, 160);
        p.paint(g, r);
        assertEquals(0, bluePixels(img, (int) sp.getX() + r.x, (int) sp.getY() + r.y));
    }

    private static int bluePixels(BufferedImage img, int cx, int cy) {
        int blue = 0;
        // Looks at a 16 by 16 pixel window centred on the given point.
        for (int x = cx - 8; x < cx + 8; ++x) {
            for (int y = cy - 8; y < cy + 8; ++y) {
                int rgb = img.getRGB(x, y);
                // A pixel counts as blue when its blue channel is above 150 and its red channel is
                // below 120.
                blue += ((rgb & 0xff) > 150 && (rgb >> 16 & 0xff) < 120) ? 1 : 0;
            }
        }
        return blue;
    }
}
