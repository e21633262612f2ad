/*
 * Draws bonds, dashed lines, arrows, reacting-center marks and wedge shapes onto AWT graphics for
 * a molecule painter. Single lines, dashes, arrow shafts, hatched and zigzag wedges and
 * reacting-center marks all go through drawLine. That method either stacks shaded strips across
 * the line width (via drawLine0) or strokes a plain line that drawSegmentedLine can break around
 * avoid polygons. State on the instance persists between calls: endColors, set by setEndColors,
 * makes several methods split a shape at its midpoint into two colors. The scratch arrays
 * linePolyX/Y and tmpPolyX/Y are overwritten by every strip and arrow head, so calls on one
 * instance must not overlap.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A painter responsible to draw line/bond.
 */
public class LinePainter {

    /**
     * Flag bits for the flags argument of the arrow-head methods; the mask keeps only the two
     * half-selection bits, and a value of 0 after masking means a full head.
     */
    public static final int ARROW_HALF_MASK  = 0x6;
    public static final int ARROW_HALF_LEFT  = 0x2;
    public static final int ARROW_HALF_RIGHT = 0x4;

    /**
     * Supplies the rendering style, antialiasing switching and shade lookup used while painting.
     */
    private MolPainterCommon common;
    private ColorCollection  colorCollection;

    /**
     * Slot 0 colors the start half and slot 1 the end half; a null slot 0 makes every method draw
     * the whole shape in the current graphics color.
     */
    private Color[]    endColors = new Color[2];

    // bond vertices
    private double[]   linePolyX = new double[4];
    /**
     * Scratch polygon reused by each strip in drawLine0; drawArrow also passes these arrays as the
     * arrow-head polygon.
     */
    private double[]   linePolyY = new double[4];
    /**
     * Outline points gathered by the strips of one thick line; length starts at 1 and is grown to
     * 2*lw in drawLine before the strips write into it.
     */
    private double[]   tmpPolyX = new double[1];
    private double[]   tmpPolyY = new double[1];

    /**
     * Stroke width for thin lines, strip count for shaded lines, and the unit that scales arrow
     * geometry in drawArrow.
     */
    private double     lineThickness;
    /**
     * Multiplier for the dash and gap lengths in dashedLine.
     */
    private int        lineThicknessAsInt;

    /**
     * True only when the vendor, OS name and version system properties all equal the literals in
     * the static block; when true, drawLine never takes the shaded-strip path.
     */
    private static final boolean MACJAVA115;

    static {
        String javaVersion = System.getProperty("java.version");
        String javaVendor = System.getProperty("java.vendor");
        String osName = System.getProperty("os.name");
        MACJAVA115 = javaVendor.equals("Netscape Communications Corporation") && 
                           osName.equals("Mac OS") && javaVersion.equals("1.1.5");
    }

    public LinePainter(MolPainterCommon common, ColorCollection colorCollection, double lineThickness, int lineThicknessAsInt) {
        this.common = common;
        this.colorCollection = colorCollection;
        this.lineThickness = lineThickness;
        this.lineThicknessAsInt = lineThicknessAsInt;
    }

    /**
     * Sets the start and end color of the line.
     * @param color1  start of the line
     * @param color2  end of the line
     */
    public void setEndColors(Color color1, Color color2) {
        // Stored by reference; passing null for color1 turns two-color drawing off for all later
        // calls.
        endColors[0] = color1;
        endColors[1] = color2;
    }

    public void setLineThickness(double lineThickness) {
        this.lineThickness = lineThickness;
    }

    public void drawLine(Graphics g, double x1, double y1, double z1, double x2, double y2, double z2, Shades shades, boolean alignZ) {
        // Equivalent to passing no avoid polygons, so the stroke path draws the line
        // uninterrupted.
        drawLine(g, x1, y1, z1, x2, y2, z2, shades, alignZ, (DPoint3[][]) null);
    }

    /**
     * Draws the line from (x1,y1) to (x2,y2), leaving out the parts that lie
     * within the given polygons.
     *
     * @param g                  the graphics
     * @param x1                 x coordinate of the start
     * @param y1                 y coordinate of the start
     * @param x2                 x coordinate of the end
     * @param y2                 y coordinate of the end
     * @param drawingAvoidPolys  polygons the line must not cross
     */
    private static void drawSegmentedLine(Graphics g, double x1, double y1, double x2, double y2, DPoint3[][] drawingAvoidPolys) {
        // With nothing to avoid, the whole segment is drawn in one call.
        if (drawingAvoidPolys == null || drawingAvoidPolys.length == 0) {
            GraphicsUtil.drawLine(g, x1, y1, x2, y2);
            return;
        }
        double lineStrokeWidth  = 0.;

        // collect the parts of the line lying within the drawingAvoidPolys elements
        ArrayList validSubSegments = new ArrayList();
        // Each polygon can contribute at most one sub-segment, the part of the line reported by
        // intersect2DSegPoly.
        for (int i=0;i<drawingAvoidPolys.length;i++) {
            Line2D.Double intersection = DrawingUtil.intersect2DSegPoly(x1,y1,x2,y2, drawingAvoidPolys[i]);
            if (intersection == null) continue;
            validSubSegments.add(intersection);
        }

        // completing sub-segment list with the main line's both ends
        validSubSegments.add(new Line2D.Double(x1,y1, x1,y1));
        // Zero-length segments at both ends act as sentinels, so the gap loop below also draws
        // from the line start to the first covered part and from the last covered part to the line
        // end.
        validSubSegments.add(new Line2D.Double(x2,y2, x2,y2));

        // sorting segments
        Collections.sort(validSubSegments, new SegmentComparator(x1,y1));

        // merging overlapping segments
        Line2D.Double refSeg = null;
        // Merges in sorted order: a segment whose start lies inside the current reference segment
        // is absorbed, stretching refSeg only when its end reaches further. refSeg is the same
        // object held in the list, so the stretch is kept in place. Removing the entry and
        // decrementing i makes the next iteration read the element that shifted into slot i.
        for (int i=0;i<validSubSegments.size(); i++) {
            Line2D.Double curr = (Line2D.Double)validSubSegments.get(i);
            if (refSeg == null || !(DrawingUtil.containsPoint(refSeg,curr.getP1()))) {
                refSeg = curr;
            }
            else if (DrawingUtil.containsPoint(refSeg,curr.getP1())) {
                if (!(DrawingUtil.containsPoint(refSeg,curr.getP2()))) {
                    // continuous extension of refSeg
                    refSeg.x2 = curr.x2;
                    refSeg.y2 = curr.y2;
                }
                validSubSegments.remove(i);
                i--;
            }
        }

        // drawing the gaps between the segments
        for (int i=0;i<validSubSegments.size()-1; i++) {
            // Each gap runs from the end of one remaining segment to the start of the next. For a
            // line (0,0)-(10,0) with one polygon covering x 3..5, the sorted list is (0,0)-(0,0),
            // (3,0)-(5,0), (10,0)-(10,0), and the visible pieces drawn are (0,0)-(3,0) and
            // (5,0)-(10,0).
            Point2D p1 = ((Line2D.Double)validSubSegments.get(i)).getP2();
            Point2D p2 = ((Line2D.Double)validSubSegments.get(i+1)).getP1();
            GraphicsUtil.drawLine(g, p1.getX(), p1.getY(), p2.getX(), p2.getY());
        }

    }

