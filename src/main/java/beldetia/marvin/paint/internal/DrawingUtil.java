/*
 * Builds the geometry for drawing brackets around Sgroups: short bracket segments laid across the
 * bonds that leave a group, ladder brackets spanning two such bonds, and rectangular brackets
 * around the group's atoms, plus label positions, bond outline polygons and a few 2D and 3D
 * intersection helpers. generateBracketCoords is the entry point that attaches MBracket objects to
 * an Sgroup, choosing per-bond brackets when a repeating unit has crossing bonds and one box
 * bracket otherwise. The per-bond path runs calcDividingPoint, then calcSimplePolymerBracket or
 * calcLadderTypePolymerBracket, then calcBracketEndPoints. Point arrays from those helpers hold
 * the two bracket line ends at [0] and [1] and their hook tips at [2] and [3]. Every method is
 * static, and the only shared state is the EPS tolerance field.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.util.GeomCalc;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class DrawingUtil {


    /**
     * Threshold below which a determinant, a denominator or a numerator is treated as zero in the
     * segment-distance and polygon-clipping code.
     */
    private static final float SMALL_NUM   = 0.00000001f;

    /**
     * Tolerance used in two units: as a distance in getCrossingBonds and as an angle in radians
     * (about 5.7 degrees) in isRectangle.
     */
    private static double EPS = 0.1;

    /**
     * Fills points[0..3] with a bracket spanning two bonds: on each bond, p1 to p2 and p3 to p4,
     * it takes the point at ratio 0.7, then lengthens the line joining those two points; points
     * must have room for four entries.
     */
    public static void calcLadderTypePolymerBracket(DPoint3 p1, DPoint3 p2, DPoint3 p3, DPoint3 p4, DPoint3[] points){
        DPoint3 middlePoint1 = DrawingUtil.calcDividingPoint(p1, p2, 0.7);
        DPoint3 middlePoint2 = DrawingUtil.calcDividingPoint(p3, p4, 0.7);

        // A ratio of -0.25 gives a point outside the segment beyond its first argument, a third of
        // the segment's length past it; for ends 0 and 3 on a line it gives -1. The two calls
        // stretch the bracket line past both bonds.
        DPoint3 middlePoint3 = DrawingUtil.calcDividingPoint(middlePoint1, middlePoint2, -0.25);
        DPoint3 middlePoint4 = DrawingUtil.calcDividingPoint(middlePoint2, middlePoint1, -0.25);

        points[0] = middlePoint3;
        points[1] = middlePoint4;

        DPoint3 parentCenter = new DPoint3((p2.x+p4.x)/2,(p2.y+p4.y)/2, (p2.z+p4.z)/2);

        // The hooks are bent toward the midpoint of p1 and p3, the ends the bracket measures from.
        DPoint3[] endPoints = calcBracketEndPoints(points, new DPoint3((p1.x+p3.x)/2,(p1.y+p3.y)/2, (p1.z+p3.z)/2), 0.385);
        points[2] = endPoints[0];
        points[3] = endPoints[1];
    }

    /**
     * Returns the point that splits p1–p2 so that its distances to p1 and p2 are in the proportion
     * ratio : 1; for p1=0, p2=1.7 and ratio 0.7 it gives (0+1.19)/1.7 = 0.7. Negative ratios give
     * points outside the segment, and a ratio of -1 divides by zero.
     */
    public static DPoint3 calcDividingPoint(DPoint3 p1, DPoint3 p2, double ratio){
        DPoint3 result = new DPoint3();
        result.x = (p1.x+ratio*p2.x)/(1+ratio);
        result.y = (p1.y+ratio*p2.y)/(1+ratio);
        result.z = (p1.z+ratio*p2.z)/(1+ratio);
        return result;
    }

    /**
     * Builds a bracket crossing the bond p1–p2 at the dividing point for ratio, with p1 taken as
     * the atom on the inner side; p1 and p2 must differ, since their distance is a divisor.
     */
    public static DPoint3[] calcSimplePolymerBracket( DPoint3 p1, DPoint3 p2, double ratio){

        DPoint3[] points = new DPoint3[4];

        double distance = p1.distance(p2);

        // Half the length of the bracket line, so each bracket is about 1.848 units long and
        // centred on the bond.
        double deconstant = 0.9239999999999999;

        // Unit vector pointing from p2 toward p1; only x and y are used, so the bracket lies in
        // the plane z = p0.z.
        double u_x = (p1.x - p2.x) / distance;
        double u_y = (p1.y - p2.y) / distance;

        DPoint3 p0 = calcDividingPoint(p1, p2, ratio);

        // rotate the unit vector by 90 degrees
        double var = -u_y;
        u_y = u_x;
        u_x = var;

        // Steps half the bracket length along the perpendicular on each side of p0, making a line
        // at right angles to the bond.
        double point1x = p0.x - u_x*deconstant;
        double point1y = p0.y - u_y*deconstant;

        double point2x = p0.x + u_x*deconstant;
        double point2y = p0.y + u_y*deconstant;

        points[0] = new DPoint3(point1x, point1y, p0.z);
        points[1] = new DPoint3(point2x, point2y, p0.z);

        // Hooks point toward p1, so they open toward the inside of the group.
        DPoint3[] endPoints = calcBracketEndPoints(points, p1, 0.385);
        points[2] = endPoints[0];
        points[3] = endPoints[1];

        return points;
    }

    /**
     * Returns the two hook tips: each end of the segment points[0]–points[1] moved by deconstant
     * toward parentCenter, along the perpendicular to the segment. parentCenter must lie off the
     * segment's line, because its distance from the foot point is used as a divisor.
     */
    public static DPoint3[] calcBracketEndPoints(DPoint3[] points, DPoint3 parentCenter, double deconstant){
        DPoint3[] result = new DPoint3[2];

        double lineLength = points[0].distance(points[1]);

        double distance1 = points[0].distance(parentCenter);
        double distance2 = points[1].distance(parentCenter);

        // Distance from points[0] to the foot of the perpendicular from parentCenter, found from
        // the three side lengths. For ends (0,0) and (2,0) and centre (1,1): (2 - 2 + 4) / 4 = 1.
        double centerLengthToA = (distance1 * distance1 - distance2 * distance2 + lineLength*lineLength) / (2.0 * lineLength);
        double centerLengthToB = lineLength - centerLengthToA;

        double ratio = centerLengthToA / centerLengthToB;
        // The foot point m, by the same split formula as calcDividingPoint; in the example the
        // ratio is 1/1 and m = (1,0).
        DPoint3 m = new DPoint3((points[0].x + ratio * points[1].x) / (1 + ratio),
                (points[0].y+ratio*points[1].y)/(1+ratio),
                (points[0].z+ratio*points[1].z)/(1+ratio));

        // Unit vector from the foot toward parentCenter; in the example it is (0,1), which gives
        // hook tips (0,0.385) and (2,0.385).
        double distanceh = parentCenter.distance(m);
        double h_x = (parentCenter.x-m.x)/distanceh;
        double h_y = (parentCenter.y-m.y)/distanceh;
        double h_z = (parentCenter.z-m.z)/distanceh;

        result[0] = new DPoint3(points[0].x+h_x*deconstant, points[0].y+h_y*deconstant, points[0].z+h_z*deconstant);

        result[1] = new DPoint3(points[1].x+h_x*deconstant, points[1].y+h_y*deconstant, points[1].z+h_z*deconstant);
        return result;
    }

    /**
     * Returns the angle in radians, from 0 to π, at point3 between the rays to point1 and point2.
     */
    public static double calculateAngle(DPoint3 point1, DPoint3 point2, DPoint3 point3 ){
        double result = 0.0;
        double distance1 = point1.distance(point3);
        double distance2 = point2.distance(point3);

        // A zero-length ray has no direction, so it reports 0 rather than dividing by zero.
        if(distance1 == 0 || distance2 == 0){
            return 0.0;
        }
        double prodDot = (point1.x-point3.x)*(point2.x-point3.x) + (point1.y-point3.y)*(point2.y-point3.y)+ (point1.z-point3.z)*(point2.z-point3.z);
        result = Math.acos(prodDot/(distance1*distance2));

        return result;
    }

    /**
     * Returns a left and a right vertical bracket around the atoms' x/y bounding box, padded by
     * 0.784. Row 1 is the left bracket and row 0 the right one, each with two (x,y,z) corners in
     * entries 0–5; entries 6–8 stay 0.
     */
    public static double[][] getBracketCoords(Sgroup sgroup){
        double result[][] = new double[2][9];
        double maxX, maxY, minY, minX;

        MolAtom atom[] = sgroup.getAtomArray();

        maxY = -Double.MAX_VALUE;
        maxX = -Double.MAX_VALUE;
        minX = Double.MAX_VALUE;
        minY = Double.MAX_VALUE;

        for(int i=0; i < atom.length; i++){
            // With no atoms they stay at ±Double.MAX_VALUE.
            double x = atom[i].getX();
            if(x > maxX){
                maxX = x;
            }
            if ( x < minX){
                minX = x;
            }
            double y = atom[i].getY();
            if(y > maxY){
                maxY = y;
            }
            if(y < minY){
                minY = y;
            }
        }

        //x coords                                                                                   y coords
        //left bottom
        result[1][0] = minX - 0.7840000000000001;
        // With x from 0 to 2 and y from 1 to 3, the left bracket lies at x = -0.784 and runs from
        // y = 0.216 to y = 3.784.
        result[1][1] = minY - 0.7840000000000001;
        result[1][2] = 0.0;
        //left upper
        result[1][3] = minX - 0.7840000000000001;
        result[1][4] = maxY + 0.7840000000000001;
        result[1][5] = 0.0;
        //right upper
        result[0][0] = maxX + 0.7840000000000001;
        result[0][1] = maxY + 0.7840000000000001;
        result[0][2] = 0.0;
        //right bottom
        result[0][3] = maxX + 0.7840000000000001;
        result[0][4] = minY - 0.7840000000000001;
        result[0][5] = 0.0;

        // z is fixed at 0, so atom z coordinates play no part.
        return result;
    }

    /**
     * Recursively grows the group's own bounding-box brackets so that each child's brackets,
     * padded further, fit inside them. The padding of a child's right edge also leaves room for
     * this group's subscript or superscript.
     */
    public static double[][] getBracketCoordsfromChildren(Sgroup sgroup){
        double result[][] = null;

        if(sgroup.getChildSgroupCount()==0){
            DrawingUtil.getBracketCoords(sgroup);
        }

        // Own atom box first; the children then only widen it.
        result = DrawingUtil.getBracketCoords(sgroup);

        for(int i = 0; i < sgroup.getChildSgroupCount(); ++i){
            double[][] MBs = DrawingUtil.getBracketCoordsfromChildren(sgroup.getChildSgroup(i));
            // Text length of this group's scripts, not the child's, because the labels sit outside
            // this group's right bracket.
            int subLength = (sgroup.getSubscript() == null ? 0 : sgroup.getSubscript().length());
            int supLength = (sgroup.getSuperscript() == null ? 0 : sgroup.getSuperscript().length());
            double offset = 0.5133333333333333;
            // With a one-character script: 0.5133 * 1 + 2.0 = 2.5133 extra on the right edge.
            double totalOffset = offset*Math.max(subLength, supLength) + 2.0;
            // child bracket coord offsets
            MBs[1][1] -= offset;
            MBs[0][4] -= offset;
            MBs[1][0] -= offset;
            MBs[1][3] -= offset;
            MBs[1][4] += offset;
            MBs[0][1] += offset;
            MBs[0][3] += totalOffset;
            MBs[0][0] += totalOffset;

            if(result == null){
                result = MBs;
            }
            else{
                // Min on left x and bottom y, max on right x and top y, so the result is the union
                // of the two boxes.
                result[1][0] = Math.min(result[1][0], MBs[1][0]);
                result[1][1] = Math.min(result[1][1], MBs[1][1]);

                result[1][3] = Math.min(result[1][3], MBs[1][3]);
                result[0][4] = Math.min(result[0][4], MBs[0][4]);

                result[1][4] = Math.max(result[1][4], MBs[1][4]);
                result[0][1] = Math.max(result[0][1], MBs[0][1]);

                result[0][3] = Math.max(result[0][3], MBs[0][3]);
                result[0][0] = Math.max(result[0][0], MBs[0][0]);
            }
        }

        return result;
    }

    public static double[][] getSimpleBracketCoords(RepeatingUnitSgroup sgroup){

        MolBond[] crossedBonds = sgroup.findCrossingBonds();
        if(crossedBonds.length == 0){
            return  getBracketCoordsfromChildren(sgroup);
        }

        double result[][];

        result = new double[crossedBonds.length][9];

        for(int i = 0; i < crossedBonds.length; i++){
            // The end that the group contains is taken as the inner atom; if neither end is
            // contained, atom2 is used.
            MolAtom atomAtSgroup = sgroup.indexOf(crossedBonds[i].getAtom1()) >= 0 ? crossedBonds[i].getAtom1() :  crossedBonds[i].getAtom2();
            DPoint3 p1 = atomAtSgroup.getLocation();
            DPoint3 p2 = crossedBonds[i].getOtherAtom(atomAtSgroup).getLocation();

            DPoint3[] tmpPoints = calcSimplePolymerBracket(p1, p2, 0.7);

            // Puts the line ends in a fixed order by the hook's side. When the hook lies to the
            // right of the end in points[0], the lower end comes first; otherwise the upper end
            // comes first.
            if(tmpPoints[0].x<tmpPoints[2].x){
                if(tmpPoints[0].y>tmpPoints[1].y){
                    DPoint3 tmp;
                    tmp = tmpPoints[0];
                    tmpPoints[0] = tmpPoints[1];
                    tmpPoints[1] = tmp;
                }
            } else {
                if(tmpPoints[0].y<tmpPoints[1].y){
                    DPoint3 tmp;
                    tmp = tmpPoints[0];
                    tmpPoints[0] = tmpPoints[1];
                    tmpPoints[1] = tmp;
                }
            }

            // Only the two line ends are stored; the hook tips are dropped and entries 6–8 are set
            // to 0.
            result[i][0] = tmpPoints[0].x;
            result[i][1] = tmpPoints[0].y;
            result[i][2] = tmpPoints[0].z;
            result[i][3] = tmpPoints[1].x;
            result[i][4] = tmpPoints[1].y;
            result[i][5] = tmpPoints[1].z;
            result[i][6] = 0.0;
            result[i][7] = 0.0;
            result[i][8] = 0.0;
        }
        return result;
    }

    /**
     * Calculates bracket coords for SRU Sgroups from their tail and head crossing bonds.
     */
    public static double[][] getBracketCoords(RepeatingUnitSgroup sgroup){
        // Row 0 is the ladder bracket across the tail bonds and row 1 the one across the head
        // bonds.
        double result[][] = new double[2][];
        MolBond[] tailCrossingBonds = sgroup.getTailCrossingBonds();
        MolBond[] headCrossingBonds = sgroup.getHeadCrossingBonds();

        result[0] = getBracketCoords(tailCrossingBonds, sgroup);
        result[1] = getBracketCoords(headCrossingBonds, sgroup);

        return result;
    }

    /**
     * Builds one ladder bracket over the first two bonds of crossedBonds, so the array needs at
     * least two entries. The layout is the same nine-value row that getSimpleBracketCoords
     * produces.
     */
    public static double[] getBracketCoords(MolBond[] crossedBonds, RepeatingUnitSgroup sgroup){
        double [] firstResult = new double[9];
        // An end counts as inside when indexOf finds it in the group; the other end of each bond
        // is the outer atom.
        MolAtom atomAtSgroup1 = sgroup.indexOf(crossedBonds[0].getAtom1()) > -1 ? crossedBonds[0].getAtom1() :  crossedBonds[0].getAtom2();
        MolAtom atomAtSgroup2 = sgroup.indexOf(crossedBonds[1].getAtom1()) > -1 ? crossedBonds[1].getAtom1() :  crossedBonds[1].getAtom2();

        DPoint3 p11 = atomAtSgroup1.getLocation();
        DPoint3 p12 = crossedBonds[0].getOtherAtom(atomAtSgroup1).getLocation();
        DPoint3 p21 = atomAtSgroup2.getLocation();
        DPoint3 p22 = crossedBonds[1].getOtherAtom(atomAtSgroup2).getLocation();

        DPoint3[] tmpPoints = new DPoint3[4];
        // Inner atoms go first in each pair, so the bracket sits 0.7 along each bond from the
        // inside.
        DrawingUtil.calcLadderTypePolymerBracket(p11, p12, p21, p22, tmpPoints);

        // Same end ordering as in getSimpleBracketCoords, keyed to the side on which the first
        // hook lies.
        if(tmpPoints[0].x<tmpPoints[2].x){
            if(tmpPoints[0].y>tmpPoints[1].y){
                DPoint3 tmp;
                tmp = tmpPoints[0];
                tmpPoints[0] = tmpPoints[1];
                tmpPoints[1] = tmp;
            }
        } else {
            if(tmpPoints[0].y<tmpPoints[1].y){
                DPoint3 tmp;
                tmp = tmpPoints[0];
                tmpPoints[0] = tmpPoints[1];
                tmpPoints[1] = tmp;
            }
        }

        firstResult[0] = tmpPoints[0].x;
        firstResult[1] = tmpPoints[0].y;
        firstResult[2] = tmpPoints[0].z;
        firstResult[3] = tmpPoints[1].x;
        firstResult[4] = tmpPoints[1].y;
        firstResult[5] = tmpPoints[1].z;
        firstResult[6] = 0.0;
        firstResult[7] = 0.0;
        firstResult[8] = 0.0;

        return firstResult;
    }
    /**
     * Calculates distance between 2 segments in 3D space
     */
    private static double dist3DSegmentToSegment(DPoint3 a1, DPoint3 a2, DPoint3 b1, DPoint3 b2) {

            // GeomCalc vectors are handled through int handles. Coordinates are narrowed to float,
            // so distances carry float precision. The method clamps the closest-point parameters s
            // on segment a and t on segment b to the range 0 to 1.
            int    u = GeomCalc.newVector((float)(a2.x - a1.x), (float)(a2.y - a1.y), (float)(a2.z - a1.z)); // u = a2 - a1
            int    v = GeomCalc.newVector((float)(b2.x - b1.x), (float)(b2.y - b1.y), (float)(b2.z - b1.z)); // v = b2 - b1
            int    w = GeomCalc.newVector((float)(a1.x - b1.x), (float)(a1.y - b1.y), (float)(a1.z - b1.z) ); // w = a1 - b1
            float      a = GeomCalc.dot(u,u);         // always >= 0
            float      b = GeomCalc.dot(u,v);
            float      c = GeomCalc.dot(v,v);         // always >= 0
            float      d = GeomCalc.dot(u,w);
            float      e = GeomCalc.dot(v,w);
            float      D = a*c - b*b;        // always >= 0
            float      sc;
            float      tc;
            float      sN, sD = D;       // sc = sN / sD, default sD = D >= 0
            float      tN, tD = D;       // tc = tN / tD, default tD = D >= 0

        // compute the line parameters of the two closest points
        if (D < SMALL_NUM) { // the lines are almost parallel
            // For parallel lines s is fixed at 0, and t is the projection of a1 onto segment b,
            // e/c. For a from (0,0,0) to (1,0,0) and b from (0,1,0) to (1,1,0), e = 0, so t = 0
            // and the distance is |w| = 1.
            sN = 0.0f;        // force using point P0 on segment S1
            sD = 1.0f;        // to prevent possible division by 0.0 later
            tN = e;
            tD = c;

        }
        else {                // get the closest points on the infinite lines
            // Unclamped parameters of the closest points on the two infinite lines, as numerators
            // over D.
            sN = (b*e - c*d);
            tN = (a*e - b*d);
            if (sN < 0.0) {       // sc < 0 => the s=0 edge is visible
                sN = 0.0f;
                tN = e;
                tD = c;
            }
            else if (sN > sD) {  // sc > 1  => the s=1 edge is visible
                sN = sD;
                tN = e + b;
                tD = c;
            }
        }

        // A t that falls outside 0 to 1 is pinned to that end of b, and s is recomputed as the
        // projection of that end onto a, clamped in turn.
        if (tN < 0.0) {            // tc < 0 => the t=0 edge is visible
            tN = 0.0f;
            // recompute sc for this edge
            if (-d < 0.0){
                sN = 0.0f;
            }
            else if (-d > a){
                sN = sD;
            }
            else {
                sN = -d;
                sD = a;
            }
        }
        else if (tN > tD) {      // tc > 1  => the t=1 edge is visible
            tN = tD;
            // recompute sc for this edge
            if ((-d + b) < 0.0){
                sN = 0;
            }
            else if ((-d + b) > a){
                sN = sD;
            }
            else {
                sN = (-d +  b);
                sD = a;
            }
        }
        // finally do the division to get sc and tc
        sc = (float)((Math.abs(sN) < SMALL_NUM ? 0.0 : sN / sD));
        tc = (float)((Math.abs(tN) < SMALL_NUM ? 0.0 : tN / tD));

        // get the difference of the two closest points
        GeomCalc.scale(u, sc);
        GeomCalc.scale(v, tc);
        int    dP = GeomCalc.sub(u, v); // = S1(sc) - S2(tc)

        // dP becomes w + sc·u − tc·v, the vector between the two closest points.
        GeomCalc.increase(dP , w);

        return GeomCalc.length(dP);   // return the closest distance
    }

    /**
     * Given a segment determined by 3D coords return the crossed bond list
     */
    public static MolBond[] getCrossingBonds(MolBond[] bonds, DPoint3 start, DPoint3 end, boolean is3D){
        // Returns the bonds whose segment lies within EPS (0.1) of the segment start–end.
        List result = new ArrayList();
        MolBond[] resultArray;

        // Walks the bonds backward, so the result lists matching bonds in reverse of the input
        // order.
        for(int i = bonds.length-1; i >= 0; i--){
            DPoint3 point1 = bonds[i].getAtom1().getLocation();
            DPoint3 point2 = bonds[i].getAtom2().getLocation();

            // In 2D mode z is set to 0 on the objects that getLocation returned; start and end
            // keep their own z.
            if(!is3D){
                point1.z = 0;
                point2.z = 0;
            }
            if(DrawingUtil.dist3DSegmentToSegment(point1, point2, start, end)<DrawingUtil.EPS){
                result.add(bonds[i]);
            }
        }

        resultArray =  new MolBond[result.size()];
        result.toArray(resultArray);

        return resultArray;

    }

    /**
     * Returns the point at distance l from p1 toward p2. For p1 = (0,0), p2 = (10,0) and l = 4:
     * lambda = 4/6 and x = (10·4/6)/(10/6) = 4. It needs l ≠ |p1p2|, and only x and y are set.
     */
    private static DPoint3  divideSegment(DPoint3 p1, DPoint3 p2, int l){
        DPoint3 result = new DPoint3();

        double lambda = l/(p1.distance(p2)-l);
        result.x = (p1.x+lambda*p2.x)/(1+lambda);
        result.y = (p1.y+lambda*p2.y)/(1+lambda);

        return result;
    }

    /**
     * Returns positions for two labels beside a bracket: result[0] for the label of size size1
     * near the upper end, and result[1] for size2 near the lower end. points holds the line ends
     * and hooks in the calcSimplePolymerBracket layout, and it is reordered in place.
     */
    public static DPoint3[] calcScriptPosition(Rectangle size1,Rectangle size2, DPoint3[] points){
        DPoint3[] result = new DPoint3[2];

        // A bracket line of zero length gives no direction to place labels by, so the result is
        // null.
        if(points[0].distance(points[1])==0.0){
            return null;
        }
        // point[0] will be the upper point
        if(points[0].y < points[1].y){
            DPoint3 tmp = points[0];
            points[0] = points[1];
            points[1] = tmp;

            // Hooks are swapped along with their ends, so points[2] stays the hook of points[0].
            tmp = points[2];
            points[2] = points[3];
            points[3] = tmp;
        }

        // Four cases, by where the hook tip points[2] lies from points[0]: right and below, left
        // and below, left and not below, or anything else. Each case puts the labels on the
        // matching side with a 2-unit gap.
        if((points[0].x <= points[2].x)&&(points[0].y > points[2].y)){
            // The angle is measured at points[1] between the bracket and the horizontal through
            // it; above π/4 the bracket is steep. An exactly vertical bracket gives 0, because the
            // reference point then coincides with points[1].
            if(calculateAngle(new DPoint3(points[0].x, points[1].y,0.0), points[0], points[1])>(Math.PI/4)){
                result[1] = new DPoint3(points[1].x - size2.width-2, points[1].y+2, 0.0);
                result[0] = divideSegment(points[0], points[1], size1.height);

                result[0].x -= (size1.width+2);
                result[0].y += 2;
            }
            else{
                // On a shallow bracket, the lower label is moved along the line by its width so
                // that it does not run over the line.
                result[1] = divideSegment(points[1], points[0], size2.width);
                result[1].x -= size2.width + 2;
                result[1].y += 2;
                result[0] = new DPoint3(points[0].x - size1.width - 2, (points[0].y + 2), 0.0);

            }
        }
        else{
            if((points[0].x > points[2].x)&&(points[0].y > points[2].y))
            {
                if(calculateAngle(new DPoint3(points[0].x, points[1].y,0.0), points[0], points[1])>(Math.PI/4)){
                    result[1] = new DPoint3(points[1].x + 2, points[1].y + 2, 0.0);
                    result[0] = divideSegment(points[0], points[1], size1.height);

                    result[0].x += 2;
                    result[0].y += 2;
                }
                else{
                    result[1] = divideSegment(points[1], points[0], size2.width);
                    result[1].x += 2;
                    result[1].y += 2;
                    result[0] = new DPoint3(points[0].x + 2, (points[0].y + 2), 0.0);

                }
            }

            else{
                if((points[0].x > points[2].x)&&(points[0].y <= points[2].y))
                {
                    // Here angle 0 covers both horizontal and exactly vertical brackets, and both
                    // take the else branch.
                    double angle = calculateAngle(new DPoint3(points[0].x, points[1].y,0.0), points[0], points[1]);
                    if(angle<(Math.PI/4)&& angle!=0.0){
                        result[1] = new DPoint3(points[1].x + 2, points[1].y - 2-size2.height, 0.0);
                        result[0] = divideSegment(points[0], points[1], size1.width);
                        result[0].x += 2;
                        result[0].y -= size1.height+2;
                    }
                    else{
                        result[1] = divideSegment(points[1], points[0], size2.height);
                        result[1].x += 2;
                        result[1].y -= size2.height + 2;
                        result[0] = new DPoint3(points[0].x + 2, (points[0].y - 2-size1.height), 0.0);
                    }

                }
                else{
                    double angle = calculateAngle(new DPoint3(points[0].x, points[1].y,0.0), points[0], points[1]);
                    if(angle>(Math.PI/4)|| angle==0.0){
                        result[1] = divideSegment(points[1], points[0], size2.height);
                        result[1].x -= (size2.width);
                        result[1].y -= size2.height;

                        result[0] = new DPoint3(points[0].x - (size1.width), (points[0].y -(size1.height)), 0.0);
                    }
                    else{
                        result[1] = new DPoint3(points[1].x - size2.width, points[1].y - size2.height, 0.0);
                        result[0] = divideSegment(points[0], points[1], size1.width);
                        result[0].x -= (size1.width);
                        result[0].y -= (size1.height);

                    }

                }
            }

        }
        // For each case the result holds two new points, with z set to 0 where a DPoint3 is built
        // directly.
        return result;
    }

    /**
     * Returns seven points that trace a closed hexagon around the bond p1–p2 in the xy plane, with
     * result[6] repeating result[0]. That closed form is what intersect2DSegPoly expects.
     */
    public static DPoint3[] getBondBounds(int lineOffset, DPoint3 p1, DPoint3 p2)
    {
        DPoint3[] result = new DPoint3[7];

        DPoint3 pe1, pe2;
        // Only x and y count in the length; the bond must have nonzero 2D length.
        double lambda = p1.distance2D(p2);
        // pe1 lies lineOffset·L/(L+lineOffset) from p1 toward p2, close to lineOffset when the
        // bond is long. For L = 10 and lineOffset = 1 it is about 0.909.
        pe1 = DrawingUtil.calcDividingPoint(p1, p2, lineOffset/lambda);
        pe2 = DrawingUtil.calcDividingPoint(p2, p1, lineOffset/lambda);

        // points around p1
        result[0] = new DPoint3(p1.y-pe1.y+p1.x, pe1.x-p1.x+p1.y,0.0);
        // With d = pe1 − p1, the three points around p1 are p1 plus d turned 90° one way, p1 − d,
        // and p1 plus d turned 90° the other way. The points around p2 mirror them, so the outline
        // goes round in one direction.
        result[1] = new DPoint3(-pe1.x+2*p1.x, -pe1.y+2*p1.y,0.0);
        result[2] = new DPoint3(pe1.y-p1.y+p1.x, p1.x-pe1.x+p1.y,0.0);
        // points around p2
        result[3] = new DPoint3(p2.y-pe2.y+p2.x, pe2.x-p2.x+p2.y,0.0);
        result[4] = new DPoint3(-pe2.x+2*p2.x, -pe2.y+2*p2.y,0.0);
        result[5] = new DPoint3(pe2.y-p2.y+p2.x, p2.x-pe2.x+p2.y,0.0);


        result[6] = new DPoint3(p1.y-pe1.y+p1.x, pe1.x-p1.x+p1.y,0.0);
        return result;

    }

    /**
     * Checks with a tolerance of 1.0.
     */
    public static boolean containsPoint(Line2D.Double line, Point2D point){
        return containsPointWithDiff(line, point, 1.0);
    }

    public static boolean containsPointWithDiff(Line2D.Double line, Point2D point, double diff){
        // A point on the segment makes the two partial distances add up to the full length. For
        // (0,0)–(10,0) and the point (5,1): |10 − 10.198| = 0.198 < 1, so it counts as contained.
        return Math.abs(line.getP2().distance(line.getP1())-point.distance(line.getP1())-point.distance(line.getP2())) < diff;
    }

    /**
     * Clips the segment (x1,y1)–(x2,y2) against the convex polygon pointsPoly, given as a closed
     * vertex list with the first point repeated at the end. It keeps the largest entering
     * parameter tE and the smallest leaving parameter tL, and returns the piece from P0 + tE·dS to
     * P0 + tL·dS, or null when nothing remains.
     */
    public static Line2D.Double intersect2DSegPoly(double x1, double y1, double x2, double y2, DPoint3[] pointsPoly) {
        double      tE = 0.0;
        double      tL = 1.0;
        Vector2D P1 = new Vector2D(x2, y2);
        Vector2D P0 = new Vector2D(x1,y1);
        Vector2D dS = new Vector2D(0.0, 0.0);
        Vector2D.subtract(dS, P1, P0);
        Vector2D e = new Vector2D(0.0, 0.0);
        Vector2D[] pointsPolyReal = new Vector2D[pointsPoly.length];
        for(int i=0; i < pointsPoly.length; i++){
            pointsPolyReal[i] = new Vector2D(pointsPoly[i].x, pointsPoly[i].y);
        }
        double N,  D;
        // Each pair of neighbouring vertices is one edge, so an open vertex list leaves out the
        // closing edge.
        for (int i = 0;i < pointsPolyReal.length - 1; i++) {
            e.set(pointsPoly[i+1].x - pointsPoly[i].x,pointsPoly[i+1].y - pointsPoly[i].y);
            // The sign of N tells which side of the edge's line P0 is on. Inside versus outside
            // follows the polygon's winding under this perp convention.
            N = Vector2D.perp(e,P0.subtract(pointsPolyReal[i]));
            D = -1.0 * Vector2D.perp(e,dS);
            if (Math.abs(D) < SMALL_NUM ) {         // segment is parallel to the edge
                if (N < 0.0)                    // P0 is outside this edge
                    return null;                // no intersection
                else
                    continue;
            }
            double b = N / D;

            // The sign of D tells whether the segment is entering or leaving the half-plane; where
            // it crosses, b gives the parameter.
            if (D < 0 ) {           // segment goes IN
                if (b > tE){
                    tE = b;
                    if (tE > tL){
                        return null;
                    }
                }
            }
            else  {            // segment goes OUT
                if (b < tL){
                    tL = b;
                    if (tL < tE){
                        return null;
                    }
                }
            }
        }
        // With no edges cutting it, tE = 0 and tL = 1, and the whole segment is returned.
        Vector2D v1,v2;
        v1 = P0.add(dS.scalar(tE));
        v2 = P0.add(dS.scalar(tL));
        return new Line2D.Double(v1.toPoint2D(), v2.toPoint2D());
    }

    /**
     * Fills tmpMBPoints with a ladder bracket across the two linker bonds, placed 0.7 of the way
     * from the atoms in the group toward those outside. It returns the midpoints of the outer
     * atoms at [1] and of the inner atoms at [0].
     */
    private static DPoint3[] calcLadderTypeCrossings(Sgroup sgroup, MolBond firstOfLinkerBonds, MolBond secondOfLinkerBonds, DPoint3[] tmpMBPoints){
        DPoint3[] result = new DPoint3[2];

        DPoint3 p1 = firstOfLinkerBonds.getAtom1().getLocation();
        DPoint3 p2 = firstOfLinkerBonds.getAtom2().getLocation();
        DPoint3 p3 = secondOfLinkerBonds.getAtom1().getLocation();
        DPoint3 p4 = secondOfLinkerBonds.getAtom2().getLocation();

        // The end not found in the group is the outer one; if atom1 is inside, atom2 is taken as
        // outer.
        DPoint3 point1 = sgroup.indexOf(firstOfLinkerBonds.getAtom1()) <0  ? p1 : p2;
        DPoint3 point3 = sgroup.indexOf(secondOfLinkerBonds.getAtom1()) < 0  ? p3 : p4;

        // These are reference comparisons against the location objects fetched above.
        DPoint3 point2 = point1 == p1 ? p2 : p1;
        DPoint3 point4 = point3 == p3 ? p4 : p3;

        result[1] = new DPoint3((point1.x+point3.x)/2, (point1.y+point3.y)/2, (point1.z+point3.z)/2);//center
        result[0] = new DPoint3((point2.x+point4.x)/2, (point2.y+point4.y)/2, (point2.z+point4.z)/2);//parent center



        // The inner atoms come first, so the hooks bend toward the inner midpoint.
        DrawingUtil.calcLadderTypePolymerBracket(point2, point1, point4, point3, tmpMBPoints);
        return result;
    }

