/*
 * Models a polyline or polygon of MPoint vertices whose segments are drawn straight or, when a
 * signed arc angle in degrees is set, as circular arcs, with optional arrowheads and end-point
 * skips kept in two-element arrays indexed by TAIL and HEAD. paint fills the face of a closed
 * shape, strokes each segment through connect, then paints highlights; connect asks calcArrowHeads
 * to shorten the ends and reduce the arc angle before drawing the line or arc and the heads.
 * transform moves every vertex, rescales arrow and skip sizes, and flips or refits the arc angle
 * so that mirrored drawings keep their curvature. All instance fields are transient: the arrow,
 * skip, thickness and arc settings pass through copyProperties, string attributes and the
 * versioned writeObject/readObject pair.
 */
package beldetia.struc.graphics;

import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Vertices live in points. Segment i joins points[i] to points[i+1], and a closed shape adds one
 * more segment from the last vertex back to the first. Only the first two vertices feed the arc
 * geometry.
 */
public class MPolyline extends MObject {
	private static final long serialVersionUID = 4958026600768388648L;

	/**
	 * getThickness returns this whenever THICKNESS_SET_FLAG is clear, and paint multiplies it by
	 * the absolute transform scale.
	 */
	public static double DEFAULT_THICKNESS = 0.0625;
	public static final double DEFAULT_ARROW_HEAD_LENGTH = 0.8;
	public static final double DEFAULT_ARROW_HEAD_WIDTH = 0.5;

	// arrow array elements
	public static int TAIL = 0;
	/**
	 * TAIL (0) and HEAD (1) index every per-end array. Several methods reach the other end as 1 -
	 * endPoint, so only these two values are valid.
	 */
	public static int HEAD = 1;

	// flags in flags
	public static int CLOSED_FLAG = 1;
	/**
	 * CLOSED_FLAG adds the closing segment and allows a face to be filled. THICKNESS_SET_FLAG
	 * marks the thickness field as meaningful.
	 */
	public static int THICKNESS_SET_FLAG = 2;

	// flags in array arrowFlags
	public static int ARROW_BACK_FLAG = 1;
	/**
	 * The mask covers both half-arrow bits, 2 and 4. getMirroredArrowFlags swaps a lone left or
	 * right bit, and returns the value unchanged when both or neither are set.
	 */
	public static int ARROW_HALF_MASK = 6;
	public static int ARROW_HALF_LEFT = 2;
	public static int ARROW_HALF_RIGHT = 4;

	/**
	 * getPoint and getPoints hand out clones, but getPointRef returns the live element for vertex
	 * indices.
	 */
	protected  transient MPoint[] points;
	/**
	 * A value of zero means no explicit thickness; setThickness clears THICKNESS_SET_FLAG in that
	 * case.
	 */
	private transient double thickness = 0.0;
	/**
	 * Degrees; zero draws straight segments. The sign picks the side the arc bulges to, and
	 * transform negates it under a reflecting matrix.
	 */
	private transient double arcAngle = 0.0;
	/**
	 * arrowLength and arrowWidth are allocated and dropped together with arrowFlags by setArrow. A
	 * null array reads as zero at both ends.
	 */
	private transient double[] arrowLength = null;
	private transient double[] arrowWidth = null;

	private transient int flags = 0;
	/**
	 * A null array means no arrow, and isArrow tests only this field.
	 */
	protected transient int[] arrowFlags = null; // flags for [tail, head]
	/**
	 * setSkip keeps this null whenever both ends are zero.
	 */
	private transient double[] endPointSkips = null; // how much to skip after endpoints

	/* the two below determine the highlighted point */
	/** in the points array, the position the extra point was introduced after */
	transient int internalPointPos;

	/** in points.length/internalPointPos, the extra point's position */
	transient int internalPointAddCount;

	/**
	 * Creates a polyline with no vertices, so isEmpty is true until points are set.
	 */
	public MPolyline() {
		this(null, null, null, null);
	}

	public MPolyline(MPoint p1, MPoint p2) {
		this(p1, p2, null, null);
	}

	/**
	 * With both points null the polyline starts empty. Otherwise each given point is cloned, so
	 * later edits to the caller's points do not move this line. color is used as both fill color
	 * and line color.
	 */
	public MPolyline(MPoint p1, MPoint p2, Color color, Color background) {
		super(color, color, background);
		if (p1 == null && p2 == null) {
			points = new MPoint[0];
		} else {
			points = new MPoint[2];
			points[0] = (MPoint)p1.clone();
			points[1] = (MPoint)p2.clone();
		}
		this.flags = 0;
		this.internalPointPos = 0;
		this.internalPointAddCount = 0;
	}

	/**
	 * Starts empty; only the closed state is set here, which is what later allows a face and
	 * background.
	 */
	protected MPolyline(boolean closed, Color color, Color background) {
		super(color, color, background);
		points = new MPoint[0];
		this.flags = closed ? CLOSED_FLAG : 0;
		this.internalPointPos = 0;
		this.internalPointAddCount = 0;
	}

	/**
	 * Deep copy: each vertex is cloned, then copyProperties duplicates the arrow, skip, thickness
	 * and arc settings. The midpoint highlight is reset rather than copied.
	 */
	protected MPolyline(MPolyline source) {
		super(source);
		MPoint[] sourcePoints = source.points;
		points = new MPoint[sourcePoints.length];
		for (int z = 0; z < sourcePoints.length; z++) {
			points[z] = (MPoint)sourcePoints[z].clone();
		}
		source.copyProperties(this);
		this.internalPointPos = 0;
		this.internalPointAddCount = 0;
	}

	/**
	 * Copies the colors and clones the source vertices, then appends a clone of pAdded.
	 * copyProperties is not called, so flags, thickness, arc and arrow settings stay at their
	 * defaults.
	 */
	public MPolyline(MPolyline from, MPoint pAdded) {
		super(from.getColor(), from.getLineColor(), from.getBackground());
		MPoint[] sourcePoints = from.points;
		this.points = new MPoint[sourcePoints.length + 1];
		for (int z = 0; z < sourcePoints.length; z++) {
			this.points[z] = (MPoint)sourcePoints[z].clone();
		}
		this.points[sourcePoints.length] = (MPoint)pAdded.clone();
		this.internalPointPos = 0;
		this.internalPointAddCount = 0;
	}