    /**
     * Sorter class sorting segments by ascending distance of their first
     * endpoint from a given point.
     */
    private static class SegmentComparator implements Comparator {
        /**
         * Reference point, the start of the line being segmented, against which the first endpoint
         * of each segment is measured.
         */
        Point2D.Double point = null;

        public SegmentComparator(double x, double y) {
            point = new Point2D.Double(x,y);
        }


        public int compare(Object o1, Object o2) {
            Line2D s1 = (Line2D)o1;
            Line2D s2 = (Line2D)o2;
            // The difference of the two distances is rounded up to an int, so a negative result
            // puts s1 first.
            return (int)Math.ceil(point.distance(s1.getX1(), s1.getY1()) -
                point.distance(s2.getX1(), s2.getY1()));
        }

    }


    /**
     * Draws the line bond with given thickness. If end colors are set, the two
     * halves are drawn with them.
     * The line thickness means a width of a rectangle the center line of which goes
     * from (x1,y1,z1) to (x2,y2,z2).
     *
     * @param g             the graphics
     * @param x1             x coordinate
     * @param y1             y coordinate
     * @param z1             z coordinate
     * @param x2             x coordinate
     * @param y2             y coordinate
     * @param z2             z coordinate
     * @param shades         the shades
     * @param alignZ         flag: put to front?
     */
    public void drawLine(Graphics g, double x1, double y1, double z1, double x2, double y2, double z2, Shades shades, boolean alignZ, DPoint3[][] drawingAvoidPolys) {
        // a missing (NaN) coordinate is taken from the other end
        if (isNaN(y2)) {
            // y2 is replaced whenever it is NaN, while an x value is copied only when the other x
            // is a number.
            y2 = y1;
        }
        if (isNaN(x2) && !isNaN(x1)) {
            x2 = x1;
        } else if (isNaN(x1) && !isNaN(x2)) {
            x1 = x2;
        }

        double w = lineThickness;
        int renderingStyle = common.getRenderingStyle();
        // The shaded path needs a thickness of at least 1.5, a rendering style above 131072,
        // non-null shades and the platform flag off; otherwise the line is stroked with width w.
        if (!(w < 1.5) && renderingStyle > 131072 && shades != null && !MACJAVA115) {
            // swap coordinates of the two points to make z1 <= z2 
            if (z1 > z2 && endColors[0] == null) {
                // Swapping makes the strips run toward greater z. It is skipped with end colors so
                // the first color stays at the first point.
                double x = x1, y = y1, z = z1;
                x1 = x2; y1 = y2; z1 = z2;
                x2 = x; y2 = y; z2 = z;
            }
            // With end colors only half of the projected vector is used, which also changes ra and
            // the z slope dz2 computed from it.
            double dx = (endColors[0] != null) ? (x2-x1)/2 : x2-x1;
            double dy = (endColors[0] != null) ? (y2-y1)/2 : y2-y1;
            double rabs =  Math.sqrt(dx*dx+dy*dy);
            // A line with no extent in x and y draws nothing, which also keeps the divisions by
            // rabs-derived values below from seeing zero.
            if (rabs == 0) {
                return;
            }

            // Strip count is the thickness rounded half up; since w is at least 1.5 here, lw is at
            // least 2.
            int lw = (int)(w + 0.5);
            if (lw == 0) {
                lw = 1;
            }

            double dz = z2-z1;
            double ra = Math.sqrt(rabs*rabs+dz*dz);
            // Dividing by the 3D length ra makes (dx,dy,dz2) a unit direction, so dz2 lies in
            // [-1,1] and measures how steeply the line leaves the screen plane.
            dx /= ra;
            dy /= ra;
            double dz2 = dz/ra;

            double nxy = Math.sqrt(dx*dx+dy*dy);
            // (nx,ny) is the unit normal to the projected line in the screen plane; strips are
            // offset along it.
            double nx = dy/nxy;
            double ny = -dx/nxy;

            // (hx,hy) is the projected direction scaled by dz2, used in drawLine0 to slide each
            // strip edge along the line in proportion to its height on the round cross section.
            double hx = dz2*dx/nxy;
            double hy = dz2*dy/nxy;

            Color originalColor = g.getColor();

            // drawLine0 writes slots up to lw+lw-1, so both arrays must hold 2*lw entries.
            if (tmpPolyX.length < 2*lw) {
                tmpPolyX = new double[2*lw];
                tmpPolyY = new double[2*lw];
            }

            // The inner strips are drawn first, skipping the middle strip, which is drawn next.
            // The two outer strips come last so they overdraw their neighbours. Every strip
            // records its outline points.
            for (int i = 1; i < lw-1; ++i) {
                // Order for lw=4: strip 1, then strip 2 (the middle, lw/2), then the outer strips
                // 0 and 3. For lw=2 the loop is empty and only strips 0 and 1 are drawn.
                if (i == lw/2) {
                    continue;
                }
                drawLine0(i, lw, x1, y1, dx, dy, dz2, nx, ny, hx, hy, shades, g, true, alignZ);
            }
            if (lw > 2) {
                drawLine0(lw/2, lw, x1, y1, dx, dy, dz2, nx, ny, hx, hy, shades, g, true, alignZ);
            }
            drawLine0(0, lw, x1, y1, dx, dy, dz2, nx, ny, hx, hy, shades, g, true, alignZ);
            if (lw > 1) {
                drawLine0(lw-1, lw, x1, y1, dx, dy, dz2, nx, ny, hx, hy, shades, g, true, alignZ);
            }

            if (alignZ) {
                // The cap shade grows with the z slope: dz2 = 0 gives 0.2, dz2 = 1 gives 1.0, and
                // any slope below -0.25 is clamped to 0.
                double shade = (0.2+0.8*dz2);
                if (shade < 0) {
                    shade = 0;
                }
                g.setColor(shades.getColor(shade));
                // Fills the outline collected by the strips, all 2*lw points, as a cap over the
                // strip ends.
                GraphicsUtil.fillPolygon(g, tmpPolyX, tmpPolyY, 2*lw);
            }

            // Strips set their own shade colors, so the caller's color is put back afterwards.
            g.setColor(originalColor);
        } else {
            // The previous stroke is returned so it can be restored at the end of the branch.
            Object stroke = GraphicsUtil.setStroke(g, w);
            if (endColors[0] == null) {
                drawSegmentedLine(g, x1, y1, x2, y2, drawingAvoidPolys);
            } else {
                double mx = (x1 + x2) / 2;
                double my = (y1 + y2) / 2;
                g.setColor(endColors[0]);
                drawSegmentedLine(g, x1, y1, mx, my, drawingAvoidPolys);
                g.setColor(endColors[1]);
                // The second half ends at 2*m - start, which is the original end point: for x1 = 0
                // and x2 = 10, mx = 5 and the end is 2*5 - 0 = 10.
                drawSegmentedLine(g, mx, my, 2 * mx - x1, 2 * my - y1, drawingAvoidPolys);
            }
            GraphicsUtil.setStroke(g, stroke);
        }
    }