// for Sgroups with Ladder Type bracket
    public static void generateLadderBrackets(Sgroup sgroup, MolBond firstOfLinkerBonds, MolBond secondOfLinkerBonds,int type){
        DPoint3[] re = new DPoint3[4];
        // re is filled in place: line ends at [0] and [1], hooks at [2] and [3].
        calcLadderTypeCrossings(sgroup, firstOfLinkerBonds, secondOfLinkerBonds, re);

        // The new bracket is appended to the group's existing brackets.
        createBracket(sgroup, re, type);

    }

    /**
     * Turns the four calculated points into a four-point MBracket in the order end, hook of that
     * end, other hook, other end. It sets orientation 4 and the given type.
     */
    private static void createBracket(Sgroup sgroup, DPoint3[] points, int type){
        MPoint[] mdPoints = new MPoint[4];
        mdPoints[0] = new MPoint(points[0]);
        mdPoints[1] = new MPoint(points[2]);
        mdPoints[2] = new MPoint(points[3]);
        mdPoints[3] = new MPoint(points[1]);
        MBracket mb = new MBracket();
        mb.setPoints(mdPoints);
        mb.setBracketOrientation(4);
        mb.setType(type);
        sgroup.addBracket(mb);
    }

    /**
     * Reads point 2 of the only bracket, which is the hook at points[1] when createBracket built
     * it. With no brackets, or more than one, the result is null.
     */
    public static DPoint3 getSubScriptPosition(Sgroup sgroup){
        ArrayList bs = sgroup.getBrackets();

        if(bs != null && bs.size() == 1){

            return ((MBracket)bs.get(0)).getPoint(2).getLocation();
        }
        else{
            return null;
        }
    }

    public static DPoint3 getSuperscriptPosition(Sgroup sgroup){
        ArrayList bs = sgroup.getBrackets();

        if(bs != null && bs.size() == 1){

            // Point 1 is the hook at points[0] in createBracket's order.
            return ((MBracket)bs.get(0)).getPoint(1).getLocation();
        }
        else{
            return null;
        }
    }

    //Generate coords for bracket to SRU like Sgroups
    private static void generateSRUBracketCoords(RepeatingUnitSgroup sgroup, int type, boolean am){
        MolBond[] crossedBonds = sgroup.findCrossingBonds();
        // Falls back to one box bracket when there are fewer than two crossing bonds, or when head
        // and tail bond lists are both set.
        if(crossedBonds.length == 0 || crossedBonds.length == 1 || (sgroup.getHeadCrossingBonds() != null && sgroup.getTailCrossingBonds() != null)){
            generateSimpleBracketCoords(sgroup,type,am);
        }
        else{

            // Existing brackets are reset before one bracket per crossing bond is added.
            sgroup.initBrackets();
            for(int i = crossedBonds.length-1; i>=0; i--){

                MolAtom atomAtSgroup = sgroup.indexOf(crossedBonds[i].getAtom1()) >= 0 ? crossedBonds[i].getAtom1() :  crossedBonds[i].getAtom2();
                DPoint3 p1 = atomAtSgroup.getLocation();
                DPoint3 p2 = crossedBonds[i].getOtherAtom(atomAtSgroup).getLocation();
                double ratio;

                // The ratio sets where the bracket crosses each bond, as a fraction of the bond
                // from the inner atom: 0.7 gives about 0.41, 0.1 about 0.09, and 0.9 about 0.47.
                ratio = 0.7;

                Sgroup parentSgroup = sgroup.getParentSgroup();

                // A type-2 group under a type-5 parent that has its own crossing bonds gets its
                // brackets close to its own atoms.
                if((sgroup.getType() == 2) && parentSgroup != null && (parentSgroup.getType() == 5) && parentSgroup.findCrossingBonds().length > 0){

                    ratio = 0.1;

                }

                if(sgroup.getType() == 5){
                    ratio = 0.9;
                }

                DPoint3[] points3 = calcSimplePolymerBracket(p1, p2, ratio);
                DrawingUtil.createBracket(sgroup, points3, type);
            }
        }
    }

    private static void generateSimpleBracketCoords(Sgroup sgroup, int type, boolean am){

        // Nothing is built when the group reports no brackets, or when its type is 0 or 10.
        if(!sgroup.hasBrackets() || sgroup.getType() == 0 || sgroup.getType() == 10){
            return;
        }

        // Padding grows 0.77 per nesting level. A group whose only child has no crossing bonds and
        // no children has depth 2, giving 1.54, plus 0.2567 when scripts are autodetected.
        double LINE_OFFSET = 0.77*getDeepness(sgroup);

        if(am){
            LINE_OFFSET += 0.25666666666666665;
        }

        double maxL, maxR, minL, minR;

        maxR = -Double.MAX_VALUE;
        maxL = -Double.MAX_VALUE;
        minR = Double.MAX_VALUE;
        minL = Double.MAX_VALUE;

        // Despite their names, maxL and minR end up as the largest and smallest atom x, and maxR
        // and minL as the largest and smallest atom y.
        for(int i = 0; i < sgroup.getAtomCount(); i++){
            double y = sgroup.getAtom(i).getX();
            if(y > maxL){
                maxL = y;
            }
            if ( y < minR){
                minR = y;
            }
            double x = sgroup.getAtom(i).getY();
            if(x > maxR){
                maxR = x;
            }
            if(x < minL){
                minL = x;
            }
        }

        sgroup.initBrackets();
        // A single two-point bracket running from the padded top-left corner (min x, max y) to the
        // padded bottom-right corner (max x, min y). With no atoms these come from
        // ±Double.MAX_VALUE.
        MBracket mb = new MBracket(new MPoint(minR - LINE_OFFSET, maxR + LINE_OFFSET),new MPoint(maxL + LINE_OFFSET, minL - LINE_OFFSET));
        mb.setType(type);

        sgroup.addBracket(mb);

    }

    /**
     * Same as the three-argument form with script autodetection off.
     */
    public static void generateBracketCoords(Sgroup sgroup, int type){
        generateBracketCoords(sgroup, type, false);
    }

    public static void generateBracketCoords(Sgroup sgroup, int type, boolean autodetectSubSup){

        // Only a repeating unit with at least one crossing bond takes the per-bond path; all other
        // groups get a box bracket.
        if(sgroup instanceof RepeatingUnitSgroup && sgroup.findCrossingBonds().length != 0){
            generateSRUBracketCoords((RepeatingUnitSgroup)sgroup, type, autodetectSubSup);
        }
        else{
            generateSimpleBracketCoords(sgroup,type,autodetectSubSup);
        }

    }

    /**
     * Checks for right angles, each within EPS radians, at points[1], points[0] and points[3]. The
     * neighbours used for them follow the cyclic order 0, 1, 3, 2. A repeated or coincident point
     * gives angle 0 and the result false.
     */
    public static boolean isRectangle(DPoint3[] points){
        boolean result = true;
        result &= (Math.abs(calculateAngle(points[0],points[3],points[1])-Math.PI/2) < EPS);
        result &= (Math.abs(calculateAngle(points[1],points[2],points[0])-Math.PI/2) < EPS);
        result &= (Math.abs(calculateAngle(points[2],points[1],points[3])-Math.PI/2) < EPS);
        result &= (Math.abs(calculateAngle(points[3],points[0],points[1])-Math.PI/2) < EPS);

        return result;
    }

    public static DPoint3 findTopLeft(DPoint3[] points){
        int index = 0;
        for(int i = 0; i < points.length; i++){
            // A later point replaces the current pick only when it is both no further right and no
            // lower. With (0,0) followed by (1,5), the pick stays (0,0).
            if(points[i].x<=points[index].x && points[i].y>=points[index].y){
                index = i;
            }
        }

        return points[index];
    }
    public static DPoint3 findBottomRight(DPoint3[] points){
        int index = 0;
        for(int i = 0; i < points.length; i++){
            // Mirror of findTopLeft: a point replaces the pick only when it is both no further
            // left and no higher.
            if(points[i].x>=points[index].x && points[i].y<=points[index].y){
                index = i;
            }
        }

        return points[index];
    }

    //Calculates deepness of the chain drawing Sgroups
    private static int getDeepness(Sgroup sgroup){
        int deepness = 0;
        for(int i = 0; i < sgroup.getChildSgroupCount(); i++){
            // Only children without crossing bonds add depth. A group with no such children has
            // depth 1.
            if(sgroup.getChildSgroup(i).findCrossingBonds().length == 0){
                deepness = Math.max(getDeepness(sgroup.getChildSgroup(i)), deepness);
            }
        }

        return deepness+1;
    }

    // Calculates the intersection point of two lines given as {x1, y1, x2, y2}
    public static double[] calcIntersectPointOf2Lines(double[] line1, double[] line2){
        // Returns {x, y} where the two lines, given as {x1, y1, x2, y2}, cross. Parallel lines, or
        // two lines both judged vertical, produce infinite or NaN values.
        double[] result = new double[2];

        double dx = line1[2]-line1[0];
        // A line counts as vertical when its end x values round to the same integer. For example,
        // 0.6 and 1.4 both round to 1, so that line counts as vertical, while 0.4 and 0.6 round to
        // 0 and 1, so that one does not.
        int dex = (int)(Math.round(line1[2])-Math.round(line1[0]));

        double de = line1[3]-line1[1];

        if(dex == 0){
            result[0] = line1[0];
            double deetx = line2[2]-line2[0];

            double det = line2[3]-line2[1];

            double m2 = det / deetx;
            // x is fixed at line1's x, and y is read from line2's slope form at that x.
            result[1] = line2[1] - m2 * line2[0] + m2 * result[0];

        }
        else{
            double m1 = de/dx;

            double deetx = line2[2]-line2[0];
            int dxx = (int)(Math.round(line2[2])-Math.round(line2[0]));

            double det = line2[3]-line2[1];

            if(dxx==0){
                result[0] = line2[0];
            }
            else{
                double m2 = det / deetx;
                // Sets m1(x − x1) + y1 equal to m2(x − x2) + y2. For (0,0,2,2) and (0,2,2,0): m1 =
                // 1, m2 = −1, x = 2/2 = 1.
                result[0] = (line2[1] - line2[0] * m2 - line1[1] + line1[0] * m1 ) / (m1 - m2);
            }
            // y is read from line1's slope form, giving 1 in the example.
            result[1] = line1[1] - m1*line1[0]+m1*result[0];
        }

        return result;
    }


}
