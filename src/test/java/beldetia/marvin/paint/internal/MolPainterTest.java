/*
 * Checks the molecule painter by rendering a small charged three-atom molecule into a white image
 * and inspecting pixels, and by calling its coordinate and chemistry helpers directly. The paint
 * helper fixes the screen size and largest fitting scale before drawing. Each rendering test must
 * call setBoundsFor before painting, and calcGP only after painting, so it maps molecule
 * coordinates with the same transform used to draw. Other tests use the option parsers, lone-pair
 * counting and free-angle helpers without drawing anything.
 */
package beldetia.marvin.paint.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class MolPainterTest {

    /** Ethanol-like C-C-O with a wedge, O charged. */
    static Molecule molecule() {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.33, 0.77, 0);
        MolAtom o = new MolAtom(8, 2.66, 0, 0);
        m.add(c1);
        m.add(c2);
        m.add(o);
        m.add(new MolBond(c1, c2, 1));
        MolBond w = new MolBond(c2, o, 1);
        // The wedge flag is set on the c2–O bond, whose first atom is c2, so the wedge test
        // measures widening from c2 towards the oxygen.
        w.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
        m.add(w);
        o.setCharge(-1);
        m.setDim(2);
        return m;
    }

    /**
     * Renders the document into a square white RGB image, so any pixel that is not 0xffffff counts
     * as ink in the tests below.
     */
    static BufferedImage paint(MolPainter p, MDocument doc, Rectangle r, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, size, size);
        // Moves the origin to the rectangle's corner so the painter can draw in coordinates
        // relative to that rectangle.
        g.translate(r.x, r.y);
        p.setScreen(new Dimension(r.width, r.height));
        // Uses the largest scale that fits the given size, so the molecule fills the 200 by 200
        // area and atom positions land on real pixels.
        p.setScale(p.maxScale(new Dimension(r.width, r.height)));
        p.paintDocument(g, doc, null);
        g.dispose();
        return img;
    }

    static boolean reddish(int rgb) {
        // Splits a packed RGB value into its channels, for example 0xdd2020 gives r=221, g=32,
        // b=32, which counts as reddish.
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        return r > 150 && g < 100 && b < 100;
    }

    @Test
    void ballAndStickShowsShadedAtomBalls() {
        Molecule m = molecule();
        MDocument doc = new MDocument(m);
        MolPainterCommon common = new MolPainterCommon();
        common.setRendering("ballstick");
        MolPainter p = new MolPainter(common);
        p.setCentralized(true);
        p.setBoundsFor(doc);
        BufferedImage img = paint(p, doc, new Rectangle(0, 0, 200, 200), 200);
        DPoint3 o = m.getAtom(2).getLocation();
        // calcGP overwrites the point with its screen position, so o.x and o.y can be used
        // directly as pixel coordinates afterwards.
        p.calcGP(o);
        // Masking drops the alpha byte that getRGB returns, so only the colour channels reach
        // reddish.
        assertTrue(reddish(img.getRGB((int) o.x, (int) o.y) & 0xffffff));
    }

    @Test
    void wedgeWidensFromItsStereoCentre() {
        Molecule m = molecule();
        MDocument doc = new MDocument(m);
        MolPainter p = new MolPainter(new MolPainterCommon());
        p.setCentralized(true);
        p.setBoundsFor(doc);
        BufferedImage img = paint(p, doc, new Rectangle(0, 0, 200, 200), 200);
        DPoint3 a = m.getAtom(1).getLocation();
        DPoint3 b = m.getAtom(2).getLocation();
        p.calcGP(a);
        p.calcGP(b);
        // Along the c2→O line, the stroke 65% of the way from c2 must be at least three pixels
        // wider than at 20%, which is how a wedge widening from c2 shows up.
        assertTrue(inkAcross(img, a, b, 0.65) > inkAcross(img, a, b, 0.2) + 2);
    }

    /** A new name box is made wide and high enough for its text and drawn below the molecule. */
    @Test
    void nameBoxIsSizedForItsText() {
        Molecule m = molecule();
        MDocument doc = new MDocument(m);
        beldetia.struc.graphics.MNameTextBox box = new beldetia.struc.graphics.MNameTextBox();
        box.setText("propanolate");
        doc.addObject(box);
        MolPainter p = new MolPainter(new MolPainterCommon());
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // The box is aligned before setBoundsFor so the bounds include the name text as well as
        // the molecule.
        p.alignNameBox(img.createGraphics(), m, box);
        p.setCentralized(true);
        p.setBoundsFor(doc);
        img = paint(p, doc, new Rectangle(0, 0, 200, 200), 200);
        DPoint3 c = m.getAtom(0).getLocation();
        p.calcGP(c);
        int ink = 0;
        for (int x = 0; x < 200; ++x) {
            // Starts 25 pixels below carbon 0, which is about where the atom's own drawing ends,
            // so only ink from the text is counted.
            for (int y = (int) c.y + 25; y < 200; ++y) {
                ink += ((img.getRGB(x, y) & 0xffffff) != 0xffffff) ? 1 : 0;
            }
        }
        assertTrue(ink > 100, "name text below the molecule: " + ink);
    }

    /** Dark pixels across the line a-b at a fraction of its length. */
    static int inkAcross(BufferedImage img, DPoint3 a, DPoint3 b, double f) {
        // The unit normal (nx, ny) is the direction of the line turned by 90 degrees, for example
        // a=(0,0) and b=(10,0) give a normal of (0,1). a and b must be different points, because
        // len is the divisor.
        double dx = b.x - a.x, dy = b.y - a.y, len = Math.hypot(dx, dy);
        double nx = -dy / len, ny = dx / len;
        int n = 0;
        // Takes 31 samples along the normal, up to 15 pixels on each side, and all of them must
        // fall inside the image for getRGB.
        for (int k = -15; k <= 15; ++k) {
            int x = (int) Math.round(a.x + dx * f + nx * k);
            int y = (int) Math.round(a.y + dy * f + ny * k);
            n += ((img.getRGB(x, y) & 0xffffff) != 0xffffff) ? 1 : 0;
        }
        return n;
    }

    @Test
    void screenAndMoleculeCoordinatesRoundTrip() {
        MolPainter p = new MolPainter(new MolPainterCommon());
        // These bounds are taken without painting, so this test uses only the scale and corner set
        // below.
        p.setBoundsFor(molecule(), false, false);
        p.setScale(30);
        p.setCorner(new java.awt.Point(-5, 7));
        {
            DPoint3 q = new DPoint3(1.33, 0.77, 0);
            p.calcGP(q);
            // Rounding to whole pixels costs at most half a pixel, which at scale 30 is about
            // 0.017 molecule units, well within the 0.05 tolerance.
            DPoint3 back = p.calcMolP((int) Math.round(q.x), (int) Math.round(q.y));
            assertEquals(1.33, back.x, 0.05);
            assertEquals(0.77, back.y, 0.05);
        }
        // y grows downward on the screen
        DPoint3 lo = new DPoint3(0, 0, 0);
        DPoint3 hi = new DPoint3(0, 1, 0);
        p.calcGP(lo);
        p.calcGP(hi);
        assertTrue(hi.y < lo.y);
    }

    @Test
    void optionNamesParseToTheirBitsAndRejectUnknownOnes() {
        assertEquals(MolPainterCommon.SPACEFILL, MolPainterCommon.getRenderingFlagsOf("spacefill"));
        // The carbon visibility value is kept in the high bits, so shifting right by 28 gives back
        // the option's index.
        assertEquals(2, MolPainterCommon.getCarbonVisibilityFlagsOf("on") >> 28);
        assertEquals(MolPainterCommon.ANYBOND_SOLID, MolPainterCommon.getAnyBondFlagsOf("solid"));
        assertThrows(IllegalArgumentException.class, () -> MolPainterCommon.getImplicitHFlagsOf("some"));
    }

    @Test
    void lonePairsFollowTheValenceElectronsLeft() {
        Molecule m = molecule();
        MolAtom c = m.getAtom(1);
        MolAtom o = m.getAtom(2);                  // O- with one bond
        // The expected counts fit (valence electrons − charge − bonds − second argument) / 2. O−
        // with one bond gives (6+1−1−0)/2 = 3, NH4+ gives (5−1−0−4)/2 = 0 and the two-bond carbon
        // gives (4−2−2)/2 = 0.
        assertEquals(3, MolPainter.lonePairCount(o, 0));
        o.setCharge(0);
        assertEquals(2, MolPainter.lonePairCount(o, 1));   // OH
        MolAtom n = new MolAtom(7, 0, 0, 0);
        n.setCharge(1);
        assertEquals(0, MolPainter.lonePairCount(n, 4));   // NH4+
        assertEquals(0, MolPainter.lonePairCount(c, 2));
    }

    @Test
    void largestFreeAngleOfAnAtom() {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        MolAtom a = new MolAtom(6, 1, 0, 0);
        MolAtom b = new MolAtom(6, 0, 1, 0);
        m.add(c);
        m.add(a);
        m.add(b);
        m.add(new MolBond(c, a, 1));
        m.add(new MolBond(c, b, 1));
        // The bonds point at angles 0 and π/2, so the free sector starts at π/2 and runs the
        // remaining 3π/2 around to 2π. gap[0] is the sector's start and gap[1] its width.
        double[] gap = MolPainter.getLargestBondAngle2D(c);
        assertEquals(Math.PI / 2, gap[0], 1e-9);
        assertEquals(1.5 * Math.PI, gap[1], 1e-9);
    }
}