    /**
     * Draws a double (2) or triple (3) bond.
     */
    public void draw2or3Line
           (Graphics g,
            double   xLeft, double   yLeft,
            double   xRight, double   yRight,
            double   distance,
            double   lineWidth0,
            int      lineCount,
            DPoint3[][] drawingAvoidPolys)
    {
        // (xx,yy) becomes the unit direction; a zero-length bond makes it NaN.
        double xx = xRight - xLeft;
        double yy = yRight - yLeft;
        double xy = Math.sqrt(xx * xx + yy * yy);
        xx /= xy;
        yy /= xy;
        if (lineCount == 2) {
            // Halving puts the two lines of a double bond distance apart in total, one on each
            // side of the axis; triple bonds keep the full distance so the outer lines sit
            // distance away from the middle one.
            distance /= 2;
        }
        // The offset is the direction turned a quarter turn, (yy,-xx), scaled by distance.
        double xOffset = distance * yy,
               yOffset = -distance * xx;

        // Start1 is the left end shifted to one side and End1 its mirror through the left end.
        // Example: left (0,0), right (10,0), distance 4, two lines: offset (0,-2), so the lines
        // run (0,-2)-(10,-2) and (0,2)-(10,2).
        double xStart1 = xLeft + xOffset,
               yStart1 = yLeft + yOffset,
               xEnd1 = xLeft + (xLeft - xStart1),
               yEnd1 = yLeft + (yLeft - yStart1);
        // The offset variables are reused to hold the bond vector, which carries each shifted
        // start to its matching right end.
        xOffset = xRight - xLeft;
        yOffset = yRight - yLeft;
        if (lineCount == 3) {
            // A triple bond adds the original axis as the first of the three lines.
            draw3Lines(g,
                       xLeft, yLeft, xRight, yRight,
                       xStart1, yStart1, xStart1 + xOffset, yStart1 + yOffset,
                       xEnd1, yEnd1, xEnd1 + xOffset, yEnd1 + yOffset,
                       lineWidth0, drawingAvoidPolys);
        } else {
            draw2Lines(g,
                       xStart1, yStart1, xStart1 + xOffset, yStart1 + yOffset,
                       xEnd1, yEnd1, xEnd1 + xOffset, yEnd1 + yOffset,
                       lineWidth0, drawingAvoidPolys);
        }
    }

    private void drawParallelLines(Graphics g, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, DPoint3[][] drawingAvoidPolys) {
        // Without avoid polygons both lines go to one GraphicsUtil call; otherwise each is
        // segmented on its own.
        if (drawingAvoidPolys == null || drawingAvoidPolys.length == 0) {
            GraphicsUtil.drawParallelLines(g, x1, y1, x2, y2, x3, y3, x4, y4);
        } else {
            drawSegmentedLine(g, x1, y1, x2, y2, drawingAvoidPolys);
            drawSegmentedLine(g, x3, y3, x4, y4, drawingAvoidPolys);
        }
    }

    private void drawParallelLines(Graphics g, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double x5, double y5, double x6, double y6, DPoint3[][] drawingAvoidPolys) {
        if (drawingAvoidPolys == null || drawingAvoidPolys.length == 0) {
            GraphicsUtil.drawParallelLines(g, x1, y1, x2, y2, x3, y3, x4, y4, x5, y5, x6, y6);
        } else {
            drawSegmentedLine(g, x1, y1, x2, y2, drawingAvoidPolys);
            drawSegmentedLine(g, x3, y3, x4, y4, drawingAvoidPolys);
            drawSegmentedLine(g, x5, y5, x6, y6, drawingAvoidPolys);
        }
    }

