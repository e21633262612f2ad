package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * A rectangle: a closed polyline of four corners, p0 top left, p1 top right,
 * p2 bottom right and p3 bottom left (in the 2D view, y upwards).
 * <p>
 * Its point references are eight {@link MRectanglePoint} handles: the corners (0-3)
 * and the midpoints of the sides p0-p3 (4), p1-p2 (5), p0-p1 (6) and p2-p3 (7), so
 * that 4 and 5 are the left and right handles also shown by {@link MBracket}. Moving a corner
 * handle resizes the rectangle keeping the opposite corner, moving a side handle
 * moves that side.
 * <p>
 * The transformation option {@link #T_2D} keeps the rectangle flat on the screen: it
 * is painted scaled and moved with the view but not rotated, around the anchor chosen
 * with {@link #setTCenter(int)}.
 */
public class MRectangle extends MPolyline
{
    private static final long serialVersionUID = -1826722617924339862L;

    /** Transformation option bit: shown flat, not rotated with the view. */
    public static final int T_2D = 1;

    /** Corner coordinates of the point references in the frame of the rectangle. */
    private static final double[] REF_A = {0, 1, 1, 0, 0, 1, 0.5, 0.5};
    private static final double[] REF_B = {0, 0, 1, 1, 0.5, 0.5, 0, 1};
    /** End corners of the sides whose midpoints are point references 4-7. */
    private static final int[][] SIDES = {{0, 3}, {1, 2}, {0, 1}, {2, 3}};

    private transient int tOption = 0;
    private transient int tCenter = 0;

    /**
     * Creates a rectangle with all corners at the origin.
     */
    public MRectangle()
    {
	this(new MPoint(0.0, 0.0, 0.0), new MPoint(0.0, 0.0, 0.0), null, null);
    }

    /**
     * Creates a rectangle with the given corners.
     *
     * @param p0 top left corner
     * @param p1 bottom right corner
     */
    public MRectangle(MPoint p0, MPoint p1)
    {
	this(p0, p1, null, null);
    }

    /**
     * Creates a rectangle with the given corners and colors.
     *
     * @param p0 top left corner
     * @param p1 bottom right corner
     * @param c  line color
     * @param bg background (fill) color
     */
    public MRectangle(MPoint p0, MPoint p1, Color c, Color bg)
    {
	super(true, c, bg);
	setCorners(p0, p1);
    }

    /**
     * Copy constructor.
     */
    protected MRectangle(MRectangle r)
    {
	super(r);
	tOption = r.tOption;
	tCenter = r.tCenter;
    }

    public Object clone()
    {
	return new MRectangle(this);
    }

    /**
     * Copies line and rectangle properties.
     */
    public void copyProperties(MPolyline to)
    {
	super.copyProperties(to);
	if (to instanceof MRectangle) {
	    ((MRectangle) to).tOption = tOption;
	    ((MRectangle) to).tCenter = tCenter;
	}
    }

    /**
     * Sets the corners from two opposite ones; the sides are parallel to the x and y
     * axes.
     *
     * @param p0 top left corner (p0)
     * @param p1 bottom right corner (p2)
     */
    public void setCorners(MPoint p0, MPoint p1)
    {
	DPoint3 a = p0.getLocation();
	DPoint3 b = p1.getLocation();
	// New points are built, so the given MPoints are not kept.
	MPoint[] p = new MPoint[4];
	p[0] = new MPoint(a.x, a.y, a.z);
	// The top side takes the z of p0 and the bottom side the z of p1.
	p[1] = new MPoint(b.x, a.y, a.z);
	p[2] = new MPoint(b.x, b.y, b.z);
	p[3] = new MPoint(a.x, b.y, b.z);
	points = p;
    }

    /**
     * Sets the points: four corners, or two opposite corners.
     */
    public void setPoints(MPoint[] p)
    {
	// Only a two-point array is read as opposite corners.
	if (p.length == 2) {
	    setCorners(p[0], p[1]);
	} else {
	    super.setPoints(p);
	}
    }

    //------------------------------------------------------------------------------
    //                     transformation options
    //------------------------------------------------------------------------------

    public int getTOption()
    {
	return tOption;
    }

    /**
     * Sets the transformation options ({@link #T_2D}).
     */
    public void setTOption(int opt)
    {
	tOption = opt;
    }

    public int getTCenter()
    {
	return tCenter;
    }

    /**
     * Sets the anchor of a flat ({@link #T_2D}) rectangle: 0 is the center,
     * 1 to 8 are the point references 0 to 7.
     */
    public void setTCenter(int c)
    {
	tCenter = c;
    }

    /**
     * Returns the transform to paint with. It is <code>t</code> itself unless the
     * rectangle is flat ({@link #T_2D}) and <code>paint</code> is set; then it maps the
     * anchor where <code>t</code> maps it, with the scale and handedness of
     * <code>t</code> but without its rotation.
     *
     * @param t     the view transform
     * @param paint true when the result is used for painting
     */
    public CTransform3D convertTransform(CTransform3D t, boolean paint)
    {
	// A null t is returned as null.
	if (t == null || !paint || (tOption & T_2D) == 0) {
	    return t;
	}
	DPoint3 c = getAnchor();
	DPoint3 tc = new DPoint3(c);
	t.transform(tc);
	double s = t.getScale();
	// A mirroring view transform keeps its mirror through the sign of the y scale.
	double sy = t.determinant2D() < 0 ? -s : s;
	CTransform3D r = new CTransform3D();
	r.m00 = s;
	r.m11 = sy;
	r.m22 = s;
	// Chosen so that the anchor c maps exactly to tc. With s = 2, c = (1, 1, 0) and tc = (10, 20,
	// 0), m03 = 8 and m13 = 18.
	r.m03 = tc.x - s * c.x;
	r.m13 = tc.y - sy * c.y;
	r.m23 = tc.z - s * c.z;
	return r;
    }

    private DPoint3 getAnchor()
    {
	// Any tCenter outside 1-8, not just 0, falls back to the center.
	if (tCenter >= 1 && tCenter <= 8) {
	    return getPointRefLocation(tCenter - 1);
	}
	DPoint3 c = new DPoint3();
	calcCenter(c, null);
	return c;
    }

    /**
     * Makes the rectangle flat and axis parallel in the plane of its center,
     * keeping its center and side lengths.
     */
    public void transformTo2D()
    {
	DPoint3 c = new DPoint3();
	calcCenter(c, null);
	DPoint3 p0 = points[0].getLocation();
	double w = p0.distance(points[1].getLocation()) / 2;
	double h = p0.distance(points[3].getLocation()) / 2;
	// The new corners lie in the plane z = c.z; p0 gets y + h because y points upwards. Any
	// rotation of the old rectangle is lost.
	setCorners(new MPoint(c.x - w, c.y + h, c.z), new MPoint(c.x + w, c.y - h, c.z));
    }

    //------------------------------------------------------------------------------
    //                          point references
    //------------------------------------------------------------------------------

    /**
     * Four corners and four side midpoints.
     */
    public int getPointRefCount()
    {
	return 8;
    }

    /**
     * Returns a handle: a new {@link MRectanglePoint} at a corner (0-3) or at the
     * middle of a side (4-7), in model coordinates.
     */
    public MPoint getPointRef(int i, CTransform3D t)
    {
	if (i < 0 || i >= 8) {
	    throw new ArrayIndexOutOfBoundsException("rectangle point reference " + i);
	}
	DPoint3 p = getPointRefLocation(i);
	MPoint mp = new MRectanglePoint(this, i, p.x, p.y, p.z);
	// The handle at internalPointPos is marked selected while internalPointAddCount is nonzero.
	// The transform t is not used.
	if (internalPointAddCount != 0 && internalPointPos == i) {
	    mp.setSelected(true);
	}
	return mp;
    }

    /**
     * Returns the model location of point reference 0-7.
     */
    DPoint3 getPointRefLocation(int i)
    {
	if (i < 4) {
	    return points[i].getLocation();
	}
	DPoint3 a = points[SIDES[i - 4][0]].getLocation();
	DPoint3 b = points[SIDES[i - 4][1]].getLocation();
	return new DPoint3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }

    /**
     * Frame of the rectangle: origin p0, unit vectors along p0-p1 and p0-p3, and the
     * side lengths. Degenerate sides get the x axis and the downward y axis.
     */
    private double[] frame()
    {
	DPoint3 o = points[0].getLocation();
	DPoint3 u = points[1].getLocation();
	DPoint3 v = points[3].getLocation();
	u.subtract(o);
	v.subtract(o);
	double w = u.length();
	double h = v.length();
	// With a zero-length side the missing axis is made perpendicular to the other one in the xy
	// plane. A fully collapsed rectangle, as from the default constructor, gets u = (1, 0, 0) and
	// v = (0, -1, 0).
	if (w < 1e-12) {
	    if (h < 1e-12) {
		u.set(1, 0, 0);
	    } else {
		u.set(-v.y / h, v.x / h, 0);
	    }
	} else {
	    u.scale(1 / w);
	}
	if (h < 1e-12) {
	    v.set(u.y, -u.x, 0);
	} else {
	    v.scale(1 / h);
	}
	return new double[] {o.x, o.y, o.z, u.x, u.y, u.z, v.x, v.y, v.z, w, h};
    }

    /** Coordinates (s, t) of p in the frame (solving p - o = s u + t v). */
    private static double[] coords(double[] f, DPoint3 p)
    {
	double dx = p.x - f[0], dy = p.y - f[1], dz = p.z - f[2];
	double uu = f[3] * f[3] + f[4] * f[4] + f[5] * f[5];
	double vv = f[6] * f[6] + f[7] * f[7] + f[8] * f[8];
	double uv = f[3] * f[6] + f[4] * f[7] + f[5] * f[8];
	double pu = dx * f[3] + dy * f[4] + dz * f[5];
	double pv = dx * f[6] + dy * f[7] + dz * f[8];
	double det = uu * vv - uv * uv;
	// u and v nearly parallel: fall back to the plain projections.
	if (Math.abs(det) < 1e-12) {
	    return new double[] {pu, pv};
	}
	return new double[] {(pu * vv - pv * uv) / det, (pv * uu - pu * uv) / det};
    }

    /**
     * Moves point reference <code>i</code> to a new model location and reshapes the
     * rectangle: a corner moves with the opposite corner fixed, a side midpoint moves
     * its side. Indexes 8 and above are the corner radius handles of a rounded
     * rectangle: they set the radii to the distances of the handle from the sides.
     */
    public void setPointRefLocation(int i, DPoint3 loc)
    {
	// The frame is taken before any corner moves, so all four corners are rebuilt in the old axes
	// and the result stays a rectangle in that frame.
	double[] f = frame();
	double[] st = coords(f, loc);
	double w = f[9], h = f[10];
	if (i >= 8) {
	    if (this instanceof MRoundedRectangle) {
		// Handles 8-11 map to corners 0-3; ds and dt are the distances of the handle from that
		// corner along u and v. For 8 and 10 they are passed in that order, for 9 and 11 swapped.
		int k = i & 3;
		double ds = Math.abs(st[0] - REF_A[k] * w);
		double dt = Math.abs(st[1] - REF_B[k] * h);
		if (i == 8 || i == 10) {
		    ((MRoundedRectangle) this).setCornersRadius(ds, dt);
		} else {
		    ((MRoundedRectangle) this).setCornersRadius(dt, ds);
		}
	    }
	    return;
	}
	double[] a = new double[4];
	double[] b = new double[4];
	for (int k = 0; k < 4; k++) {
	    a[k] = REF_A[k] * w;
	    b[k] = REF_B[k] * h;
	}
	double ai = REF_A[i] * w, bi = REF_B[i] * h;
	for (int k = 0; k < 4; k++) {
	    // A coordinate moves only for the corners sharing it with the handle; 0.5 marks a side
	    // midpoint, which moves one coordinate only. Handle 0 moves s of corners 0 and 3 and t of
	    // corners 0 and 1, leaving corner 2 fixed. With w = 4, dragging handle 5 to s = 6 gives
	    // corners 1 and 2 a = 6, so the width becomes 6.
	    boolean moveA = REF_A[i] != 0.5 && REF_A[k] == REF_A[i];
	    boolean moveB = REF_B[i] != 0.5 && REF_B[k] == REF_B[i];
	    if (moveA) {
		a[k] = st[0];
	    }
	    if (moveB) {
		b[k] = st[1];
	    }
	}
	for (int k = 0; k < 4; k++) {
	    DPoint3 p = new DPoint3(f[0] + a[k] * f[3] + b[k] * f[6],
				    f[1] + a[k] * f[4] + b[k] * f[7],
				    f[2] + a[k] * f[5] + b[k] * f[8]);
	    points[k].setLocation(p, null);
	}
    }

    /**
     * Tests whether the atom lies inside the rectangle (in its plane).
     */
    public boolean containsAtom(MolAtom atom)
    {
	double[] f = frame();
	double[] st = coords(f, atom.getLocation());
	// The tolerance lets atoms lying on a side count as inside.
	double eps = 1e-9;
	return st[0] >= -eps && st[0] <= f[9] + eps && st[1] >= -eps && st[1] <= f[10] + eps;
    }

    /**
     * Returns the outline of the rectangle transformed with the painting transform.
     */
    public Shape getClip(CTransform3D t)
    {
	Path2D.Double path = new Path2D.Double();
	DPoint3 p = new DPoint3();
	for (int i = 0; i < 4; i++) {
	    points[i].getLocation(p, t);
	    if (i == 0) {
		path.moveTo(p.x, p.y);
	    } else {
		path.lineTo(p.x, p.y);
	    }
	}
	// Closing adds the side p3-p0.
	path.closePath();
	return path;
    }

    //------------------------------------------------------------------------------
    //                              painting
    //------------------------------------------------------------------------------

    /**
     * Paints the rectangle, see the seven argument form.
     */
    public void paint(Graphics2D g, CTransform3D t, int flags,
		      Color clr, Color lineClr, Color bg)
    {
	paint(g, t, flags, clr, lineClr, bg, false);
    }

    /**
     * Paints the rectangle: fill, outline and handles, with the transform of
     * {@link #convertTransform}.
     *
     * @param noFlip3D not used by the plain rectangle
     */
    public void paint(Graphics2D g, CTransform3D t, int flags,
		      Color clr, Color lineClr, Color bg, boolean noFlip3D)
    {
	// The flat-rectangle transform replaces t for the whole painting.
	super.paint(g, convertTransform(t, true), flags, clr, lineClr, bg);
    }

    //------------------------------------------------------------------------------
    //                              attributes
    //------------------------------------------------------------------------------

    public void addAttributeKeys(List<String> keys)
    {
	super.addAttributeKeys(keys);
	keys.add("tOption");
	keys.add("tCenter");
    }

    public String getAttribute(String key)
    {
	if (key.equalsIgnoreCase("tOption")) {
	    // Zero, the default, is reported as no value.
	    return tOption != 0 ? String.valueOf(tOption) : null;
	} else if (key.equalsIgnoreCase("tCenter")) {
	    return tCenter != 0 ? String.valueOf(tCenter) : null;
	}
	return super.getAttribute(key);
    }

    public void setAttribute(String key, String value)
    {
	if (key.equalsIgnoreCase("tOption")) {
	    // A value that is not an integer throws NumberFormatException.
	    tOption = Integer.parseInt(value);
	} else if (key.equalsIgnoreCase("tCenter")) {
	    tCenter = Integer.parseInt(value);
	} else {
	    super.setAttribute(key, value);
	}
    }

    //------------------------------------------------------------------------------
    //                            serialization
    //------------------------------------------------------------------------------

    private void writeObject(ObjectOutputStream out) throws IOException
    {
	// The two fields are transient and written only here, after a version byte; readObject must
	// read them in the same order.
	out.writeByte(0);
	out.writeInt(tOption);
	out.writeInt(tCenter);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
	byte version = in.readByte();
	// Only versions above 0 are rejected.
	if (version > 0) {
	    throw new IOException("Cannot deserialize rectangle object with future version ("
				  + version + ")");
	}
	tOption = in.readInt();
	tCenter = in.readInt();
    }
}
