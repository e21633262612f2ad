/*
 * Measures how far a point lies from a polyline and slides polyline end points along their
 * segment, both using the transformed locations of the polyline's points. distanceFrom walks each
 * segment, including the closing one for closed lines, and keeps the smallest of endpoint,
 * straight or arc distances. A point inside a filled outline counts as distance zero.
 * shiftEndPoint moves the head or tail by a given length, either straight along the segment or by
 * rotation around the arc centre, and carries up to two companion points with it. It returns the
 * arc angle swept so callers can adjust an arc's length.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Polygon;

class MPolylineModule {

    /**
     * Returns Double.MAX_VALUE when no segment is visited, for example an open polyline with no
     * points or only one.
     */
    static double distanceFrom(MPolyline line, double x, double y, CTransform3D ct) {
        double minDistance = java.lang.Double.MAX_VALUE;

        double rad = line.getArcAngle();
        if (rad != 0.0) {
            // The arc angle is negated unless the transform flips orientation (2D determinant not
            // positive), so the arc centre falls on the drawn side; MRArrow.connect applies the
            // same sign rule.
            if (ct == null || ct.determinant2D() > 0.0) {
                rad = -rad;
            }
        }

        {
            int flags = line.getFlags();
            int cnt = line.getPointCount();
            DPoint3 pt1 = new DPoint3();
            DPoint3 pt2 = new DPoint3();

            // Closed lines start at 0 so the first segment joins the last point to the first
            // through the modulo below; open lines start at 1 so only consecutive pairs count.
            int i = ((flags & MPolyline.CLOSED_FLAG) != 0) ? 0 : 1;
            for (; i < cnt; i++) {
                MPoint startPt = line.getPoint((i + cnt - 1) % cnt);
                MPoint endPt = line.getPoint(i);

                DPoint3 t1 = startPt.getLocation(ct);
                DPoint3 t2 = endPt.getLocation(ct);

                pt1.set(t1);
                pt2.set(t2);

                DPoint3 center = null;
                DPoint3 center_copy = null;

                if (rad != 0.0) {
                    center = MPolyline.getArcCenter(t1, t2, rad);
                    center_copy = new DPoint3(center);
                }

                double x1 = x - pt1.x;
                double y1 = y - pt1.y;
                double x2 = x - pt2.x;
                double y2 = y - pt2.y;

                double ox = pt2.x - pt1.x;
                double oy = pt2.y - pt1.y;

                // The direction (ox, oy) is normalised to unit length so that the dot and cross
                // products below are true distances.
                double d = java.lang.Math.sqrt(ox * ox + oy * oy);
                ox /= d;
                oy /= d;

                // A negative projection of (x1, y1) means the point lies before the start, and a
                // positive projection of (x2, y2) means it lies past the end; either way the
                // nearer endpoint is used. These checks use the straight chord, and arcs of 180
                // degrees or more skip them and go to the radial measure.
                if ((x1 * ox + y1 * oy) < 0 && Math.abs(rad) < 180) {
                    d = java.lang.Math.sqrt(x1 * x1 + y1 * y1);
                } else if ((x2 * ox + y2 * oy) > 0 && Math.abs(rad) < 180) {
                    d = java.lang.Math.sqrt(x2 * x2 + y2 * y2);
                } else if (center != null) {
                    double r = MPolyline.getArcRadius(t1, t2, rad);

                    x1 = x - center_copy.x;
                    y1 = y - center_copy.y;

                    // The distance to the arc's circle is the gap between the radius and the
                    // point's distance from the centre.
                    d = java.lang.Math.abs(r - java.lang.Math.sqrt(x1 * x1 + y1 * y1));
                } else {
                    // Perpendicular distance from the cross product: for segment (0,0)-(2,0) and
                    // point (1,3), ox=1, oy=0, x1=1 and y1=3, giving 3.
                    d = java.lang.Math.abs(-x1 * oy + y1 * ox);
                }

                if (d < minDistance) {
                    minDistance = d;
                }
            }

            if (line.hasFace()) {
                int[] xs = new int[cnt];
                int[] ys = new int[cnt];

                for (int i2 = 0; i2 < cnt; i2++) {
                    DPoint3 loc = line.getPoint(i2).getLocation(ct);
                    // Coordinates are scaled by 1000 and rounded because Polygon works in ints, so
                    // 0.0014 becomes 1; the inside test keeps about three decimals.
                    xs[i2] = (int) java.lang.Math.round(1000 * loc.x);
                    ys[i2] = (int) java.lang.Math.round(1000 * loc.y);
                }

                Polygon polygon = new Polygon(xs, ys, xs.length);
                if (polygon.inside((int) java.lang.Math.round(1000 * x), (int) java.lang.Math.round(1000 * y))) {
                    minDistance = 0;
                }
            }
        }

        return minDistance;
    }

    static double shiftEndPoint(MPolyline line, double dx, DPoint3 start, DPoint3 end, DPoint3 tail, DPoint3 head,
            int which, DPoint3 start1, DPoint3 start2, double direction) {
        // A zero product means a straight segment, and angle then stays 0 and is returned as such.
        double angle = direction * line.getArcAngle();
        if (0 != angle) {
            DPoint3 center = MPolyline.getArcCenter(start, end, angle);
            double r = center.distance(start);
            // The shift length divided by the radius gives the rotation in radians, signed by the
            // arc's direction.
            angle = (angle < 0) ? (-dx / r) : (dx / r);
            double rot = angle;
            // The head turns the opposite way to the tail, and rot is flipped so that the
            // companion points follow the head.
            if (which == MPolyline.HEAD) {
                MPolyline.rotate(center, -rot, head);
                rot = -rot;
            } else {
                MPolyline.rotate(center, rot, tail);
            }
            // The identity checks stop a companion point that is the same object as the moved end
            // from being moved twice.
            if ((null != start1) && (start1 != tail) && (start1 != head)) {
                MPolyline.rotate(center, rot, start1);
            }
            if ((null != start2) && (start2 != tail) && (start2 != head)) {
                MPolyline.rotate(center, rot, start2);
            }
	    // return angle in degrees
	    angle = angle * 180 / Math.PI;
        } else {
            // Figure out direction and shift along:
            double r = start.distance(end);
            // Unit vector from start to end, then scaled by dx: with start (0,0,0), end (10,0,0)
            // and dx 2 it becomes (2,0,0), so the tail moves by +2 in x and the head by -2.
            double nx = (end.x - start.x) / r;
            double ny = (end.y - start.y) / r;
            double nz = (end.z - start.z) / r;

            nx *= dx;
            ny *= dx;
            nz *= dx;

            if (which == MPolyline.HEAD) {
                head.x -= nx;
                head.y -= ny;
                head.z -= nz;
                nx = -nx;
                ny = -ny;
                nz = -nz;
            } else {
                tail.x += nx;
                tail.y += ny;
                tail.z += nz;
            }

            if ((null != start1) && (start1 != tail) && (start1 != head)) {
                start1.x += nx;
                start1.y += ny;
                start1.z += nz;
            }

            if ((null != start2) && (start2 != tail) && (start2 != head)) {
                start2.x += nx;
                start2.y += ny;
                start2.z += nz;
            }
        }
        return angle;
    }
}