    /**
     * Draws the two lines (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) with the given
     * width. If end colors are set, the halves are drawn with them.
     */
    public void draw2Lines(Graphics g, double x1, double y1,
        double x2, double y2, double x3, double y3, double x4, double y4, double lineWidth, DPoint3[][] drawingAvoidPolys) {
        // The caller's stroke is saved and restored, so lineWidth only affects these two lines.
        Object s = GraphicsUtil.setStroke(g, lineWidth);
        if (endColors[0] == null) {
            drawParallelLines(g, x1, y1, x2, y2, x3, y3, x4, y4, drawingAvoidPolys);
        } else {
            // Each line is split at its own midpoint; the first halves of both get endColors[0]
            // and the second halves endColors[1].
            double mx12 = (x1 + x2) / 2;
            double my12 = (y1 + y2) / 2;
            double mx34 = (x3 + x4) / 2;
            double my34 = (y3 + y4) / 2;
            g.setColor(endColors[0]);
            drawParallelLines(g, x1, y1, mx12, my12, x3, y3, mx34, my34, drawingAvoidPolys);
            g.setColor(endColors[1]);
            drawParallelLines(g, mx12, my12, x2, y2, mx34, my34, x4, y4, drawingAvoidPolys);
        }
        GraphicsUtil.setStroke(g, s);
    }

    private void draw3Lines(Graphics g, double x1, double y1,
        double x2, double y2, double x3, double y3,
        double x4, double y4, double x5, double y5,
        double x6, double y6, double lineWidth, DPoint3[][] drawingAvoidPolys) {
        // Same scheme as draw2Lines, extended to three lines split at their own midpoints.
        Object s = GraphicsUtil.setStroke(g, lineWidth);
        if (endColors[0] == null) {
            drawParallelLines(g, x1, y1, x2, y2, x3, y3,
                x4, y4, x5, y5, x6, y6, drawingAvoidPolys);
        } else {
            double mx12 = (x1 + x2) / 2;
            double my12 = (y1 + y2) / 2;
            double mx34 = (x3 + x4) / 2;
            double my34 = (y3 + y4) / 2;
            double mx56 = (x5 + x6) / 2;
            double my56 = (y5 + y6) / 2;
            g.setColor(endColors[0]);
            drawParallelLines(g, x1, y1, mx12, my12, x3, y3, mx34, my34, x5, y5, mx56, my56, drawingAvoidPolys);
            g.setColor(endColors[1]);
            drawParallelLines(g, mx12, my12, x2, y2, mx34, my34, x4, y4, mx56, my56, x6, y6, drawingAvoidPolys);
        }
        GraphicsUtil.setStroke(g, s);
    }

    /** Draws a dashed line. */
    public void dashedLine
           (double x1, double y1, double z1,
            double x2, double y2, double z2,
            int    spaceInTicks, int dashInTicks,
            Graphics g, Shades shades)
    {
        // The dashes start from the end with the smaller z, whatever the end colors.
        if (z1 > z2) {
            double x = x1, y = y1, z = z1;
            x1 = x2; y1 = y2; z1 = z2;
            x2 = x; y2 = y; z2 = z;
        }
        // Integer.MAX_VALUE as dash length means a solid line through drawLine with alignZ on.
        if (dashInTicks == Integer.MAX_VALUE) {
            drawLine(g, x1, y1, z1, x2, y2, z2, shades, true);
            return;
        }

        // Both lengths are scaled by lineThicknessAsInt. The space value acts as the period from
        // one dash start to the next, and the dash is one unit shorter than (dash+1) thicknesses.
        // With space 3, dash 1 and thickness 2, dashes start every 6 units and are 3 long.
        spaceInTicks *= lineThicknessAsInt;
        dashInTicks = (dashInTicks + 1)*lineThicknessAsInt - 1;
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        double dxy2 = dx*dx + dy*dy;
        // A line with no x-y extent is not drawn.
        if (dxy2 == 0) return;
        double dxyz = Math.sqrt(dxy2+dz*dz);
        dx /= dxyz;
        dy /= dxyz;
        dz /= dxyz;
        double spaceX = dx*spaceInTicks;
        double spaceY = dy*spaceInTicks;
        double spaceZ = dz*spaceInTicks;
        double dashX = dx*dashInTicks;
        double dashY = dy*dashInTicks;
        double dashZ = dz*dashInTicks;
        // n whole periods fit in the 3D length and dxyz keeps the remainder. For length 20 and
        // period 6, n = 3 with remainder 2, so full dashes start at 0, 6 and 12.
        int n = (int)(dxyz/spaceInTicks);
        dxyz -= n*spaceInTicks;

        for (int i = 0; i < n; ++i) {
            double x = x1+spaceX*i;
            double y = y1+spaceY*i;
            double z = z1+spaceZ*i;
            drawLine(g, x, y, z,
                    x+dashX, y+dashY, z+dashZ, shades, true);
        }

        double x = x1+spaceX*n;
        double y = y1+spaceY*n;
        double z = z1+spaceZ*n;
        // The last dash is full when the remainder can hold one, otherwise it is cut to the
        // remainder in x and y; in the example the dash at 18 is 2 long.
        if (dxyz >= dashInTicks) {
            drawLine(g, x, y, z,
                    x+dashX, y+dashY, z+dashZ, shades, true);
        } else {
            drawLine(g, x, y, z,
                    x+dxyz*dx, y+dxyz*dy, z+dashZ, shades, true);
        }
    }

