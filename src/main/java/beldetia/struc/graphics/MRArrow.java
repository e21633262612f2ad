/*
 * Draws a two-ended arrow whose type, 0 to 3, sets the head sizes at each end, whether the tail
 * end gets a back-pointing head, and how the shaft is drawn. setType stores the type and pushes
 * matching head widths and lengths into the inherited polyline settings. connect computes the
 * heads through calcArrowHeads, shifts the ends by the skip distances, and handles each head. It
 * then draws the shaft as one line, as lines built from the head outline points, or as an arc. The
 * type is transient and is written by hand in writeObject and readObject.
 */
package beldetia.struc.graphics;

import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A polyline with arrow heads, where the type alone picks one of four preset head layouts and
 * shaft styles.
 */
public class MRArrow extends MPolyline {

    /**
     * Serial version unique ID.
     */
    private static final long serialVersionUID = 8638690394107448092L;

    /**
     * Holds the last value given to setType; values other than 0 to 3 are stored but change no
     * head geometry, and a straight shaft is then not drawn.
     */
    private transient int arrow_type = 0;

    public MRArrow(MPoint head, MPoint tail) {
        super(head, tail);
        setType(0);
    }

    public MRArrow() {
        setType(0);
    }

    /**
     * Copies the type directly without calling setType, so the head settings come only from the
     * superclass copy.
     */
    public MRArrow(MRArrow other) {
        super(other);
        arrow_type = other.arrow_type;
    }

    @Override
    public Object clone() {
        return new MRArrow(this);
    }

    @Override
    public void removeChild(MObject object) {
    }

    public int getType() {
        return arrow_type;
    }

    /**
     * Copies the inherited properties and the type into a, the target, not from it.
     */
    public void copyProperties(MRArrow a) {
        super.copyProperties(a);
        a.arrow_type = arrow_type;
    }

    public void setType(int t) {
        // Types 1, 2 and 3 put a back-pointing head on the tail end; type 0 leaves the flags as
        // they are.
        if ((t == 1) || (t == 3) || (t == 2)) {
            setArrowFlags(TAIL, ARROW_BACK_FLAG);
        }
        if (t == 3) {
            setArrowWidth(HEAD, 0.2);
            setArrowLength(HEAD, 0.15);
            setArrowWidth(TAIL, 0.2);
            setArrowLength(TAIL, 0.15);
        } else if (t == 2) {
            setArrowWidth(HEAD, 0.2);
            setArrowLength(HEAD, 0.14);
            setArrowWidth(TAIL, 0.2);
            setArrowLength(TAIL, 0.14);
        } else if (t == 1) {
            setArrowWidth(HEAD, 0.3);
            setArrowLength(HEAD, 0.5);
            setArrowWidth(TAIL, 0.3);
            setArrowLength(TAIL, 0.5);
        } else if (t == 0) {
            setArrowWidth(HEAD, 0.3);
            setArrowLength(HEAD, 0.5);
            // Only type 0 gives the tail no head, making a one-ended arrow.
            setArrowWidth(TAIL, 0.0);
            setArrowLength(TAIL, 0.0);
        }
        // Stored even for unknown values, which skip all the geometry settings above.
        arrow_type = t;
    }

