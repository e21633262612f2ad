/*
 * Tests the drawing objects (polylines, arrows, rectangles and other shapes) for point distance,
 * transformation of their points and arrow heads, edit handles that reshape them, serialization
 * and painting. Points are plain MPoint values, atom-bound MAtomSetPoint values that follow atom
 * coordinates, or handles such as MMidPoint and MRectanglePoint that have a parent object and
 * change it when moved. Each test builds its own objects; EPS is the tolerance for exact geometry.
 */
package beldetia.struc.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Geometry of lines, arrows and rectangles: distances, transformations, handles,
 * and painting on an image.
 */
class MPolylineTest {

    private static final double EPS = 1e-9;

    @Test
    void distancesOfSegmentsArcsAndFilledShapes() {
        // Segment from (0,0) to (4,0): (2,2) lies 2 above its middle, while (-3,4) lies beyond the
        // start, so its distance is to (0,0), hypot(3,4) = 5.
        MPolyline line = new MPolyline(new MPoint(0, 0), new MPoint(4, 0));
        assertEquals(2, line.distanceFrom(2, 2), EPS);
        assertEquals(5, line.distanceFrom(-3, 4), EPS);
        // The test expects a half circle of radius 2 about (2,0) on the side of (2,5), so its top
        // (2,2) is 3 away.
        line.setArcAngle(180);
        assertEquals(3, line.distanceFrom(2, 5), EPS);

        MRectangle rect = new MRectangle(new MPoint(0, 4), new MPoint(4, 0), Color.BLACK, Color.YELLOW);
        // With a fill colour the inside counts as the shape, so an inside point is at 0; (6,2) is
        // 2 right of the side x = 4.
        assertEquals(0, rect.distanceFrom(2, 2), EPS);
        assertEquals(2, rect.distanceFrom(6, 2), EPS);
    }

    @Test
    void transformScalesArrowHeadsAndMirrorFlipsTheArc() {
        MRArrow arrow = new MRArrow(new MPoint(0, 0), new MPoint(2, 0));
        arrow.setArcAngle(60);
        CTransform3D scale = new CTransform3D();
        scale.setScale(2);
        // Scaling by 2 moves the end from x 2 to 4 and, per the test's name, doubles the head
        // sizes to width 0.6 and length 1.0; the tail has no head and stays 0.
        arrow.transform(scale, 0, null);
        assertEquals(4, arrow.getPoint(1).getLocation().x, EPS);
        assertEquals(0.6, arrow.getArrowWidth(MPolyline.HEAD), EPS);
        assertEquals(1.0, arrow.getArrowLength(MPolyline.HEAD), EPS);
        assertEquals(0, arrow.getArrowWidth(MPolyline.TAIL), EPS);

        CTransform3D mirror = new CTransform3D();
        // m11 = -1 mirrors y, which reverses the arc's turning direction, so 60 degrees becomes
        // -60.
        mirror.m11 = -1;
        arrow.transform(mirror, 0, null);
        assertEquals(-60, arrow.getArcAngle(), EPS);
    }

    @Test
    void documentTransformMovesObjectsAndAtomAttachedEnds() {
        Molecule mol = new Molecule();
        // Carbon at (1,1,0): the arrow's tail is bound to it and the box from (0,2) to (2,0)
        // encloses it.
        MolAtom c = new MolAtom(6, 1, 1, 0);
        mol.add(c);
        MDocument doc = new MDocument(mol);
        MRArrow arrow = new MRArrow(new MAtomSetPoint(new MolAtom[] {c}), new MPoint(3, 1));
        MRectangle box = new MRectangle(new MPoint(0, 2), new MPoint(2, 0));
        doc.addObject(arrow);
        doc.addObject(box);
        assertTrue(box.containsAtom(c));
        assertTrue(arrow.containsAtom(c));

        CTransform3D move = new CTransform3D();
        move.setTranslation(5, 0, 0);
        // Shifting the document by 5 in x moves the atom and its bound tail to 6, the free head
        // from 3 to 8 and the box corner from 0 to 5, so the box still holds the atom while an
        // unmoved box no longer does.
        doc.transform(move);
        assertEquals(6, c.getX(), EPS);
        assertEquals(6, arrow.getPoint(0).getLocation().x, EPS);
        assertEquals(8, arrow.getPoint(1).getLocation().x, EPS);
        assertEquals(5, box.getPoint(0).getLocation().x, EPS);
        assertTrue(box.containsAtom(c));
        assertFalse(new MRectangle(new MPoint(0, 2), new MPoint(2, 0)).containsAtom(c));
    }