    /**
     * Draws an arrow of the given type from p1 to p2.
     */
    public void drawArrow(Graphics g, DPoint3 p1, DPoint3 p2, boolean alignZ, int arrowType, DPoint3[][] drawingAvoidPolys) {
        // dx, dy and dz are not normalized, so scaling them by d = lineThickness/length turns a
        // factor k into a distance of k line thicknesses.
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double dz = p2.z - p1.z;
        double dxyz = Math.sqrt(dx*dx+dy*dy+dz*dz);
        double d = lineThickness/dxyz;
        if (dxyz == 0) {
            return;
        }
        // Antialiasing is switched on for the arrow and switched off at the end, whatever it was
        // before.
        common.setAntialiasing(g, true);
        Shades shades = common.getShades((MolAtom) null, null, colorCollection);
        switch (arrowType) {
        case 0:
        case 1: {
            // The head is 9 thicknesses long and cy = 2/9 of that gives a half width of 2
            // thicknesses at its base.
            double cy = 2.0/9;
            double hh = 9*d;

            // p is the base of the head at p2; the shaft stops there so it does not run through
            // the head.
            DPoint3 p = new DPoint3(p2.x-dx*hh, p2.y-dy*hh, p2.z-dz*hh);
            DPoint3 start = p1;
            // Type 1 also shortens the shaft at p1 and adds a second head pointing back to p1.
            if (arrowType == 1) {
                start = new DPoint3(p1.x+dx*hh, p1.y+dy*hh, p1.z+dz*hh);
            }
            drawLine(g, start.x, start.y, start.z, p.x, p.y, p.z,
                    shades, alignZ, drawingAvoidPolys);
            // The 7-argument overload fills the head as well as outlining it.
            drawArrowHead(g, p, p2, cy, linePolyX, linePolyY, 0);
            if (arrowType == 1) {
                drawArrowHead(g, start, p1, cy, linePolyX, linePolyY, 0);
            }
            break;
        }
        case 2:
        case 3: {
            // In thicknesses: the two lines sit 1.6 off the axis, barbs reach 8 sideways and 12
            // back from their tips. The lines of type 2 are cut short by dd = 2*1.6*12/8 = 4.8
            // thicknesses so they end where they meet the barbs.
            double dh = 1.6*d;
            double dl = 8*d;
            double dc = 12*d;
            double dd = 2*dh*dc/dl;

            // line on one side of the axis
            DPoint3 upperStart = new DPoint3(p1.x + dy*dh, p1.y - dx*dh, p1.z);
            // For type 2 both lines head to the shared tip p2; for type 3 this line gets its own
            // half head at its p2 end.
            DPoint3 upperEnd = new DPoint3(p2.x + dy*dh, p2.y - dx*dh, p2.z);
            DPoint3 upperTip = (arrowType == 2) ? p2 : upperEnd;
            // The barb lies back from the tip and out on the same side as this line.
            DPoint3 upperBarb = new DPoint3(upperTip.x-dx*dc+dy*dl,
                    upperTip.y-dy*dc-dx*dl, upperTip.z-dz*dc);
            DPoint3 upperLineEnd = (arrowType == 2)
                    ? new DPoint3(upperEnd.x-dx*dd, upperEnd.y-dy*dd, upperEnd.z-dz*dd)
                    : upperEnd;
            drawLine(g, upperStart.x, upperStart.y, upperStart.z,
                    upperLineEnd.x, upperLineEnd.y, upperLineEnd.z, shades, alignZ);
            drawLine(g, upperBarb.x, upperBarb.y, upperBarb.z,
                    upperTip.x, upperTip.y, upperTip.z, shades, alignZ);

            // line on the other side of the axis
            DPoint3 lowerStart = new DPoint3(p1.x - dy*dh, p1.y + dx*dh, p1.z);
            // For type 3 the lower half head sits at the p1 end and its barb points back toward
            // p1, so the two halves face opposite ways.
            DPoint3 lowerEnd = new DPoint3(p2.x - dy*dh, p2.y + dx*dh, p2.z);
            DPoint3 lowerTip = (arrowType == 2) ? p2 : lowerStart;
            DPoint3 lowerBarb = (arrowType == 2)
                    ? new DPoint3(lowerTip.x-dx*dc-dy*dl, lowerTip.y-dy*dc+dx*dl, lowerTip.z-dz*dc)
                    : new DPoint3(lowerTip.x+dx*dc-dy*dl, lowerTip.y+dy*dc+dx*dl, lowerTip.z+dz*dc);
            DPoint3 lowerLineEnd = (arrowType == 2)
                    ? new DPoint3(lowerEnd.x-dx*dd, lowerEnd.y-dy*dd, lowerEnd.z-dz*dd)
                    : lowerEnd;
            drawLine(g, lowerStart.x, lowerStart.y, lowerStart.z,
                    lowerLineEnd.x, lowerLineEnd.y, lowerLineEnd.z, shades, alignZ);
            drawLine(g, lowerBarb.x, lowerBarb.y, lowerBarb.z,
                    lowerTip.x, lowerTip.y, lowerTip.z, shades, alignZ);
            break;
        }
        // Any other arrow type draws nothing, though antialiasing is still toggled.
        default:
            break;
        }
        common.setAntialiasing(g, false);
    }

    /**
     * Draws the arrow head going from p1 to p2.
     * @param g   grphics
     * @param p1  tail
     * @param p2  head
     * @param halfWidth  half width of the arrowhead
     * @param polyX      array of x coordinates describing the
     *                   polygon of the long kite of the arrowhead,
     *                   containing 4 points.
     * @param polyY      array of y coordinates of the arrowhead array.
     * @param flags      a combination of ARROW_HALF constants
     * @return the arrowhead polygon: polyX and polyY
     */
    public static double[][] drawArrowHead
           (Graphics g, DPoint3 p1, DPoint3 p2, double halfWidth,
            double[] polyX, double[] polyY, int flags, boolean equalHalves) {
        // The 2D projection of p1-p2 sets the head direction; p2 is the tip and p1 the middle of
        // the base.
        double dx = p2.x-p1.x, dy = p2.y-p1.y, dz = p2.z-p1.z;
        double x2 = p2.x, y2 = p2.y, z2 = p2.z;
        double x1 = p1.x, y1 = p1.y, z1 = p1.z;

        double l = Math.sqrt(dx*dx+dy*dy);
        if (l != 0) {
            // Scaling by the 3D/2D length ratio makes the half width halfWidth times the 3D length
            // of p1-p2: p1 = (0,0,0), p2 = (9,0,0) and halfWidth = 2/9 give base corners 2 units
            // off the axis.
            halfWidth *= Math.sqrt(dx*dx+dy*dy+dz*dz)/l;
        }
        double mx1 = x1 - dy*halfWidth, my1 = y1 + dx*halfWidth;
        double mx2 = x1 + dy*halfWidth, my2 = y1 - dx*halfWidth;

        flags = flags&ARROW_HALF_MASK;
        // Slots 0 and 3 both hold the tip so the 4-point polygon closes on itself.
        polyX[3] = x2;
        polyX[0] = x2;
        polyY[3] = y2;
        polyY[0] = y2;
        // A half flag keeps only one base corner and collapses the other onto the base middle;
        // with both half bits set both corners collapse.
        if (flags == ARROW_HALF_LEFT || flags == 0) {
            polyX[1] = mx2;
            polyY[1] = my2;
        } else {
            polyX[1] = x1;
            polyY[1] = y1;
        }
        if (flags == ARROW_HALF_RIGHT || flags == 0) {
            polyX[2] = mx1;
            polyY[2] = my1;
        } else {
            polyX[2] = x1;
            polyY[2] = y1;
        }
        // Only the outline is drawn here, and the same arrays the caller passed are returned.
        GraphicsUtil.drawPolygon(g, polyX, polyY, 4);
        double[][] result = new double[2][];
        result[0] = polyX;
        result[1] = polyY;
        return result;
    }