    /**
     * Calculates the connection parameters of both ends of an arrow and draws it
     *
     * @param g Graphics environment
     * @param ct Cumulative coordinate transformation matrix containing the
     * scale, rotation, flip and offset as well
     * @param head_item Index of the item where the arrow's head is connected
     * @param tail_item Index of the item where the arrow's tail is connected
     * @param head Vector representation of the arrow's head connection point
     * @param tail Vector representation of the arrow's tail connection point
     * @param stroke Stroke used for the arrow heads
     * @param stroke_width Width of the arrow's line
     */
    @Override
    protected void connect(Graphics2D g, CTransform3D ct, int head_item, int tail_item, DPoint3 head, DPoint3 tail,
            Stroke stroke, double stroke_width) {
        // Fills the caller's head and tail with the transformed end locations; these stay as the
        // reference chord, and the endpoints returned by calcArrowHeads are the ones shifted.
        getPoint(head_item).getLocation(head, ct);
        getPoint(tail_item).getLocation(tail, ct);

        double arrow_head[] = new double[2];
        double scale = Math.abs(ct.getScale());

        //Arrow shift values:

        double[] shift = null;
        // The absolute scale turns skip distances into device units; shift stays null when both
        // skips are zero, so the shifting step below is skipped.
        if ((getSkip(0) != 0.0) || (getSkip(1) != 0.0)) {
            shift = new double[2];
            for (int i = 0; i < 2; i++) {
                shift[i] = getSkip(i) * scale;
            }
        }

        DPoint3 pt1 = head;
        DPoint3 pt2 = tail;

        // Calculate the connecting points of the arrow heads:
        double rotation = (ct.determinant2D() > 0.0) ? -1.0 : 1.0;
        // Negated when the transform keeps orientation, matching the sign rule in
        // MPolylineModule.distanceFrom.
        double arc_angle = rotation * getArcAngle();

        DPoint3[] tip = new DPoint3[2];
        DPoint3[] arrowback = new DPoint3[2];
        // A one-element array used as an out parameter so that calcArrowHeads can return the arc
        // length along with the endpoints.
        double arc_len[] = new double[1];
        double[] head_length = new double[2];

        // The new endpoints:
        DPoint3[] endpoints = calcArrowHeads(pt1, pt2, scale, arc_angle, tip, arrowback, arrow_head, arc_len,
                head_length);

        pt1 = endpoints[0];
        pt2 = endpoints[1];

        // Draw arrow heads:
        Stroke s = g.getStroke();
        g.setStroke(stroke);
        double[][] x = new double[2][], y = new double[2][];

        for (int which = 0; which < 2; which++) {
            x[which] = new double[4];
            y[which] = new double[4];

            DPoint3 tip_point = (tip != null) ? tip[which] : null;
            DPoint3 back_point = (arrowback != null) ? arrowback[which] : null;

            if (shift != null) {
                // Straight shifts return 0, so arc_len changes only for arcs, by the angle swept
                // in degrees.
                arc_len[0] -= shiftEndPoint(shift[which], head, tail, pt1, pt2, which, back_point, tip_point,
                        rotation);
            }

            if (arrow_head[which] != 0.0) {
                // Draw the head of the arrow:
                if ((arrowFlags[which] & ARROW_BACK_FLAG) != 0) {
                    DPoint3 dp = tip_point;
                    tip_point = back_point;
                    back_point = dp;

                    int flags = getMirroredArrowFlags(which);

                    // Types 2 and 3 use calculateArrowHead, whose four outline points in x and y
                    // are used by the shaft drawing below; other types use drawArrowHead.
                    if ((arrow_type == 3) || (arrow_type == 2)) {
                        LinePainter.calculateArrowHead(g, tip_point, back_point, head_length[which], x[which],
                                y[which], flags);
                    } else {
                        LinePainter.drawArrowHead(g, tip_point, back_point, head_length[which], x[which], y[which],
                                flags);
                    }
                } else {
                    if ((arrow_type == 3) || (arrow_type == 2)) {
                        LinePainter.calculateArrowHead(g, tip_point, back_point, head_length[which], x[which],
                                y[which], getArrowFlags(which));
                    } else {
                        LinePainter.drawArrowHead(g, tip_point, back_point, head_length[which], x[which], y[which],
                                getArrowFlags(which));
                    }
                }
            }
        }

        // The shaft uses butt caps and miter joins at the given width, replacing the stroke used
        // for the heads.
        g.setStroke(new BasicStroke((float) stroke_width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));

        //render the arrow
        if (arc_len[0] == 0.0) {
            switch (arrow_type) {
                case 0:
                case 1:
                    GraphicsUtil.drawLine(g, pt1.x, pt1.y, pt2.x, pt2.y);
                    break;
                case 2:
                    // Type 2 joins the two heads' outline points crosswise, then adds two strokes
                    // at the index-1 outline, each running from point 3 to three times the gap
                    // beyond point 2 or 1; with x[1][2]=2 and x[1][3]=1 the stroke spans from 5 to
                    // 1.
                    GraphicsUtil.drawLine(g, x[0][1], y[0][1], x[1][2], y[1][2]);
                    GraphicsUtil.drawLine(g, x[0][2], y[0][2], x[1][1], y[1][1]);
                    GraphicsUtil.drawLine(g, x[1][2] + 3.0 * (x[1][2] - x[1][3]), y[1][2] + 3.0 * (y[1][2] - y[1][3]),
                            x[1][3], y[1][3]);
                    GraphicsUtil.drawLine(g, x[1][1] + 3.0 * (x[1][1] - x[1][3]), y[1][1] + 3.0 * (y[1][1] - y[1][3]),
                            x[1][3], y[1][3]);
                    break;
                case 3:
                    GraphicsUtil.drawLine(g, x[0][1], y[0][1], x[1][2], y[1][2]);
                    GraphicsUtil.drawLine(g, x[0][2], y[0][2], x[1][1], y[1][1]);
                    // Type 3 draws the same crosswise joins and adds a stroke at each end's
                    // outline from point 1 out to four times its gap from point 3.
                    GraphicsUtil.drawLine(g, x[1][1] + 4.0 * (x[1][1] - x[1][3]), y[1][1] + 4.0 * (y[1][1] - y[1][3]),
                            x[1][1], y[1][1]);
                    GraphicsUtil.drawLine(g, x[0][1] + 4.0 * (x[0][1] - x[0][3]), y[0][1] + 4.0 * (y[0][1] - y[0][3]),
                            x[0][1], y[0][1]);
                    break;
                default:
                    break;
            }
        } else {
            drawArc(g, pt1, pt2, arc_len[0]);
        }
        // Restores the caller's stroke so that later painting is unaffected.
        g.setStroke(s);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes a format version byte before the type; only this class's transient type is
        // written here.
        out.writeByte(0);
        out.writeInt(arrow_type);
    }

    private void readObject(ObjectInputStream in) throws java.lang.ClassNotFoundException, IOException {
        byte version = in.readByte();
        // Streams with a version above 0 are rejected, and the type is read back without calling
        // setType, so the head settings come from the inherited state.
        if (version > 0) {
            throw new IOException(
                    "Cannot deserialize MRArrow object with future version (" + version + ")");
        }
        arrow_type = in.readInt();
    }
}