    @Test
    void draggingTheMidPointBendsTheLineThroughIt() {
        MPolyline line = new MPolyline(new MPoint(0, 0), new MPoint(4, 0));
        // Two end points plus one mid handle give three references; index 2 is the mid handle at
        // (2,0).
        assertEquals(3, line.getPointRefCount());
        MPoint mid = line.getPointRef(2, null);
        assertTrue(mid instanceof MMidPoint);
        assertTrue(mid.isChildOf(line));
        assertEquals(2, mid.getLocation().x, EPS);

        CTransform3D move = new CTransform3D();
        move.setTranslation(0, 1, 0);
        // Raising the handle to (2,1) makes the circle through (0,0), (2,1) and (4,0) have centre
        // (2,-1.5) and radius 2.5; each end lies acos(1.5/2.5) off the vertical, so the arc is
        // twice that, about 106.26 degrees.
        mid.transform(move, 0, null);
        assertEquals(2 * Math.toDegrees(Math.acos(1.5 / 2.5)), line.getArcAngle(), 1e-6);
        DPoint3 m = line.getMidPointLocation(0, null);
        assertEquals(2, m.x, 1e-9);
        assertEquals(1, m.y, 1e-9);

        // a copy of the handle kept by another line is re-linked to the copy of its line
        MPolyline arrow = new MPolyline(mid, new MPoint(5, 5));
        MObject[] orig = {line, arrow};
        MObject[] copies = {(MObject) line.clone(), (MObject) arrow.clone()};
        // Originals and copies are matched by index; the copied arrow's first handle must
        // afterwards have copies[0] as its parent line.
        MPolyline.fixMidPointClones(orig, copies);
        assertSame(copies[0], ((MMidPoint) copies[1].getPointRef(0, null)).getParentLine());
    }

    @Test
    void rectangleHandlesResizeTheRectangle() {
        // Rectangle from (0,2) to (4,0): four corners and four side handles give eight references;
        // index 2 is a corner.
        MRectangle r = new MRectangle(new MPoint(0, 2), new MPoint(4, 0));
        assertEquals(8, r.getPointRefCount());
        MPoint corner = r.getPointRef(2, null);
        assertSame(r, ((MRectanglePoint) corner).getParentRect());

        CTransform3D move = new CTransform3D();
        move.setTranslation(2, -1, 0);
        // Dragging corner 2 by (2,-1) takes p2 to (6,-1); p1 follows in x to 6 and p3 in y to -1,
        // while p0 stays at x 0.
        corner.transform(move, 0, null);
        assertEquals(6, r.getPoint(1).getLocation().x, EPS);
        assertEquals(-1, r.getPoint(3).getLocation().y, EPS);
        assertEquals(0, r.getPoint(0).getLocation().x, EPS);

        // the handle in the middle of side p0-p3 moves that side only
        MPoint side = r.getPointRef(4, null);
        move.setTranslation(-1, 5, 0);
        // The side handle moves p0 and p3 by the x part only, to -1; the y part 5 is ignored, so
        // p0 stays at y 2, and p2 on the far side stays at x 6.
        side.transform(move, 0, null);
        assertEquals(-1, r.getPoint(0).getLocation().x, EPS);
        assertEquals(-1, r.getPoint(3).getLocation().x, EPS);
        assertEquals(2, r.getPoint(0).getLocation().y, EPS);
        assertEquals(6, r.getPoint(2).getLocation().x, EPS);
    }

    @Test
    void cornerHandleOpensADegenerateRectangle() {
        // Zero-size rectangle at (1,1): dragging corner 2 by (3,-2) must still move only p2, to
        // (4,-1), leaving p0 at (1,1).
        MRectangle r = new MRectangle(new MPoint(1, 1), new MPoint(1, 1));
        CTransform3D move = new CTransform3D();
        move.setTranslation(3, -2, 0);
        r.getPointRef(2, null).transform(move, 0, null);
        assertEquals(1, r.getPoint(0).getLocation().x, EPS);
        assertEquals(1, r.getPoint(0).getLocation().y, EPS);
        assertEquals(4, r.getPoint(2).getLocation().x, EPS);
        assertEquals(-1, r.getPoint(2).getLocation().y, EPS);
    }

    @Test
    void serializedRoundedRectangleKeepsItsCorners() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bo);
        // The arc sizes must survive serialization and come back as the string attributes arcWidth
        // and arcHeight.
        out.writeObject(new MRoundedRectangle(new MPoint(0, 6), new MPoint(4, 2), 0.3, 0.4));
        out.close();
        MRoundedRectangle r = (MRoundedRectangle) new ObjectInputStream(
            new ByteArrayInputStream(bo.toByteArray())).readObject();
        assertEquals("0.3", r.getAttribute("arcWidth"));
        assertEquals("0.4", r.getAttribute("arcHeight"));
    }

    @Test
    void paintingDrawsLinesArrowsAndShapesOnAnImage() {
        // Model to pixels: x times 20 plus 20, y flipped, times 20 plus 180, so (0,0) maps to
        // (20,180) and (6,0) to (140,180), inside the 200-pixel image.
        CTransform3D t = new CTransform3D();
        t.m00 = 20;
        t.m11 = -20;
        t.m22 = 20;
        t.m03 = 20;
        t.m13 = 180;
        MObject[] objects = {
            new MRArrow(new MPoint(0, 0), new MPoint(6, 0)),
            new MEllipse(new MPoint(0, 6), new MPoint(4, 2), Color.BLUE),
            new MBracket(new MPoint(0, 6), new MPoint(4, 2)),
            new MRoundedRectangle(new MPoint(0, 6), new MPoint(4, 2), 0.3, 0.3),
            new MEFlow(new MPoint(0, 0), new MPoint(3, 3), 1),
        };
        // Each object gets a fresh white image and counts as drawn when more than 20 pixels are
        // not white.
        for (MObject o : objects) {
            BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 200, 200);
            o.paint(g, t, 0, Color.BLACK, Color.RED, null);
            int dark = 0;
            for (int x = 0; x < 200; x++) {
                for (int y = 0; y < 200; y++) {
                    if ((img.getRGB(x, y) & 0xffffff) != 0xffffff) {
                        ++dark;
                    }
                }
            }
            assertTrue(dark > 20, o.getClass().getSimpleName());
        }
    }
}