	/**
	 * copy arrow properties and the like
	 * @param to the target object
	 */
	public void copyProperties(MPolyline to) {
		// The arrays are copied instead of shared, so that later setter calls on either object do
		// not change the other.
		to.thickness = this.thickness;
		to.arcAngle = this.arcAngle;
		to.arrowLength = MPolyline.copyArrowProp(this.arrowLength);
		to.arrowWidth = MPolyline.copyArrowProp(this.arrowWidth);
		to.flags = this.flags;

		if(this.arrowFlags != null) {
			to.arrowFlags = new int[this.arrowFlags.length];
			System.arraycopy(this.arrowFlags, 0, to.arrowFlags, 0, this.arrowFlags.length);
		}
		if(this.endPointSkips != null) {
			to.endPointSkips = new double[this.endPointSkips.length];
			System.arraycopy(this.endPointSkips, 0, to.endPointSkips, 0, this.endPointSkips.length);
		}
	}

	public boolean isArrow(){
		return arrowFlags != null;
	}

	public void setArrow(boolean anArrow){
		// The body runs only when the requested state differs from the current one. Re-enabling an
		// existing arrow therefore keeps its lengths, widths and flags, while enabling a new one
		// starts all three arrays at zero.
		if(!(anArrow && isArrow() || !anArrow && !isArrow())) {
			if(anArrow){
				arrowFlags = new int[2];
				arrowLength = new double[2];
				arrowWidth = new double[2];
			}
			else{
				arrowFlags = null;
				arrowLength = null;
				arrowWidth = null;
			}
		}
	}

	/**
	 * The array is copied but the MPoint objects are shared with the caller, unlike the
	 * constructors, which clone them.
	 */
	public void setPoints(MPoint[] _points){
		points = new MPoint[_points.length];
		System.arraycopy(_points, 0, points, 0, _points.length);
	}