    /**
     * Fills polyX and polyY with the head polygon by the same rules as the 8-argument
     * drawArrowHead but draws nothing; both arrays need at least 4 slots.
     */
    public static void calculateArrowHead(Graphics g, DPoint3 p1, DPoint3 p2, double halfWidth, double[] polyX, double[] polyY, int flags) {
        double dx = p2.x-p1.x, dy = p2.y-p1.y, dz = p2.z-p1.z;
        double x2 = p2.x, y2 = p2.y, z2 = p2.z;
        double x1 = p1.x, y1 = p1.y, z1 = p1.z;

        double l = Math.sqrt(dx*dx+dy*dy);
        if (l != 0) {
            halfWidth *= Math.sqrt(dx*dx+dy*dy+dz*dz)/l;
        }
        double mx1 = x1 - dy*halfWidth, my1 = y1 + dx*halfWidth;
        double mx2 = x1 + dy*halfWidth, my2 = y1 - dx*halfWidth;

        flags = flags&ARROW_HALF_MASK;
        polyX[3] = x2;
        polyX[0] = x2;
        polyY[3] = y2;
        polyY[0] = y2;
        if (flags == ARROW_HALF_LEFT || flags == 0) {
            polyX[1] = mx2;
            polyY[1] = my2;
        } else {
            polyX[1] = x1;
            polyY[1] = y1;
        }
        if (flags == ARROW_HALF_RIGHT || flags == 0) {
            polyX[2] = mx1;
            polyY[2] = my1;
        } else {
            polyX[2] = x1;
            polyY[2] = y1;
        }
    }


    /**
     * Fills the first three points (tip and both base corners) as a triangle, then outlines the
     * closed four-point polygon.
     */
    public static void drawArrowHead
           (Graphics g, DPoint3 p1, DPoint3 p2, double halfWidth,
            double[] polyX, double[] polyY, int flags) {
        calculateArrowHead(g, p1,p2,halfWidth,polyX, polyY, flags);
        GraphicsUtil.fillPolygon(g, polyX, polyY, 3);
        GraphicsUtil.drawPolygon(g, polyX, polyY, 4);
    }

    /**
     * Fills a solid triangle from the atom to the two far corners, with each coordinate rounded to
     * whole pixels. endColors[0] is used when set and the previous color is restored; otherwise
     * the current color is used.
     */
    public void paintBondUp
    (Graphics2D g2,
     DPoint3 atomCoord,
     double x, double y, double x2, double y2) {

        final int x3[] = { 0, 0, 0 };
        final int y3[] = { 0, 0, 0 };

        x3[0] = (int) Math.round(atomCoord.x);
        y3[0] = (int) Math.round(atomCoord.y);

        x3[1] = (int) Math.round(x);
        y3[1] = (int) Math.round(y);

        x3[2] = (int) Math.round(x2);
        y3[2] = (int) Math.round(y2);



        Color c0 = endColors[0];
        Color c1 = endColors[1];

        if (c0 != null) {
            Color oldC = g2.getColor();
            g2.setColor(c0);
            g2.fillPolygon(x3, y3, 3);
            g2.setColor(oldC);
        } else {
            g2.fillPolygon(x3, y3, 3);
        }

    }

    /**
     * Draws a hatched wedge of cross lines through the given linePainter. i runs from the far end
     * toward the atom, and each line's half length (nx,ny) is scaled by i/length, or by 1 - that
     * ratio when selected, which turns the taper around.
     */
    public void paintBondDown
    (Graphics2D g2, LinePainter linePainter, Shades shades,
     boolean alignZ, int renderingStyle, boolean selected,
     DPoint3 atomCoord,
     double xDiff, double yDiff, double wedgeLineLen, double nx, double ny) {

        int len = (int) Math.round(wedgeLineLen);
        // Spacing is 2.5 thicknesses rounded, at least 2; thickness 1 gives inc 3, so a length of
        // 10 puts lines at i = 10, 7, 4, 1.
        int inc = (int) Math.round(2.5 * lineThickness + .5);

        inc = Math.max(inc, 2);

        for (int i = len; i >= 0; i -= inc) {
            double rate = i / wedgeLineLen;
            double r2 = selected ? 1.0 - rate : rate;
            double x1 = atomCoord.x + xDiff * rate;
            double y1 = atomCoord.y + yDiff * rate;
            double dx = nx * r2;
            double dy = ny * r2;
            linePainter.drawLine(g2, x1 + dx, y1 + dy, 0, x1 - dx, y1 - dy, 0,
                                 shades, alignZ);
        }
    }


