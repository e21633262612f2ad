/*
 * Rounded-corner rectangle shape that adds two corner radii (arcWidth, arcHeight) to the inherited
 * rectangle, exposes them as string attributes, and saves them through custom serialization. paint
 * projects the four corners through the converted transform and then takes one of three paths: an
 * axis-aligned rounded rectangle drawn at the top-left corner, a rotated one drawn by turning the
 * Graphics2D about corner 0, or a skewed one drawn arc by arc with paint3DArc and joined by
 * straight lines between the returned arc endpoints. The skewed path swaps the two radius fields
 * on the instance while painting and swaps them back afterwards. Reference point indices below 8
 * come from the superclass, and indices 8 to 11 are inner points placed near each corner from the
 * radii.
 */
package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class MRoundedRectangle extends MRectangle {
    /**
     * Corner radius in shape units; paint multiplies it by 50 (or by 25 and a sine factor in the
     * skewed path), and a value of zero is reported as an absent attribute.
     */
    private double arcWidth = 0.0;
    private double arcHeight = 0.0;

    /**
     * Both corners start at the origin with no background, and both radii stay zero, so the
     * corners are square.
     */
    public MRoundedRectangle() {
        this(new MPoint(0.0, 0.0, 0.0), new MPoint(0.0, 0.0, 0.0), (Color)null);
    }

    public MRoundedRectangle(MPoint p1, MPoint p2) {
        this(p1, p2, (Color)null);
    }

    public MRoundedRectangle(MPoint p1, MPoint p2, double arcWidth, double arcHeight) {
        this(p1, p2, arcWidth, arcHeight, (Color)null);
    }

    /**
     * The radii keep their zero defaults, and null is passed to the superclass for its second
     * colour.
     */
    public MRoundedRectangle(MPoint p1, MPoint p2, Color background) {
        super(p1, p2, background, (Color)null);
    }

    public MRoundedRectangle(MPoint p1, MPoint p2, double arcWidth, double arcHeight, Color background) {
        super(p1, p2, background, (Color)null);
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
    }

    /**
     * Copy constructor behind clone; the superclass copies the rectangle state first, then the two
     * radii are copied.
     */
    protected MRoundedRectangle(MRoundedRectangle r) {
        super(r);
        this.arcWidth = r.arcWidth;
        this.arcHeight = r.arcHeight;
    }

    @Override
    public Object clone() {
        return new MRoundedRectangle(this);
    }

    public void setArcWidth(double arcWidth) {
        this.arcWidth = arcWidth;
    }

    public void setArcHeight(double arcHeight) {
        this.arcHeight = arcHeight;
    }

    public void setCornersRadius(double arcWidth, double arcHeight) {
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
    }

    /**
     * Adds the deltas with no clamping, so radii 1 and 1 corrected by -2 and 0 become -1 and 1.
     */
    public void correctCornersRadius(double dx, double dy) {
        this.arcWidth += dx;
        this.arcHeight += dy;
    }

    @Override
    public void addAttributeKeys(List<String> vAtt) {
        // The superclass keys come first and the two radius keys are appended after them, in that
        // order.
        super.addAttributeKeys(vAtt);
        vAtt.add("arcWidth");
        vAtt.add("arcHeight");
    }

    @Override
    public String getAttribute(String key) {
        if (key.equalsIgnoreCase("arcWidth")) {
            // Zero maps to null so an unset radius is left out; a radius of 0.5 is returned as
            // "0.5".
            return this.arcWidth != 0.0 ? String.valueOf(this.arcWidth) : null;
        } else if (key.equalsIgnoreCase("arcHeight")) {
            return this.arcHeight != 0.0 ? String.valueOf(this.arcHeight) : null;
        } else {
            return super.getAttribute(key);
        }
    }

    @Override
    public void setAttribute(String key, String value) {
        if (key.equalsIgnoreCase("arcWidth")) {
            // Keys match without regard to case; a value that is not a number makes Double.valueOf
            // throw NumberFormatException before any field changes.
            this.setArcWidth(Double.valueOf(value));
        } else if (key.equalsIgnoreCase("arcHeight")) {
            this.setArcHeight(Double.valueOf(value));
        } else {
            super.setAttribute(key, value);
        }
    }

    @Override
    public boolean containsPoint(DPoint3 pt, CTransform3D trans) {
        // Hit test against the clip shape built for this transform; only x and y are checked, so z
        // is ignored.
        return this.getClip(trans).contains(pt.x, pt.y);
    }

    @Override
    public void paint(Graphics2D g2, CTransform3D trans, int flags, Color col, Color selectCol, Color hiliteCol, boolean noFlip3D) {
        // The corners are projected in index order 0 to 3, and later steps depend on 0 and 2 being
        // opposite corners.
        trans = this.convertTransform(trans, true);
        Color background = this.getBackground();
        Color gcol = g2.getColor();
        double[] xx = new double[4];
        double[] yy = new double[4];
        DPoint3 p = new DPoint3(0.0, 0.0, 0.0);
        int i;
        for(i = 0; i < 4; ++i) {
            this.getPoint(i).getLocation(p, trans);
            xx[i] = p.x;
            yy[i] = p.y;
        }

        // Sizes come from the diagonal corners 0 and 2; abs keeps them positive whichever way the
        // corners lie on screen.
        double sx = Math.abs(xx[2] - xx[0]);
        double sy = Math.abs(yy[2] - yy[0]);
        // Exact equality means edge 0–1 is precisely horizontal; any slope at all sends drawing to
        // the rotated or skewed paths.
        if (yy[0] == yy[1]) {
            // axis-aligned: pick the top-left corner as the origin
            i = 0;
            // With y growing downward, corner 1 to the left and corner 3 below make corner 1 the
            // top-left; the default 0 covers corner 1 to the right and corner 3 below.
            if (xx[1] < xx[0] && yy[3] > yy[0]) {
                i = 1;
            }

            // Corner 1 to the right and corner 3 above make corner 3 the top-left; both to the
            // left and above make it corner 2.
            if (xx[1] > xx[0] && yy[3] < yy[0]) {
                i = 3;
            }

            if (xx[1] < xx[0] && yy[3] < yy[0]) {
                i = 2;
            }

            if (background != null && this.hasFace()) {
                g2.setColor(background);
                // The face is filled before the outline so the outline is drawn over its edge.
                GraphicsUtil.fillRoundRect(g2, xx[i], yy[i], sx, sy, this.arcWidth * 50.0, this.arcHeight * 50.0);
            }

            if (this.hasOutline()) {
                if ((flags & PAINT_ANTIALIAS) != 0) {
                    GraphicsUtil.setAntialias(g2, true);
                }

                // A selected shape uses selectCol, otherwise the line colour; either one falls
                // back to col when null.
                Color c = this.isSelected() ? selectCol : this.getLineColor();
                if (c == null) {
                    c = col;
                }

                g2.setColor(c);
                // Thickness is scaled by the absolute transform scale so the line width follows
                // zoom; the previous stroke is saved and put back after drawing.
                double d = this.getThickness() * Math.abs(trans.getScale());
                BasicStroke stroke = new BasicStroke((float)d, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
                Stroke s = g2.getStroke();
                g2.setStroke(stroke);
                GraphicsUtil.drawRoundRect(g2, xx[i], yy[i], sx, sy, this.arcWidth * 50.0, this.arcHeight * 50.0);
                if ((flags & PAINT_ANTIALIAS) != 0) {
                    GraphicsUtil.setAntialias(g2, false);
                }

                g2.setStroke(s);
            }
        } else {
            double[] x = new double[4];
            double[] y = new double[4];
            // Finds the topmost corner h (smallest y); on a tie the lower index is kept.
            double minY = yy[0];
            int h = 0;

            int flip;
            for(flip = 1; flip < 4; ++flip) {
                if (yy[flip] < minY) {
                    minY = yy[flip];
                    h = flip;
                }
            }

            // reorder corners so that the topmost one comes first
            for(flip = 0; flip < 4; ++flip) {
                // The mask wraps the index, so h = 2 gives the order 2, 3, 0, 1.
                x[flip] = xx[(h + flip & 3)];
                y[flip] = yy[(h + flip & 3)];
            }

            // p still holds corner 3 from the projection loop, so this compares its angle2D values
            // toward the two ends of the diagonal; the tolerance is 0.1 radian per unit of
            // thickness.
            double diagAngle = p.angle2D(xx[0], yy[0]) - p.angle2D(xx[2], yy[2]);
            double delta = 0.1 * this.getThickness();
            // right angle at the corner: the rectangle is only rotated, not skewed
            if ((diagAngle <= Math.PI / 2D + delta && diagAngle >= Math.PI / 2D - delta || diagAngle <= Math.PI * 3D / 2D + delta && diagAngle >= Math.PI * 3D / 2D - delta || diagAngle <= -Math.PI / 2D + delta && diagAngle >= -Math.PI / 2D - delta) && !noFlip3D) {
                p.x = x[0];
                p.y = y[0];
                double x0;
                double y0;
                // Seen from the topmost corner, if the neighbour in x[1] gives the larger angle2D
                // than x[3], corners 0 and 2 are swapped in xx and yy before the sizes are
                // measured.
                if (p.angle2D(x[1], y[1]) > p.angle2D(x[3], y[3])) {
                    x0 = xx[0];
                    y0 = yy[0];
                    xx[0] = xx[2];
                    yy[0] = yy[2];
                    xx[2] = x0;
                    yy[2] = y0;
                }

                // x0 and y0 are reused here as the width (edge 0–1) and height (edge 3–0) of the
                // rectangle to draw.
                x0 = Math.hypot(xx[1] - xx[0], yy[1] - yy[0]);
                y0 = Math.hypot(xx[0] - xx[3], yy[0] - yy[3]);
                // cent is the midpoint of edge 3–0 and the target is the centre of the diagonal
                // 0–2; in a rectangle that direction runs parallel to edge 0–1, and rotating about
                // corner 0 by its angle lets an unrotated round rect be drawn there.
                DPoint3 cent = new DPoint3(xx[3] + (xx[0] - xx[3]) / 2.0, yy[3] + (yy[0] - yy[3]) / 2.0, 0.0);
                double rotAngle = cent.angle2D((xx[0] + xx[2]) / 2.0, (yy[0] + yy[2]) / 2.0);
                g2.rotate(rotAngle, xx[0], yy[0]);
                if (background != null && this.hasFace()) {
                    g2.setColor(background);
                    GraphicsUtil.fillRoundRect(g2, xx[0], yy[0], x0, y0, this.arcWidth * 50.0, this.arcHeight * 50.0);
                }

                if (this.hasOutline()) {
                    if ((flags & PAINT_ANTIALIAS) != 0) {
                        GraphicsUtil.setAntialias(g2, true);
                    }

                    Color col2 = this.isSelected() ? selectCol : this.getLineColor();
                    if (col2 == null) {
                        col2 = col;
                    }

                    g2.setColor(col2);
                    double d2 = this.getThickness() * Math.abs(trans.getScale());
                    BasicStroke s2 = new BasicStroke((float)d2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
                    Stroke s3 = g2.getStroke();
                    g2.setStroke(s2);
                    GraphicsUtil.drawRoundRect(g2, xx[0], yy[0], x0, y0, this.arcWidth * 50.0, this.arcHeight * 50.0);
                    if ((flags & PAINT_ANTIALIAS) != 0) {
                        GraphicsUtil.setAntialias(g2, false);
                    }

                    g2.setStroke(s3);
                }

                // The opposite rotation about the same point puts the Graphics2D transform back
                // for the highlight and for later callers.
                g2.rotate(-rotAngle, xx[0], yy[0]);
            } else {
                boolean flip3D = false;
                // The longer edge from h goes into slot 1 and the shorter into slot 3; flip3D
                // depends on h's parity, so h = 1 with the edge to corner 2 longer sets it.
                if (Math.hypot(xx[h] - xx[h + 1 & 3], yy[h] - yy[h + 1 & 3]) > Math.hypot(xx[h] - xx[h + 3 & 3], yy[h] - yy[h + 3 & 3])) {
                    x[1] = xx[h + 1 & 3];
                    y[1] = yy[h + 1 & 3];
                    x[3] = xx[h + 3 & 3];
                    y[3] = yy[h + 3 & 3];
                    if ((h & 1) == 1) {
                        flip3D = true;
                    }
                } else {
                    x[1] = xx[h + 3 & 3];
                    y[1] = yy[h + 3 & 3];
                    x[3] = xx[h + 1 & 3];
                    y[3] = yy[h + 1 & 3];
                    if ((h & 1) == 0) {
                        flip3D = true;
                    }
                }

                p.x = x[0];
                p.y = y[0];
                // Width and height are the edge lengths from the topmost corner to its two
                // neighbours as now ordered.
                double width = Math.hypot(x[0] - x[1], y[0] - y[1]);
                double height = Math.hypot(x[0] - x[3], y[0] - y[3]);
                // Two edge-direction angles from the top corner, passed to the fill and to each
                // arc; when the first edge's angle2D is below angle[1], both are mirrored and the
                // step signs change to stepX -1 and stepY 0.
                double[] angle = new double[]{Math.PI - p.angle2D(x[1], y[1]), p.angle2D(x[3], y[3])};
                int stepX = 1;
                int stepY = 1;
                if (p.angle2D(x[1], y[1]) < angle[1]) {
                    angle[0] = Math.PI - angle[0];
                    angle[1] = Math.PI - angle[1];
                    stepX = -1;
                    stepY = 0;
                }

                // Per-corner sign pair, advanced at the end of each arc loop pass; it starts as
                // (-1, 1) for corner 0.
                int oldStepX = -1;
                int oldStepY = 1;
                boolean changedArc = false;
                // temporarily swap the radii so that arcWidth is the larger one
                if (this.arcHeight >= this.arcWidth) {
                    // Equal radii also swap, which leaves the values unchanged but still inverts
                    // flip3D.
                    flip3D = !flip3D;
                    double tmp = this.arcHeight;
                    this.arcHeight = this.arcWidth;
                    this.arcWidth = tmp;
                    changedArc = true;
                }

                if (background != null && this.hasFace()) {
                    g2.setColor(background);
                    // The fill and paint3DArc both read the swapped fields directly, which is why
                    // the swap has to happen before either call.
                    GraphicsUtil.fillRoundRect3D(g2, this.arcWidth, this.arcHeight, width, height, angle[0], angle[1], x, y, flip3D, stepX, stepY);
                }

                if (this.hasOutline()) {
                    if ((flags & PAINT_ANTIALIAS) != 0) {
                        GraphicsUtil.setAntialias(g2, true);
                    }

                    Color col2 = this.isSelected() ? selectCol : this.getLineColor();
                    if (col2 == null) {
                        col2 = col;
                    }

                    g2.setColor(col2);
                    double d3 = this.getThickness() * Math.abs(trans.getScale());
                    BasicStroke stroke = new BasicStroke((float)d3, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
                    Stroke s4 = g2.getStroke();
                    g2.setStroke(stroke);
                    // Arc endpoints indexed [corner][end]; odd corners store the returned pairs in
                    // the opposite slot order so that slots 0 and 1 line up with the edges drawn
                    // below.
                    double[][] x2 = new double[4][2];
                    double[][] y2 = new double[4][2];

                    for(int j = 0; j < 4; ++j) {
                        double[] xy = this.paint3DArc(g2, width, height, x[j], y[j], j, flip3D, stepX, stepY, oldStepX, oldStepY, angle[0], angle[1]);
                        if (xy.length == 4) {
                            if (j != 1 && j != 3) {
                                x2[j][1] = xy[0];
                                y2[j][1] = xy[1];
                                x2[j][0] = xy[2];
                                y2[j][0] = xy[3];
                            } else {
                                x2[j][0] = xy[0];
                                y2[j][0] = xy[1];
                                x2[j][1] = xy[2];
                                y2[j][1] = xy[3];
                            }
                        }

                        // Tracing the updates, corners 0 to 3 receive the sign pairs (-1, 1), (1,
                        // 1), (1, -1) and (-1, -1).
                        oldStepX = oldStepY;
                        if (j == 1) {
                            oldStepY = -1;
                        }
                    }

                    // straight edges between the arc endpoints
                    for(int j = 0; j < 2; ++j) {
                        // With j = 0, slot 0 joins corners 0–1 and 2–3; with j = 1, slot 1 joins
                        // corners 1–2 and 3–0, which closes the four sides.
                        GraphicsUtil.drawLine(g2, x2[j][j], y2[j][j], x2[j + 1][j], y2[j + 1][j]);
                        GraphicsUtil.drawLine(g2, x2[j + 2][j], y2[j + 2][j], x2[j + 3 & 3][j], y2[j + 3 & 3][j]);
                    }

                    if ((flags & PAINT_ANTIALIAS) != 0) {
                        GraphicsUtil.setAntialias(g2, false);
                    }

                    g2.setStroke(s4);
                }

                // Swapping back restores the caller's arcWidth and arcHeight, since the radius
                // fields belong to the shape and not to this paint call.
                if (changedArc) {
                    double tmp = this.arcHeight;
                    this.arcHeight = this.arcWidth;
                    this.arcWidth = tmp;
                }
            }
        }

        // The highlight is painted after every path, and then the Graphics2D colour is returned to
        // the one it had on entry.
        this.paintHilight(g2, trans, flags, col, selectCol, hiliteCol);
        g2.setColor(gcol);
    }

    /**
     * Draws one skewed corner arc and returns the endpoints of the adjacent edges.
     */
    private double[] paint3DArc(Graphics2D g2, double width, double height, double x0, double y0, int cornerId, boolean flip3D, int stepX, int stepY, int oldStepX, int oldStepY, double arc, double arc2) {
        double[] pp = new double[4];
        // Even corners use the supplement of the summed edge angles and odd corners use the sum
        // itself.
        double angle = (cornerId & 1) == 0 ? Math.PI - (arc + arc2) : arc + arc2;
        // The factor runs from 0.5 to 1, so a radius of 1 gives 25 at angle π/2 and 12.5 at angle
        // 0.
        double arcH3D = this.arcHeight * 25.0 * (0.5 + Math.abs(Math.sin(angle) / 2.0));
        double arcW3D = this.arcWidth * 25.0 * (0.5 + Math.abs(Math.sin(angle) / 2.0));
        // Shrinks both radii in proportion when one does not fit; height 20 with arcH3D 25 and
        // arcW3D 30 gives 10 and 12. With flip3D set, the checks pair the radii with the other
        // side.
        if (height < 2.0 * arcH3D && !flip3D) {
            arcW3D = height / (arcH3D * 2.0) * arcW3D;
            arcH3D = height / 2.0;
        }

        if (width < 2.0 * arcW3D && !flip3D) {
            arcH3D = width / (arcW3D * 2.0) * arcH3D;
            arcW3D = width / 2.0;
        }

        if (height < 2.0 * arcW3D && flip3D) {
            arcH3D = height / (arcW3D * 2.0) * arcH3D;
            arcW3D = height / 2.0;
        }

        if (width < 2.0 * arcH3D && flip3D) {
            arcW3D = width / (arcH3D * 2.0) * arcW3D;
            arcH3D = width / 2.0;
        }

        // These split arcH3D into its cos and sin parts along the corner angle, and rr and
        // arcr3D2h are the ellipse half-sizes the arc is drawn with.
        double arcW3D2 = arcH3D * Math.cos(angle);
        double arcH3D2 = arcH3D * Math.sin(angle);
        double rr = Math.abs(arcW3D * arcH3D2 / (arcW3D + arcW3D2));
        double arcr3D2 = (arcW3D + arcW3D * (arcW3D - arcW3D2) / (arcW3D + arcW3D2)) / 2.0;
        double arcr3D2h = Math.sqrt(Math.abs(arcr3D2 * arcr3D2 - arcr3D2 * ((arcH3D - rr / Math.sin(angle)) * Math.cos(angle))));
        // Flipping remaps the sign pair: oldStepY becomes -oldStepX, oldStepX is negated for even
        // corners and left alone for odd ones, and the rotation uses -arc2.
        if (flip3D) {
            oldStepY -= oldStepX + oldStepY;
            oldStepX += ((cornerId & 1) - 1) * oldStepX * 2;
            arc = -arc2;
        }

        double angStart = Math.toDegrees((new DPoint3(x0 + (double)oldStepX * (double)stepX * arcW3D, y0 + (double)oldStepY * rr, 0.0)).angle2D(x0 + (double)oldStepX * (double)stepX * arcW3D2, y0 + (double)oldStepY * arcH3D2));
        double angLen;
        if (angStart > 0.0) {
            angLen = 90.0 + (double)oldStepX * (double)oldStepY * (double)stepX * ((double)(((1 - oldStepX) / 2 + oldStepX * stepY) * 180) - angStart) * Math.E;
        } else {
            angLen = 90.0 - (double)oldStepX * (double)oldStepY * (double)stepX * ((double)(((1 - oldStepX) / 2 + oldStepX * stepY) * 180) + angStart) * Math.E;
        }

        // These scale factors apply only by corner parity and by the corner angle in radians.
        if ((cornerId == 0 || cornerId == 2) && angle < 1.1) {
            angLen *= 0.89;
        }

        if ((cornerId == 1 || cornerId == 3) && angle > 2.6) {
            angLen *= 0.83;
        }

        if ((cornerId == 0 || cornerId == 2) && angle > 2.6) {
            angLen *= 0.83;
        }

        // The arc is drawn in a frame rotated about the corner, and the opposite rotation follows
        // at once, so arc2D's endpoints are unrotated coordinates.
        g2.rotate(-stepX * arc, x0, y0);
        Arc2D arc2D = new Arc2D.Double(x0 + (double)oldStepX * (double)stepX * arcW3D - arcr3D2h, y0 + (double)(oldStepY - 1) * rr, 2.0 * arcr3D2h, 2.0 * rr, (double)(oldStepY * 90) - (double)(oldStepX * (oldStepX + oldStepY) / 2 - oldStepX * oldStepY * stepY) * angLen, angLen, 0);
        g2.draw(arc2D);
        g2.rotate(stepX * arc, x0, y0);
        // Which endpoint is taken first follows stepX, so pp keeps a consistent order when the
        // shape is mirrored.
        Point2D p1 = stepX == 1 ? arc2D.getStartPoint() : arc2D.getEndPoint();
        DPoint3 pt = new DPoint3(p1.getX(), p1.getY(), 0.0);
        // 2·r·sin(arc/2) is the chord a point at distance r moves when rotated by arc about the
        // corner, and stepping that far along edgeAngle carries the endpoint into the rotated
        // frame the arc was drawn in.
        double len = 2.0 * Math.hypot(pt.x - x0, pt.y - y0) * Math.sin(arc / 2.0);
        // The decimal constants are π/2 and 2π.
        double edgeAngle = 1.5707963267948966D - (double)stepX * arc / 2.0 - 6.283185307179586D + pt.angle2D(x0, y0);
        pp[0] = pt.x + (double)stepX * len * Math.cos(edgeAngle);
        pp[1] = pt.y + (double)stepX * len * Math.sin(edgeAngle);
        p1 = stepX == 1 ? arc2D.getEndPoint() : arc2D.getStartPoint();
        pt = new DPoint3(p1.getX(), p1.getY(), 0.0);
        len = 2.0 * Math.hypot(pt.x - x0, pt.y - y0) * Math.sin(arc / 2.0);
        edgeAngle = 1.5707963267948966D - (double)stepX * arc / 2.0 - 6.283185307179586D + pt.angle2D(x0, y0);
        pp[2] = pt.x + (double)stepX * len * Math.cos(edgeAngle);
        pp[3] = pt.y + (double)stepX * len * Math.sin(edgeAngle);
        return pp;
    }

    @Override
    public int getPointRefCount() {
        // Twelve handles: indices 0 to 7 come from the superclass and 8 to 11 are the inner corner
        // points.
        return 12;
    }

    @Override
    public MPoint getPointRef(int i, CTransform3D trans) {
        MPoint p;
        // An inner point is marked selected when an internal point add is active at this index.
        if (i < 8) {
            p = super.getPointRef(i, trans);
        } else {
            p = this.getInnerPointRef(i, trans);
            if (this.internalPointAddCount != 0 && this.internalPointPos == i) {
                p.setSelected(true);
            }
        }

        return p;
    }

    public MPoint getInnerPointRef(int i, CTransform3D trans) {
        // i & 3 maps 8 to 11 onto corners 0 to 3, with neighbours (i+1) & 3 and (i+3) & 3; for i =
        // 9 that is corner 1 with corners 2 and 0.
        DPoint3 p1 = this.getPointRef(i & 3, trans).getLocation((CTransform3D)null);
        DPoint3 p2 = this.getPointRef(i + 1 & 3, trans).getLocation((CTransform3D)null);
        DPoint3 p3 = this.getPointRef(i + 3 & 3, trans).getLocation((CTransform3D)null);
        double x1 = Math.hypot(p1.x - p2.x, p1.y - p2.y);
        double y1 = Math.hypot(p1.x - p3.x, p1.y - p3.y);
        double arcW = this.arcWidth;
        double arcH = this.arcHeight;
        double[] angle = new double[2];
        // Points 9 and 11 use the angle pair in the opposite order from 8 and 10 and clamp the
        // radii against the other edges, with the same proportional shrink as paint.
        if (i != 8 && i != 10) {
            angle[0] = p1.angle2D(p3.x, p3.y);
            angle[1] = Math.PI - p1.angle2D(p2.x, p2.y);
            if (y1 < 2.0 * arcW) {
                arcH = y1 / (arcW * 2.0) * arcH;
                arcW = y1 / 2.0;
            }

            if (x1 < 2.0 * arcH) {
                arcW = x1 / (arcH * 2.0) * arcW;
                arcH = x1 / 2.0;
            }
        } else {
            angle[0] = Math.PI - p1.angle2D(p2.x, p2.y);
            angle[1] = p1.angle2D(p3.x, p3.y);
            if (y1 < 2.0 * arcH) {
                arcW = y1 / (arcH * 2.0) * arcW;
                arcH = y1 / 2.0;
            }

            if (x1 < 2.0 * arcW) {
                arcH = x1 / (arcW * 2.0) * arcH;
                arcW = x1 / 2.0;
            }
        }

        double[] cos = new double[2];
        double[] sin = new double[2];
        // The first pass scales by arcW and the second by arcH, so cos[0] and sin[0] belong to the
        // width radius.
        double arc = arcW;

        double nx;
        double ny;
        for(int j = 0; j <= 1; ++j) {
            cos[j] = arc * Math.cos(angle[j]);
            sin[j] = arc * Math.sin(angle[j]);
            arc = arcH;
        }

        // The offsets use the raw radii, without the factor of 50 or 25 that paint applies.
        if (i != 8 && i != 10) {
            nx = p1.x + cos[0] - cos[1];
            ny = p1.y + sin[0] + sin[1];
        } else {
            nx = p1.x - cos[0] + cos[1];
            ny = p1.y + sin[0] + sin[1];
        }

        double nz = p1.z;
        // MRectanglePoint gets this shape and index i, and z is taken from the corner.
        MPoint r = new MRectanglePoint(this, i, nx, ny, nz);
        if (this.internalPointAddCount != 0 && this.internalPointPos == i) {
            r.setSelected(true);
        }

        return r;
    }

    /**
     * A version byte, then arcWidth and arcHeight. Version 1 streams carry no radii, so an instance
     * read from one keeps zero for both.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The version byte has to come first because readObject reads it before any double.
        out.writeByte(2);
        out.writeDouble(this.arcWidth);
        out.writeDouble(this.arcHeight);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        // Fields are read back in exactly the order writeObject wrote them: byte, then width, then
        // height.
        byte version = in.readByte();
        // Version 2 is the newest format written, so a higher byte means a stream this class cannot
        // read and is rejected rather than partly restored.
        if (version > 2) {
            throw new IOException("Cannot deserialize bracket object with future version (" + version + ")");
        }
        if (version > 1) {
            this.arcWidth = in.readDouble();
            this.arcHeight = in.readDouble();
        }
    }
}