	public Object clone() {
		return new MPolyline(this);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Returns 0 when no arrow is present.
	 */
	public int getArrowFlags(int endPoint){ return(arrowFlags != null ? arrowFlags[endPoint] : 0); }

	/**
	 * A nonzero value switches the arrow on. A zero value is stored only if an arrow already
	 * exists, and it never removes the arrow.
	 */
	public void setArrowFlags(int endPoint, int arrowFlags){
		if(arrowFlags != 0)
			setArrow(true);
		if(this.arrowFlags != null)
			this.arrowFlags[endPoint] = arrowFlags;
	}

	public double getSkip(int endPoint) {
		return endPointSkips != null ? endPointSkips[endPoint] : 0.0;
	}

	/**
	 * Example: with skips {0.5, 0.0}, setSkip(TAIL, 0) finds the other end at zero and drops the
	 * array. With {0.5, 0.2} the same call only yields {0.0, 0.2}.
	 */
	public void setSkip(int endPoint, double skip){
		if(skip != 0.0){
			if(endPointSkips == null)
				endPointSkips = new double[2];
			endPointSkips[endPoint] = skip;
		}
		else if(endPointSkips != null){
			if(endPointSkips[1 - endPoint] == 0.0)
				endPointSkips = null;
			else
				endPointSkips[endPoint] = 0.0;
		}
	}

	public boolean hasColor() {
		return false;
	}

	public boolean hasLineColor() {
		return true;
	}

	/**
	 * Only a closed shape reports a background, which matches hasFace.
	 */
	public boolean hasBackground() {
		return (flags & CLOSED_FLAG) != 0;
	}

	public boolean isThicknessSet() {
		return (flags & THICKNESS_SET_FLAG) != 0;
	}

	public double getThickness() {
		return isThicknessSet() ? thickness : DEFAULT_THICKNESS;
	}

	/**
	 * Zero clears the set flag, so getThickness falls back to DEFAULT_THICKNESS.
	 */
	public void setThickness(double thickness) {
		if (thickness == 0.0) {
			flags &= ~THICKNESS_SET_FLAG;
		} else {
			flags |= THICKNESS_SET_FLAG;
		}
		this.thickness = thickness;
	}

	public double getArcAngle() {
		return arcAngle;
	}

	public void setArcAngle(double arcAngle) {
		this.arcAngle = arcAngle;
	}

	/**
	 * Measured between the first two vertices in the coordinates given by t; a straight line
	 * reports radius 0.
	 */
	public double getArcRadius(CTransform3D t) {
		if (arcAngle != 0) {
			return getArcRadius(points[0].getLocation(t), points[1].getLocation(t), arcAngle);
		} else {
			return 0;
		}
	}

	public double getArrowLength(int endPoint){
		return(arrowLength != null ? arrowLength[endPoint] : 0.0);
	}

	/**
	 * Like setArrowFlags: a nonzero length creates the arrow, while zero is stored only when an
	 * arrow already exists.
	 */
	public void setArrowLength(int endPoint, double arrowLength){
		if(arrowLength != 0.0)
			setArrow(true);
		if(this.arrowLength != null)
			this.arrowLength[endPoint] = arrowLength;
	}

	public double getArrowWidth(int endPoint){
		return(arrowWidth != null ? arrowWidth[endPoint] : 0.0);
	}

	/**
	 * Width decides whether an end has a head. Zeroing one end while the other end is also zero
	 * removes the arrow entirely. Otherwise it clears that end's flags, length and width. A
	 * nonzero width creates the arrow if needed.
	 */
	public void setArrowWidth(int endPoint, double arrowWidth){
		if(arrowWidth == 0.0){
			if(this.arrowWidth != null){
				if(this.arrowWidth[1 - endPoint] == 0.0)
					setArrow(false);
				else{
					this.arrowFlags[endPoint] = 0;
					this.arrowLength[endPoint] = 0.0;
					this.arrowWidth[endPoint] = 0.0;
				}
			}
		}
		else{
			setArrow(true);
			this.arrowWidth[endPoint] = arrowWidth;
		}
	}

	public int getPointCount() {
		return points.length;
	}

	/**
	 * Each element is a clone made by getPoint, so changing the result does not move this line.
	 */
	public MPoint[] getPoints() {
		MPoint[] result = new MPoint[getPointCount()];
		for (int z = 0; z < result.length; z++) {
			result[z] = getPoint(z);
		}
		return result;
	}

	public MPoint getPoint(int index) {
		return (MPoint)points[index].clone();
	}

	/**
	 * Counts vertices plus one generated midpoint per segment. An open line with n vertices has
	 * n-1 segments, giving 2n-1 (3 points give 5); a closed one has n segments, giving 2n.
	 */
	public int getPointRefCount() {
		int pCount = points.length;
		boolean doClose = (flags & CLOSED_FLAG) != 0;
		return doClose ? 2 * pCount : 2 * pCount - 1;
	}

	/**
	 * Indices below the vertex count return the live vertex. Higher indices build a new MMidPoint
	 * for segment index % pCount; for example, with 3 vertices index 4 maps to segment 1, from
	 * vertex 1 to vertex 2. The midpoint is computed in transformed space and mapped back through
	 * the inverse, so it is stored in model coordinates.
	 */
	public MPoint getPointRef(int index, CTransform3D tm) {
		int pCount = points.length;
		if (index < pCount) {
			return points[index];
		} else {
			DPoint3 loc = getMidPointLocation(index % pCount, tm);
			if(tm != null){
				CTransform3D invTm = new CTransform3D(tm);
				invTm.invert();
				invTm.transform(loc);
			}
			MPoint point = new MMidPoint(this, index % pCount, loc.x, loc.y, loc.z);
			// Compared against the full reference index, not the segment number, and only while
			// internalPointAddCount is nonzero.
			if(internalPointAddCount != 0 && internalPointPos == index)
				point.setSelected(true);
			return point;
		}
	}

	/**
	 * synchronizes internal point references of clones (MMidPoint.Sticky)
	 * to point to their original parent's clone
	 * @param orig the original objects list, featuring the properly parented objects
	 * @param clones corresponding clone's list
	 */
	public static void fixMidPointClones(MObject[] orig, MObject[] clones){
		// orig and clones must be parallel arrays, with each clone at its original's index. For
		// each Sticky point of an original polyline, the parent's index among the originals is
		// found, and the clone's point is re-parented to the clone at that same index.
		for(int i = 0; i < clones.length; i++){
			MObject origObj = orig[i]; // the original

			if(origObj instanceof MPolyline){
				MObject clon = clones[i]; // the clone

				/* look for midpoints and their possible parents */
				for(int j = 0; j < origObj.getPointCount(); j++) {
					MPoint point = origObj.getPointRef(j, null);

					if(point instanceof MMidPoint.Sticky)
          {
						MMidPoint.Sticky cloneMidPoint = (MMidPoint.Sticky)clon.getPointRef(j, null);
						// findParentLine returns -1 when no polyline claims the point; the clone's
						// point then keeps whatever parent it already had.
						int k = findParentLine(point, orig);

						if(k >= 0)
							cloneMidPoint.setParentLine((MPolyline)clones[k]);
					}
				}
			}
		}
	}

	/**
	 * Scans in order and returns the first polyline that isChildOf accepts as the point's parent.
	 */
	private static int findParentLine(MObject point, MObject[] orig){
		for(int k = 0; k < orig.length; k++)
    {
			MObject possParent = orig[k];

			if(possParent instanceof MPolyline){
				if(point.isChildOf(possParent))
					return k;
			}
		}

		return -1;
	}

	/**
	 * Vertices move first. Arrow and skip sizes then scale by the absolute transform scale; the
	 * setters keep the arrays consistent if a size scales to zero.
	 */
	public void transform(CTransform3D tm, int what, CTransform3D tmref) {
		int pCount = getPointCount();
		for (int z = 0; z < pCount; z++) {
			points[z].transform(tm, what, tmref);
		}

		double sx = Math.abs(tm.getScale());
		for(int i = 0; i < 2; i++){
			setArrowLength(i, getArrowLength(i) * sx);
			setArrowWidth(i, getArrowWidth(i) * sx);
			setSkip(i, getSkip(i) * sx);
		}

		// A negative 2D determinant means a reflection, for example m00 = -1 and m11 = 1. An arc
		// angle of 30 then becomes -30 so the arc bulges to the mirrored side.
		if (tm.m00 * tm.m11 - tm.m01 * tm.m10 < 0) {
			arcAngle = -arcAngle;
		}

		// When bit 1 of what is set and both ends of a two-point line report themselves as not
		// transformable, the arc is refitted from geometry instead of relying on the sign flip
		// above.
		if ((what & 1) != 0 && pCount == 2) {
			MPoint p1 = getPoint(0);
			MPoint p2 = getPoint(1);

			if (!p1.isTransformable() && !p2.isTransformable()) {
				transformArc(p1, p2, tm, tmref);
			}
		}
	}

	/**
	 * Swaps vertices in place. The per-end arrow and skip arrays are not swapped, so tail and head
	 * settings stay at their indices.
	 */
	public void reverse() {
		for (int i = 0; i < points.length / 2; i++) {
			MPoint p = points[i];
			points[i] = points[points.length - i - 1];
			points[points.length - i - 1] = p;
		}
	}

	/**
	 * bounds holds minX, minY, maxX and maxY and is only widened. For an arc, the endpoints plus
	 * the axis-extreme points that calcArcRefs returns give a cheap box that is larger than the
	 * true one.
	 */
	public void updateBoundingRect(double[] bounds, CTransform3D tm) {
		double arcAngle = getArcAngle();
		if (arcAngle == 0) {
			super.updateBoundingRect(bounds, tm);
		} else {
			// Cheap: calculate with a few radii.
			DPoint3[] arcPoints = calcArcRefs(getPointRef(0, tm).getLocation(),
					getPointRef(1, tm).getLocation(), arcAngle);
			for (int i = 0; i < arcPoints.length; i++) {
				DPoint3 p = arcPoints[i];
				tm.transform(p);
				if (p.x < bounds[0]) {
					bounds[0] = p.x;
				}
				if (p.y < bounds[1]) {
					bounds[1] = p.y;
				}
				if (p.x > bounds[2]) {
					bounds[2] = p.x;
				}
				if (p.y > bounds[3]) {
					bounds[3] = p.y;
				}
			}
		}
	}

	/**
	 * The angle is negated before use. Each endpoint's offset from the arc center is classified
	 * into a quadrant numbered 0 to 3 counterclockwise from upper right, with y up. npoints holds
	 * the top, left, bottom and right extremes of a circle 1.5 times the radius.
	 */
	private static DPoint3[] calcArcRefs(DPoint3 p1, DPoint3 p2, double angle) {
		angle = -angle;
		DPoint3 c = getArcCenter(p1, p2, angle);
		double[] x = new double[2];
		double[] y = new double[2];
		x[0] = p1.x - c.x;
		y[0] = p1.y - c.y;
		x[1] = p2.x - c.x;
		y[1] = p2.y - c.y;
		DPoint3[] npoints = new DPoint3[4];
		double r = Math.sqrt(x[0] * x[0] + y[0] * y[0]) * 1.5;
		npoints[0] = new DPoint3(c.x, r + c.y, c.z);
		npoints[1] = new DPoint3(-r + c.x, c.y, c.z);
		npoints[2] = new DPoint3(c.x, -r + c.y, c.z);
		npoints[3] = new DPoint3(r + c.x, c.y, c.z);

		/*
		 *                |
		 *       1        |        0
		 *                |
		 * ---------------+---------------
		 *                |
		 *       2        |        3
		 *                |
		 *
		 */
		int[] sector = new int[2];
		for (int i = 0; i < 2; i++) {
			if (0 <= x[i]) {
				if (0 <= y[i]) {
					sector[i] = 0;
				} else {
					sector[i] = 3;
				}
			} else {
				if (0 <= y[i]) {
					sector[i] = 1;
				} else {
					sector[i] = 2;
				}
			}
		}

		// The sector sequence is written twice so a substring starting at any sector can run past
		// 3 and wrap to 0 again.
		String ser = "01230123";
		String sec;
		// Example: start sector 0 and end sector 2 give "01", which adds the top and left extremes
		// crossed between them. Equal sectors with an angle of at least 180 search from position
		// 1, find the repeat and take all of "0123". A negative angle swaps the sectors to walk
		// the other way.
		if (sector[0] != sector[1] || Math.abs(angle) >= 180) {
			if (angle < 0) {
				int swap = sector[0];
				sector[0] = sector[1];
				sector[1] = swap;
			}
			sec = ser.substring(sector[0]);
			sec = sec.substring(0, sec.indexOf(String.valueOf(sector[1]), 1));
		} else {
			sec = "";
		}

		DPoint3[] refs = new DPoint3[sec.length() + 2];
		int n = 0;
		refs[n++] = p1;
		refs[n++] = p2;
		// The returned array always begins with the two endpoints, followed by one extreme point
		// per sector boundary crossed.
		for (int i = 0; i < sec.length(); i++) {
			int index = Integer.valueOf(String.valueOf(sec.charAt(i)));
			refs[n++] = npoints[index];
		}
		return refs;
	}

	/**
	 * Locates the arc's current middle point in tmref coordinates, with the angle's sign set by
	 * tmref's orientation. The middle point is moved by tm, or by the combination of tmref, tm and
	 * tmref's inverse when tmref is given. A circle is then fitted through the two ends and the
	 * moved middle point.
	 */
	private void transformArc(MPoint p1, MPoint p2, CTransform3D tm, CTransform3D tmref) {
		DPoint3 loc1 = p1.getLocation(tmref);
		DPoint3 loc2 = p2.getLocation(tmref);
		double sign = tmref == null || tmref.determinant2D() > 0 ? 1 : -1;
		DPoint3 p = getArcMiddlePoint(loc1, loc2, -sign * arcAngle);
		if (tmref == null) {
			tm.transform(p);
		} else {
			CTransform3D invTmref = new CTransform3D(tmref);
			invTmref.invert();
			CTransform3D localTm = new CTransform3D(tmref);
			localTm.mul(tm);
			localTm.mul(invTmref);
			localTm.transform(p);
		}
		transformArc(loc1, loc2, p, sign);
	}

	/**
	 * Fits a circle through loc1, loc2 and p; collinear points make the line straight. The half
	 * central angle has cosine equal to the center-to-chord-midpoint distance divided by the
	 * radius. For example, a center on the chord gives acos(0) = 90°, so the arc is 180°.
	 */
	void transformArc(DPoint3 loc1, DPoint3 loc2, DPoint3 p, double sign) {
		final DPoint3 line1mp = getLineMiddlePoint(loc1, loc2);
		// The cross product tells which side of the chord p lies on, and that side decides the
		// sign of the result.
		if ((loc2.x - loc1.x) * (p.y - loc1.y) - (loc2.y - loc1.y)
				* (p.x - loc1.x) < 0) {
			sign = -sign;
		}
		final DPoint3 center1 = getArcCenter(loc1, loc2, p);
		final double oldAngle = arcAngle;
		if (center1 == null) {
			arcAngle = 0;
		} else {
			final double radius = center1.distance2D(loc1);
			arcAngle = 2
					* Math.acos(center1.distance2D(line1mp) / radius);
			final double pDist = (p.x - line1mp.x) * (line1mp.x - center1.x)
					+ (p.y - line1mp.y) * (line1mp.y - center1.y);

			// A negative dot product means p lies on the same side of the chord as the center, so
			// the arc is the major one and its angle is 360° minus the minor angle.
			if (pDist < 0) {
				arcAngle = 2 * Math.PI - arcAngle;
			}
			arcAngle = sign * arcAngle * 180 / Math.PI;
		}

		// When the angle's sign changes, the arc has been mirrored, so left and right half
		// arrowheads are swapped to stay on the same visual side.
		if (oldAngle >= 0 && arcAngle < 0 || oldAngle < 0 && arcAngle >= 0) {
			// rotation changes, changing arrow direction for reflection
			if(arrowFlags != null) {
				setArrowFlags(0, getMirroredArrowFlags(0));
				setArrowFlags(1, getMirroredArrowFlags(1));
			}
		}
	}

	/**
	 * @see beldetia.struc.MObject#unselectContents()
	 */
	public void unselectContents() {
		// Clears selection on stored vertices only; generated midpoints are rebuilt on each
		// getPointRef call.
		int pcount = getPointCount();
		for (int i = 0; i < pcount; i++) {
			points[i].setSelected(false);
		}
	}

	/**
	 * Plain average of the transformed vertices, ignoring any arc bulge. With no vertices, each
	 * coordinate becomes 0/0, which is NaN.
	 */
	public void calcCenter(DPoint3 center, CTransform3D tm) {
		int pcount = getPointCount();
		double x = 0, y = 0, z = 0;
		DPoint3 p = new DPoint3(0.0, 0.0, 0.0);
		for (int i = 0; i < pcount; i++) {
			getPoint(i).getLocation(p, tm);
			x += p.x;
			y += p.y;
			z += p.z;
		}
		center.x = x / pcount;
		center.y = y / pcount;
		center.z = z / pcount;
	}

	/**
	 * Returns the location of the middle of the segment starting at the ith point
	 *
	 * @param index
	 *            i = 0..n-1
	 */
	public DPoint3 getMidPointLocation(int index, CTransform3D tm) {
		int pCount = points.length;
		double a = arcAngle;
		DPoint3 p1 = points[index].getLocation(tm);
		DPoint3 p2 = points[(index + 1) % pCount].getLocation(tm);
		if (a == 0) {
			return getLineMiddlePoint(p1, p2);
		} else {
			if (tm == null || tm.determinant2D() > 0) {
				a = -a;
			}
			return getArcMiddlePoint(p1, p2, a);
		}
	}

	public double distanceFrom(double x, double y, CTransform3D tm) {
		return MPolylineModule.distanceFrom(this, x, y,	tm);
	}

	/**
	 * Order matters: the face is filled first, then the outline is stroked over it, then
	 * highlights are painted. The stroke and color in effect on entry are restored at the end.
	 */
	public void paint(Graphics2D g, CTransform3D tm, int gfxFlags,
			Color atomColor, Color selectedColor, Color hilightColor) {
		int pCount = getPointCount();
		DPoint3 p0 = new DPoint3(0.0, 0.0, 0.0);
		DPoint3 p = new DPoint3(0.0, 0.0, 0.0);
		Color bgColor = getBackground();
		Color savedColor = g.getColor();

		// The face is the straight polygon through the vertices, even when segments are drawn as
		// arcs.
		if(bgColor != null && hasFace()){
			double[] x = new double[pCount];
			double[] y = new double[pCount];
			DPoint3 pt = new DPoint3(0.0, 0.0, 0.0);
			for (int index = 0; index < pCount; index++) {
				getPoint(index).getLocation(pt, tm);
				x[index] = pt.x;
				y[index] = pt.y;
			}

			g.setColor(bgColor);
			GraphicsUtil.fillPolygon(g, x, y, x.length);
		}

		if(hasOutline()){
			if ((gfxFlags & PAINT_ANTIALIAS) != 0) {
				GraphicsUtil.setAntialias(g, true);
			}

			Color color = isSelected() ? selectedColor : getLineColor();
			if (color == null) {
				color = atomColor;
			}

			g.setColor(color);

			// The stroke width is in device units. For example, the default 0.0625 at scale 20
			// gives 1.25.
			double t = getThickness() * Math.abs(tm.getScale());
			Stroke _oldStroke = g.getStroke();
			g.setStroke(new BasicStroke((float)t, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));

			for (int i = 1; i < pCount; i++) {
				connect(g, tm, i - 1, i, p0, p, _oldStroke, t);
			}
			// The closing segment runs from the last vertex back to the first.
			if ((flags & CLOSED_FLAG) != 0) {
				connect(g, tm, pCount - 1, 0, p0, p, _oldStroke, t);
			}

			if ((gfxFlags & PAINT_ANTIALIAS) != 0) {
				GraphicsUtil.setAntialias(g, false);
			}
			g.setStroke(_oldStroke);
		}

		paintHilight(g, tm, gfxFlags, atomColor, selectedColor, hilightColor);
		g.setColor(savedColor);
	}

	/**
	 * Paints every vertex and generated midpoint returned by getPointRef, using the selection
	 * color when selected and the highlight color otherwise.
	 */
	public void paintHilight(Graphics2D g, CTransform3D tm, int gfxFlags,
			Color atomColor, Color selectedColor, Color hilightColor) {
		if (hilightColor != null || isSelected()) {
			Color color = isSelected() ? selectedColor : hilightColor;
			for (int i = 0; i < getPointRefCount(); i++) {
				MPoint point = getPointRef(i, tm);
				point.paint(g, tm, (gfxFlags & PAINT_ANTIALIAS),
						color, selectedColor, hilightColor);
			}
		}
	}

	/**
	 * Highlights only the first two vertices, so the line needs at least two points.
	 */
	public void paintEndPointHilights(Graphics2D g, CTransform3D tm, int gfxFlags,
			Color atomColor, Color selectedColor, Color hilightColor) {
		if (hilightColor != null || isSelected()) {
			Color color = isSelected() ? selectedColor : hilightColor;
			MPoint[] points = getPoints();
			points[0].paint(g, tm, (gfxFlags & PAINT_ANTIALIAS), color, selectedColor,	hilightColor);
			points[1].paint(g, tm, (gfxFlags & PAINT_ANTIALIAS), color, selectedColor,	hilightColor);
		}
	}

	/**
	 *
	 * @param g graphic handle
	 * @param tm transformation
	 * @param i tail reference
	 * @param j head reference
	 * @param p1 scratch
	 * @param p2 scratch
	 * @param lineStyle line stroke
	 * @param thickness line thickness
	 */
	protected void connect(Graphics2D g, CTransform3D tm, int i, int j, DPoint3 p1, DPoint3 p2, Stroke lineStyle, double thickness){
		getPoint(i).getLocation(p1, tm);
		getPoint(j).getLocation(p2, tm);
		DPoint3[] arrow1 = null;
		DPoint3[] arrow2 = null;
		double[] width = isArrow() ? new double[2] : null;
		double[] skip = null;
		boolean close = (flags & CLOSED_FLAG) != 0;
		double sx = Math.abs(tm.getScale());

		if(getSkip(0) != 0.0 || getSkip(1) != 0.0){
			skip = new double[2];
			for(int z = 0; z < 2; z++)
				skip[z] = getSkip(z) * sx;
		}

		double[] ratio = null;
		DPoint3 p1o = p1;
		DPoint3 p2o = p2;
		double sign = (tm.determinant2D() > 0) ? -1 : 1;
		double a = sign * getArcAngle();

		if(isArrow()){
			arrow1 = new DPoint3[2];
			arrow2 = new DPoint3[2];

			double[] newAngle = new double[1];
			ratio = new double[2];
			// arrRes holds the shortened tail and head; newAngle receives the sweep left after the
			// heads are removed.
			DPoint3[] arrRes = calcArrowHeads(p1o, p2o, sx, a, arrow1, arrow2, width, newAngle, ratio);
			a = newAngle[0];
			p1 = arrRes[0];
			p2 = arrRes[1];
		}

		Stroke oldStroke = null;

		if(isArrow() || skip != null){
			double[] scratch1 = new double[4];
			double[] scratch2 = new double[4];

			if(isArrow()){
				oldStroke = g.getStroke();
				g.setStroke(lineStyle);
			}

			for(int z = 0; z < 2; z++){
				DPoint3 ar1 = arrow1 != null ? arrow1[z] : null;
				DPoint3 ar2 = arrow2 != null ? arrow2[z] : null;

				if(skip != null){
					// shiftEndPoint returns how much the sweep shrinks, which is subtracted from
					// a.
					a -= shiftEndPoint(skip[z], p1o, p2o, p1, p2, z, ar2, ar1, sign);
				}

				// A width that calcArrowHeads set to zero means this end has no head to draw.
				if(isArrow() && width[z] != 0.0){
					int side = getArrowFlags(z);

					// A back arrow swaps the two head points so it points the other way. Mirrored
					// flags keep the half arrowhead on the same visual side.
					if((arrowFlags[z] & ARROW_BACK_FLAG) != 0){
						DPoint3 tmp = ar2;
						ar2 = ar1;
						ar1 = tmp;
						side = getMirroredArrowFlags(z);
					}

					LinePainter.drawArrowHead(g, ar1, ar2, ratio[z],    scratch1, scratch2, side);
				}
			}
			// Butt caps end the line exactly at the shortened point, whereas the square caps set
			// in paint would extend it by half the stroke width into the head.
			if(isArrow())
				g.setStroke(new BasicStroke((float)thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
		}

		if(a == 0.0)
			GraphicsUtil.drawLine(g, p1.x, p1.y, p2.x, p2.y);
		else
			drawArc(g, p1, p2, a);


		if(isArrow())
			g.setStroke(oldStroke);
	}

	/**
	 * Calculates the arrowhead points at both ends of the line.
	 *
	 * @param pTail start point
	 * @param pHead end point
	 * @param sx scale to reach the default settings
	 * @param a arc angle in degrees
	 * @param arrow1 receives the first point of each arrowhead
	 * @param arrow2 receives the second point of each arrowhead
	 * @param width receives the scaled arrowhead widths
	 * @param newAngle receives the arc angle of the remaining line in degrees
	 * @param ratio receives the half width to length ratio of each arrowhead
	 * @return new tail and head end points
	 */
	protected DPoint3[] calcArrowHeads(DPoint3 pTail, DPoint3 pHead, double sx, double a,
			DPoint3[] arrow1, DPoint3[] arrow2, double[] width, double[] newAngle, double[] ratio){
		// For each end with a nonzero length l, the head base sits l along the chord from the tip.
		// ratio is half the width over the length; for example, width 0.5 and length 0.8 give
		// 0.3125. Ends with zero length get width 0, which tells connect to skip them.
		double radAngle = a * Math.PI / 180.0;
		boolean horizArrow = radAngle == 0.0;

		for(int z = 0; z < 2; z++)
			width[z] = getArrowWidth(z) * sx;

		double dx = pHead.x - pTail.x;
		double dy = pHead.y - pTail.y;
		double dz = pHead.z - pTail.z;
		double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
		DPoint3 p1 = pTail;
		DPoint3 p2 = pHead;
		double radius = horizArrow ? 0.0 : getArcRadius(pTail, pHead, radAngle * 180 / Math.PI);
		double angleChange = 0.0;

		for(int z = 0; z < 2; z++){
			double l = getArrowLength(z) * sx;

			if(length != 0.0 && l != 0.0){
				double r = l / length;
				ratio[z] = 0.5 * width[z] / l;
				double ang = 0.0;

				if(!horizArrow){
					// On an arc, a chord of length l subtends a central angle of 2·asin(l / 2R),
					// so ang is half of what each head removes from the sweep.
					ang = Math.asin(l / (2.0 * radius));
					if(radAngle < 0)
						ang = - ang;
				}
				if(z == HEAD){
					arrow1[z] = new DPoint3(
							pHead.x - r * dx,
							pHead.y - r * dy,
							pHead.z - r * dz);

					arrow2[z] = new DPoint3(pHead);
				}
				else{
					arrow1[z] = new DPoint3(pTail);
					arrow2[z] = new DPoint3(
							pTail.x + r * dx,
							pTail.y + r * dy,
							pTail.z + r * dz);
				}
				if(z == HEAD)
					p2 = arrow1[z];
				else
					p1 = arrow2[z];
				// The chord direction at an end differs from the arc's tangent by half the sweep.
				// Rotating the base about the tip by radAngle/2 - ang puts it on the arc.
				if (!horizArrow) {
					double rotate = radAngle / 2 - ang;
					if (z == HEAD) {
						rotate(arrow2[z], rotate, arrow1[z]);
					} else {
						rotate(arrow1[z], -rotate, arrow2[z]);
					}
				}
				angleChange -= 2.0 * ang;
			} else {
				width[z] = 0.0;
			}
		}
		// Each head has reduced the sweep by 2·ang; the result is converted back to degrees.
		newAngle[0] = (radAngle + angleChange) * 180 / Math.PI;
		return new DPoint3[]{p1, p2};
	}

	/**
	 * Returns only the new angle.
	 * Tail and head end points are recalculated in the new position, but the value is not thrown back.
	 */
	protected double shiftEndPoint(double skip, DPoint3 pTail, DPoint3 pHead,
			DPoint3 p1, DPoint3 p2, int endPoint, DPoint3 arrow2, DPoint3 arrow1, double sign){
		return MPolylineModule.shiftEndPoint(this, skip, pTail, pHead, p1, p2, endPoint, arrow2, arrow1, sign);
	}

	/**
	 * Rotates p in place about p0 by angle radians in the xy plane; z is left unchanged.
	 */
	static void rotate(DPoint3 p0, double angle, DPoint3 p) {
		double alpha = Math.atan2(p.y - p0.y, p.x - p0.x);
		double r = p0.distance2D(p);
		alpha += angle;
		p.x = p0.x + r * Math.cos(alpha);
		p.y = p0.y + r * Math.sin(alpha);
	}

	/**
	 * Arc2D takes degrees measured counterclockwise as seen on a y-down screen, hence center.y -
	 * p2.y. The arc starts at p2 and sweeps a degrees.
	 */
	protected static void drawArc(Graphics2D g, DPoint3 p1, DPoint3 p2, double a) {
		DPoint3 center = getArcCenter(p1, p2, a);
		double radius = center.distance2D(p1);
		double startAngle = Math.atan2(center.y - p2.y, p2.x - center.x);
		Arc2D newArc = new Arc2D.Double(
				center.x - radius,
				center.y - radius,
				2 * radius,
				2 * radius,
				startAngle * 180 / Math.PI,
				a,
				Arc2D.OPEN
				);
		g.draw(newArc);
	}

	private static DPoint3 getLineMiddlePoint(DPoint3 p1, DPoint3 p2) {
		return new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);
	}

	/**
	 * Radius of the circle containing the arc segment
	 *
	 * @param angle
	 *            angle of the arc in degrees
	 */
	static double getArcRadius(DPoint3 p1, DPoint3 p2, double angle) {
		// The result is only meaningful for a nonzero angle; callers check for a straight line
		// first.
		DPoint3 center = getArcCenter(p1, p2, angle);
		return center.distance2D(p1);
	}

	/**
	 * Returns the center of the circle containing the arc segment
	 *
	 * @param angle
	 *            angle of the arc in degrees
	 */
	public static DPoint3 getArcCenter(DPoint3 p1, DPoint3 p2, double angle) {
		// The center lies on the chord's perpendicular bisector, offset from the chord midpoint by
		// tan(90° - angle/2) times the half chord. For example, 180° gives tan 0, so the center is
		// the midpoint; 90° gives tan 45° = 1, an offset equal to the half chord. Negative angles
		// use -90° - angle/2 and put the center on the other side.
		double angle1 = (angle > 0 ? 90 - angle / 2 : -90 - angle / 2) * Math.PI / 180;
		DPoint3 mp = getLineMiddlePoint(p1, p2);
		double x = mp.x - p1.x;
		double y = mp.y - p1.y;
		double length = Math.sqrt(x * x + y * y);
		double tan = Math.tan(angle1);
		double x0 = mp.x - tan * y;
		double y0 = mp.y + tan * x;
		return new DPoint3(x0, y0, mp.z);
	}

	// Center of the circle through three points, or null if they are collinear.
	private static DPoint3 getArcCenter(DPoint3 p1, DPoint3 p2, DPoint3 p3) {
		double _x1 = p1.x;
		double _y1 = p1.y;
		double _x2 = p2.x;
		double _y2 = p2.y;
		double _x3 = p3.x;
		double _y3 = p3.y;
		double a = _x3 * _y1 - _x3 * _y2 + _x1 * _y2 - _x1 * _y3 + _x2 * _y3 - _x2 * _y1;
		if (Math.abs(a) < 1.0E-12) {
			return null;
		} else {
			double x7 = 0.5 * (
					(_x3 * _x3 * _y1)
					- (_x3 * _x3 * _y2)
					- (_y1 * _y2 * _y2)
					+ (_y1 * _y1 * _y2)
					+ (_x1 * _x1 * _y2)
					+ (_y3 * _x2 * _x2)
					+ (_y3 * _y3 * _y1)
					- (_y1 * _x2 * _x2)
					- (_y3 * _x1 * _x1)
					- (_y3 * _y3 * _y2)
					- (_y3 * _y1 * _y1)
					+ (_y3 * _y2 * _y2)
			) / a;
			double y7 = -0.5 * (-(_x3 * _x1 * _x1) - (_x3 * _y1 * _y1) + (_x2 * _x1 * _x1)
					+ (_x3 * _x2 * _x2) + (_x3 * _y2 * _y2) + (_x1 * _x3 * _x3) - (_x1 * _x2 * _x2)
					- (_x1 * _y2 * _y2) - (_x2 * _x3 * _x3) - (_x2 * _y3 * _y3) + (_x1 * _y3 * _y3)
					+ (_x2 * _y1 * _y1)
					) / a;
			double z7 = (p1.z + p2.z) / 2;
			return new DPoint3(x7, y7, z7);
		}
	}

	/**
	 * π/720 turns degrees into a quarter of the angle in radians. The chord from p1 to the arc's
	 * middle makes a quarter of the central angle with p1p2, and its length is the half chord over
	 * the cosine of that quarter. For example, 180° gives 45° and half chord times √2.
	 */
	private static DPoint3 getArcMiddlePoint(DPoint3 p1, DPoint3 p2, double angle) {
		double rad = angle * Math.PI / 720;
		DPoint3 center = getArcCenter(p1, p2, angle);
		double radius = 0.5 * p1.distance2D(p2) / Math.cos(rad);
		double a = -rad + Math.atan2(p2.y - p1.y, p2.x - p1.x);
		return new DPoint3(p1.x + radius * Math.cos(a), p1.y + radius * Math.sin(a), center.z);
	}

	/**
	 * A line needs at least two vertices to have a segment.
	 */
	public boolean isEmpty() {
		return getPointCount() < 2;
	}

	/**
	 * The outline is drawn whenever a line color is set, and also whenever there is no face to
	 * fill.
	 */
	public boolean hasOutline() {
		return getLineColor() != null || !hasFace();
	}

	public boolean hasFace() {
		return (flags & CLOSED_FLAG) != 0 && getBackground() != null;
	}

	/**
	 * Arrows keep their vertices. Otherwise the first vertex that is the same object as child is
	 * removed; equal but distinct points are not matched.
	 */
	public void removeChild(MObject child) {
		if (!isArrow() && child instanceof MPoint) {
			for (int i = 0; i < points.length; i++) {
				if (points[i] == child) {
					removePoint(i);
					return;
				}
			}
		}
	}

	/**
	 * These keys are the ones that getAttribute and setAttribute handle here, ahead of the
	 * superclass keys.
	 */
	public void addAttributeKeys(List<String> listToAppend) {
		final String copy = "thickness arcAngle headSkip headFlags headLength headWidth"
			+ " tailSkip tailFlags tailLength tailWidth";
		super.addAttributeKeys(listToAppend);
		StringTokenizer st = new StringTokenizer(copy);
		while (st.hasMoreElements()) {
			listToAppend.add(st.nextToken());
		}
	}

	/**
	 * Unset or zero values return null, the same answer as an absent attribute.
	 */
	public String getAttribute(String key) {
		if (key.equalsIgnoreCase("thickness")) {
			return (flags & THICKNESS_SET_FLAG) != 0 ? String.valueOf(thickness) : null;
		} else if (key.equalsIgnoreCase("arcAngle")) {
			return arcAngle != 0.0 ? String.valueOf(arcAngle) : null;
		} else if (key.equalsIgnoreCase("headFlags")) {
			return getArrowPropAsString(arrowFlags, HEAD);
		} else if (key.equalsIgnoreCase("headLength")) {
			return getArrowPropAsString(arrowLength, HEAD);
		} else if (key.equalsIgnoreCase("headWidth")) {
			return getArrowPropAsString(arrowWidth, HEAD);
		} else if (key.equalsIgnoreCase("headSkip")) {
			return getArrowPropAsString(endPointSkips, HEAD);
		} else if (key.equalsIgnoreCase("tailFlags")) {
			return getArrowPropAsString(arrowFlags, TAIL);
		} else if (key.equalsIgnoreCase("tailLength")) {
			return getArrowPropAsString(arrowLength, TAIL);
		} else if (key.equalsIgnoreCase("tailWidth")) {
			return getArrowPropAsString(arrowWidth, TAIL);
		} else if (key.equalsIgnoreCase("tailSkip")) {
			return getArrowPropAsString(endPointSkips, TAIL);
		}

		return super.getAttribute(key);
	}

	/**
	 * Routing through the setters keeps the arrow and skip arrays allocated or released
	 * consistently. Values that do not parse make Double.valueOf or Integer.parseInt throw
	 * NumberFormatException.
	 */
	public void setAttribute(String key, String value) {
		if (key.equalsIgnoreCase("thickness")) {
			setThickness(Double.valueOf(value).doubleValue());
		} else if (key.equalsIgnoreCase("arcAngle")) {
			setArcAngle(Double.valueOf(value).doubleValue());
		} else if (key.equalsIgnoreCase("headFlags")) {
			setArrowFlags(HEAD, Integer.parseInt(value));
		} else if (key.equalsIgnoreCase("headLength")) {
			setArrowLength(HEAD, Double.valueOf(value).doubleValue());
		} else if (key.equalsIgnoreCase("headWidth")) {
			setArrowWidth(HEAD, Double.valueOf(value).doubleValue());
		} else if (key.equalsIgnoreCase("headSkip")) {
			setSkip(HEAD, Double.valueOf(value).doubleValue());
		} else if (key.equalsIgnoreCase("tailFlags")) {
			setArrowFlags(TAIL, Integer.parseInt(value));
		} else if (key.equalsIgnoreCase("tailLength")) {
			setArrowLength(TAIL, Double.valueOf(value).doubleValue());
		} else if (key.equalsIgnoreCase("tailWidth")) {
			setArrowWidth(TAIL, Double.valueOf(value).doubleValue());
		} else if (key.equalsIgnoreCase("tailSkip")) {
			setSkip(TAIL, Double.valueOf(value).doubleValue());
		} else {
			super.setAttribute(key, value);
		}
	}

	public boolean containsAtom(MolAtom atom) {
		for (int z = 0; z < points.length; z++) {
			if (points[z].containsAtom(atom)) {
				return true;
			}
		}
		return false;
	}

	public void replaceAtom(MolAtom from, MolAtom to) {
		for (int z = 0; z < points.length; z++) {
			points[z].replaceAtom(from, to);
		}
	}

	/**
	 * Every vertex is checked even after a failure, so each one still runs its own checkValidity.
	 */
	public boolean checkValidity(MDocument doc, Collection<MolAtom> atomList) {
		boolean valid = true;
		for (int z = 0; z < points.length; z++) {
			if (!points[z].checkValidity(doc, atomList)) {
				valid = false;
			}
		}
		return valid;
	}

	public void finishCloning(MDocument doc, MDocument psource) {
		for (int z = 0; z < points.length; z++) {
			points[z].finishCloning(doc, psource);
		}
	}

	/**
	 * Example: with 4 vertices and index 1, vertex 0 is copied, then vertices 2 and 3 shift down
	 * to positions 1 and 2.
	 */
	private void removePoint(int index) {
		MPoint[] newPoints = new MPoint[points.length - 1];
		System.arraycopy(points, 0, newPoints, 0, index);
		System.arraycopy(points, index + 1, newPoints, index, newPoints.length - index);
		points = newPoints;
	}

	/**
	 * Copies exactly two elements, one per end; null stays null.
	 */
	private static double[] copyArrowProp(double[] propArray){
		if (propArray != null) {
			double[] copy = new double[2];
			copy[0] = propArray[0];
			copy[1] = propArray[1];
			return copy;
		} else {
			return null;
		}
	}

	/**
	 * Zero is reported as null so that it matches an unset property. Only double and int arrays
	 * are expected here.
	 */
	private static String getArrowPropAsString(Object arrayProp, int endPoint){
		if (arrayProp == null) {
			return null;
		} else if (arrayProp instanceof double[]) {
			double[] value = (double[])arrayProp;
			return value[endPoint] != 0.0 ? String.valueOf(value[endPoint]) : null;
		} else if (arrayProp instanceof int[]) {
			int[] value = (int[])arrayProp;
			return value[endPoint] != 0 ? String.valueOf(value[endPoint]) : null;
		} else {
			throw new RuntimeException("unhandled arrow property class "
				+ arrayProp.getClass());
		}
	}

	/**
	 * Returns an arrow flag after performing reflection around the tail-head
	 * line. Used when calculating arrowheads from an arced line segment.
	 *
	 * @param endPoint
	 *            <code>MPolyline.TAIL</code> or
	 *            <code>MPolyline.HEAD</code>
	 * @return the reflected flag
	 *
	 */
	protected int getMirroredArrowFlags(int endPoint) {
		int value = arrowFlags[endPoint];
		int masked = value & ARROW_HALF_MASK;
		int kept = value & ~ARROW_HALF_MASK;
		if (masked == ARROW_HALF_LEFT) {
			return kept | ARROW_HALF_RIGHT;
		} else if (masked == ARROW_HALF_RIGHT) {
			return kept | ARROW_HALF_LEFT;
		} else {
			return value;
		}
	}

	/**
	 * Layout: version byte, vertex count and vertices, flags, then thickness only when
	 * THICKNESS_SET_FLAG is set. After that come arcAngle, a property mask (1 for skips, 2 for
	 * arrows), the masked values, and finally the two midpoint fields. readObject reads in the
	 * same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// increase this if you change serialized field list
		byte serializationVersion = 2;
		out.writeByte(serializationVersion);
		out.writeInt(points.length);
		for(int i = 0; i < points.length; i++) {
			out.writeObject(points[i]);
		}
		out.writeInt(flags);
		if ((flags & THICKNESS_SET_FLAG) != 0)
			out.writeDouble(thickness);
		// serializationVersion > 0
		out.writeDouble(arcAngle);

		int propmask = 0;

		if(endPointSkips != null)
			propmask |= 1;
		if(isArrow())
			propmask |= 2;
		out.writeInt(propmask);

		if((propmask & 1) != 0){
			out.writeDouble(endPointSkips[0]);
			out.writeDouble(endPointSkips[1]);
		}

		if((propmask & 2) != 0){
			for(int z = 0; z < 2; z++){
				out.writeInt(arrowFlags[z]);
				out.writeDouble(arrowLength[z]);
				out.writeDouble(arrowWidth[z]);
			}
		}

		// serializationVersion > 1
		out.writeInt(internalPointPos);
		out.writeInt(internalPointAddCount);
	}

	/**
	 * Newer versions are rejected. Version 0 stops after thickness, and version 1 leaves the
	 * midpoint fields at 0. setArrow creates all three arrow arrays before they are filled.
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		byte serializationVersion = in.readByte();
		if (serializationVersion > 2) {
			throw new IOException("Cannot deserialize line object with future version ("
					+ serializationVersion + ")");
		}
		int count = in.readInt();
		points = new MPoint[count];
		for (int i = 0; i < count; i++) {
			points[i] = (MPoint)in.readObject();
		}
		flags = in.readInt();
		if ((flags & THICKNESS_SET_FLAG) != 0)
			thickness = in.readDouble();
		if (serializationVersion > 0) {
			arcAngle = in.readDouble();

			int propmask = in.readInt();
			if((propmask & 1) != 0){
				endPointSkips = new double[2];
				endPointSkips[0] = in.readDouble();
				endPointSkips[1] = in.readDouble();
			}
			if((propmask & 2) != 0){
				setArrow(true);
				for(int z = 0; z < 2; z++){
					arrowFlags[z] = in.readInt();
					arrowLength[z] = in.readDouble();
					arrowWidth[z] = in.readDouble();
				}
			}
		}
		if (serializationVersion > 1) {
			internalPointPos = in.readInt();
			internalPointAddCount = in.readInt();
		}
	}
}