    /**
     * Draws cross lines along the bond with solid colors. The end colors are cleared for the
     * duration so drawLine does not split each short cross line into halves, and they are restored
     * at the end.
     */
    public void paintBondDashedCoordinative(Graphics2D g2, Shades shades,
            boolean alignZ, double nn, DPoint3 atomCoord, DPoint3 neigAtomCoord) {

        Color c0 = endColors[0];
        Color c1 = endColors[1];

        Color oldC = g2.getColor();
        endColors[0] = null;
        endColors[1] = null;

        double dx = neigAtomCoord.x - atomCoord.x;
        double dy = neigAtomCoord.y - atomCoord.y;

        double wedgeLineLen = Math.sqrt(dx * dx + dy * dy);

        int len = (int) Math.round(wedgeLineLen);

        int siz2 = len / 2;


        // (xx,yy) is the unit normal times nn. It is then scaled by delta, about 1/5 (len/5 over
        // the length), so each cross line spans about 2*nn/5. Length 20 gives xin 4 and delta 0.2.
        double xx = nn * (dy / wedgeLineLen);
        double yy = -nn * (dx / wedgeLineLen);

        int xin = len / 5;
        double delta = ((double)xin) / wedgeLineLen;
        xx *= delta;
        yy *= delta;


        int inc = (int) Math.round(2.5 * lineThickness + .5);
        inc = Math.max(inc, 2);

        // Lines are drawn from the neighbour end back, so the first half drawn uses c1 and the
        // color switches to c0 once i reaches len/2. On the stroke path drawLine draws in this
        // current color.
        if (c1 != null) {
            g2.setColor(c1);
        }
        for (int i = len; i >= 0; i -= inc) {
            double rate = ((double)i) / wedgeLineLen;
            double x1 = atomCoord.x + dx * rate;
            double y1 = atomCoord.y + dy * rate;


            if (i <= siz2) {
                if (c0 != null) {
                    g2.setColor(c0);
                }
            }

            drawLine(g2, x1 + xx, y1 + yy, 0,
                        x1 - xx, y1 - yy, 0,
                        shades, alignZ);
        }

        endColors[0] = c0;
        endColors[1] = c1;
        g2.setColor(oldC);
    }






    /**
     * Draws a zigzag from the atom outward: each step draws a line from a point on the +n side at
     * i to a point on the -n side at i-inc, then links the previous -n point to the new +n point.
     * The sideways offset grows with distance from the atom.
     */
    public void paintBondEither(Graphics2D g2, LinePainter linePainter, Shades shades,
            boolean alignZ, int renderingStyle,
            DPoint3 atomCoord,
            double atomSize, double xDiff, double yDiff, double wedgeLineLen, double nx, double ny) {

        int len = (int) (wedgeLineLen + .5);

        // Step is three quarters of the atom size rounded, at least 1; length 12 and inc 3 give
        // steps at i = 12 and 6, so the lines are 12→9, 6→3 and the link 9→6.
        int inc = (int) (.75 * atomSize + .5);
        if (inc < 1) {
            inc = 1;
        }
        // prevLineRight keeps the x and prevLineLeft the y of the previous -n point.
        double prevLineRight = 0;
        double prevLineLeft = 0;
        for (int i = len; i >= inc; i -= 2 * inc) {
            double rate = i / wedgeLineLen;
            double ratu = (i - inc) / wedgeLineLen;

            double xl = atomCoord.x
                        + (xDiff + nx) * rate;
            double yl = atomCoord.y + (yDiff + ny) * rate;
            double xr = atomCoord.x + (xDiff - nx) * ratu;
            double yr = atomCoord.y + (yDiff - ny) * ratu;

            drawLine(g2, xl, yl, 0, xr, yr, 0, shades, alignZ);
            // The first step has no previous point, so the link is skipped.
            if (i < len) {
                drawLine(g2, prevLineRight, prevLineLeft, 0, xl, yl, 0,
                        shades, alignZ);
            }
            prevLineRight = xr;
            prevLineLeft = yr;
        }
    }










    /**
     * Draws strip i of lw across the line as a filled, outlined quadrilateral in one shade. The
     * strip spans offsets wmin to wplus along the normal, centred at w = i + 0.5 - lw/2. Each edge
     * is slid along the line by the height of a circle of radius lw/2 at that offset, times hx/hy.
     */
    private void drawLine0(int i, int lw,
                           double x1, double y1,
                           double dx, double dy,
                           double dz2,
                           double nx, double ny,
                           double hx, double hy,
                           Shades shades,
                           Graphics g,
                           boolean addToPath,
                           boolean alignZ) {
        double w = (i+0.5) - 0.5*lw;
        double wmin = w-0.5;
        double wplus = w+0.5;
        // Circle height squared at each edge; a negative value, which falls outside the circle,
        // gives height 0.
        double hminsq = 0.25*lw*lw-wmin*wmin;
        double hplussq = 0.25*lw*lw-wplus*wplus;
        double hmin = (hminsq > 0) ? Math.sqrt(hminsq) : 0;
        double hplus = (hplussq > 0) ? Math.sqrt(hplussq) : 0;
        double x = x1-wmin*nx-hmin*hx;
        double y = y1-wmin*ny-hmin*hy;

        double x4 = x1-wplus*nx-hplus*hx;
        double y4 = y1-wplus*ny-hplus*hy;

        // fi is the strip centre offset scaled to [-1,1]; the shade falls off toward the rim and
        // with the z slope. For lw = 4 and dz2 = 0, strip 0 (fi = -0.75) gets 0.2+0.8*0.661 ≈ 0.73
        // and strip 1 (fi = -0.25) ≈ 0.97.
        double fi = 2 * w/lw;
        double shade = (0.2+0.8*(-(-Math.sqrt(1-fi*fi)*(1-dz2*dz2))));
        if (shade < 0){
            shade = 0;
        }

        g.setColor(shades.getColor(shade));
        linePolyX[0] = x;
        linePolyY[0] = y;
        linePolyX[1] = x+dx;
        linePolyY[1] = y+dy;
        linePolyX[2] = x4+dx;
        linePolyY[2] = y4+dy;
        linePolyX[3] = x4;
        linePolyY[3] = y4;

        // The fill is drawn without antialiasing; antialiasing is turned on only for the outline
        // and only when alignZ is set.
        common.setAntialiasing(g, false);
        GraphicsUtil.fillPolygon(g, linePolyX, linePolyY, 4);
        if (alignZ) {
            common.setAntialiasing(g, alignZ);
        }
        GraphicsUtil.drawPolygon(g, linePolyX, linePolyY, 4);
        // Strips drawn with addToPath record points. The start-side points go to
        // slots i and the mirrored end-side points go to slots lw+i. tmpPolyX/Y must therefore
        // hold at least 2*lw entries, which drawLine ensures.
        if (addToPath) {
            tmpPolyX[i] = linePolyX[1];
            tmpPolyY[i] = linePolyY[1];
            tmpPolyX[lw+i] = x1+dx+(x1-x);
            tmpPolyY[lw+i] = y1+dy+(y1-y);
        }
    }

    private static boolean isNaN(double a) {
        // NaN is the only double not equal to itself.
        return a != a;
    }


    /**
     * Draws the reacting center marks of the given status across the bond.
     */
    public void drawReactingCenter(Graphics g, double x1, double y1, double z1, double x2, double y2, double z2, Shades shades, boolean alignZ, int reactingCenterStatus) {
        double divide = 4.5;
        double normalization = 0.8, normalization2 = 0.7;
        // (normalMoveUpY, -normalMoveUpX) is a normal to the bond with length bond/4.5; top and
        // bot are the midpoint shifted either way along it.
        double normalMoveUpX = (x2-x1)/divide, normalMoveUpY = (y2-y1)/divide;
        double xMidAtom = (x1+x2)/2, yMidAtom = (y1+y2)/2;
        double xtop = xMidAtom+normalMoveUpY, ytop = yMidAtom-normalMoveUpX;
        double xbot = xMidAtom-normalMoveUpY, ybot = yMidAtom+normalMoveUpX;
        // Weighted points along the bond from the first atom: xX1 at 0.8/1.8 ≈ 44%, xX2 at 0.7/1.7
        // ≈ 41% and xX3 at 1/1.7 ≈ 59%, so xX2 and xX3 sit symmetrically about the midpoint.
        double xX1 = (x1+normalization*x2)/(1+normalization);
        double yX1 = (y1+normalization*y2)/(1+normalization);
        double xX2 = (x1+normalization2*x2)/(1+normalization2);
        double yX2 = (y1+normalization2*y2)/(1+normalization2);
        double xX3 = (x1+1/normalization2*x2)/(1+1/normalization2);
        double yX3 = (y1+1/normalization2*y2)/(1+1/normalization2);

        // Each handled status draws a fixed pattern: 12288 one cross line through the midpoint,
        // 8192 two cross lines at 44% and 59%, 16384 three at 41%, 50% and 59%, 20480 an X between
        // 44% and 59%, and 4096 two outer strokes with two short strokes between 41% and 59%.
        // Other values draw nothing.
        if (reactingCenterStatus > 0) {
            switch (reactingCenterStatus) {
                case 4096:
                    drawLine(g, xtop, ytop, z1, xX2-normalMoveUpY, yX2+normalMoveUpX, z2, shades, alignZ);
                    drawLine(g, xX3+normalMoveUpY, yX3-normalMoveUpX, z1, xbot, ybot, z2, shades, alignZ);
                    drawLine(g, xX2+normalMoveUpY/2, yX2-normalMoveUpX/2, z1, xX3+normalMoveUpY/2, yX3-normalMoveUpX/2, z2, shades, alignZ);
                    drawLine(g, xX2-normalMoveUpY/2, yX2+normalMoveUpX/2, z1, xX3-normalMoveUpY/2, yX3+normalMoveUpX/2, z2, shades, alignZ);
                    break;
                case 8192:
                    drawLine(g, xX1+normalMoveUpY, yX1-normalMoveUpX, z1, xX1-normalMoveUpY, yX1+normalMoveUpX, z2, shades, alignZ);
                    drawLine(g, xX3+normalMoveUpY, yX3-normalMoveUpX, z1, xX3-normalMoveUpY, yX3+normalMoveUpX, z2, shades, alignZ);
                    break;
                case 12288:
                    drawLine(g, xtop, ytop, z1, xbot, ybot, z2, shades, alignZ);
                    break;
                case 16384:
                    drawLine(g, xX2+normalMoveUpY, yX2-normalMoveUpX, z1, xX2-normalMoveUpY, yX2+normalMoveUpX, z2, shades, alignZ);
                    drawLine(g, xX3+normalMoveUpY, yX3-normalMoveUpX, z1, xX3-normalMoveUpY, yX3+normalMoveUpX, z2, shades, alignZ);
                    drawLine(g, xtop, ytop, z1, xbot, ybot, z2, shades, alignZ);
                    break;
                case 20480:
                    drawLine(g, xX1+normalMoveUpY, yX1-normalMoveUpX, z1, xX3-normalMoveUpY, yX3+normalMoveUpX, z2, shades, alignZ);
                    drawLine(g, xX3+normalMoveUpY, yX3-normalMoveUpX, z1, xX1-normalMoveUpY, yX1+normalMoveUpX, z2, shades, alignZ);
                    break;
                default:
                    break;
            }
        }
    }



    /**
     * Fills a quadrilateral through the points in the order (xRight,yRight), (xRight2,yRight2),
     * (x_Right3,y_Right3), (x_Left,y_Left), each rounded to whole pixels. It uses endColors[0]
     * when set and restores the previous color afterwards.
     */
    public void paintBoldBond(Graphics2D g2,
                              double xRight, double yRight, double x_Left, double y_Left,
                              double xRight2, double yRight2, double x_Right3, double y_Right3) {

        final int xPoly[] = {
            0, 0, 0, 0};
        final int yPoly[] = {
            0, 0, 0, 0};

        xPoly[0] = (int) Math.round(xRight);
        yPoly[0] = (int) Math.round(yRight);

        xPoly[1] = (int) Math.round(xRight2);
        yPoly[1] = (int) Math.round(yRight2);

        xPoly[2] = (int) Math.round(x_Right3);
        yPoly[2] = (int) Math.round(y_Right3);

        xPoly[3] = (int) Math.round(x_Left);
        yPoly[3] = (int) Math.round(y_Left);

        Color c0 = endColors[0];

        if (c0 != null) {
            Color oldC = g2.getColor();
            g2.setColor(c0);
            g2.fillPolygon(xPoly, yPoly, 4);
            g2.setColor(oldC);
        } else {
            g2.fillPolygon(xPoly, yPoly, 4);
        }
    }
}
