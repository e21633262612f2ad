package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;

/**
 * Computes the transform that lays a bond of a piece onto a bond of the molecule: the first atom
 * of the piece bond goes onto the first atom of the target, and the piece bond is turned (in the
 * view plane) along the target bond.
 */
public class BondMerger {
    private final CTransform3D transform;

    /**
     * @param target the bond of the molecule
     * @param moving the bond of the piece
     * @param view the view transform, or null
     */
    public BondMerger(MolBond target, MolBond moving, CTransform3D view) {
        DPoint3 t1 = target.getAtom1().getLocation();
        DPoint3 t2 = target.getAtom2().getLocation();
        DPoint3 m1 = moving.getAtom1().getLocation();
        DPoint3 m2 = moving.getAtom2().getLocation();
        // Only x and y enter the angle, so the turn is about the z axis.
        double a = Math.atan2(t2.y - t1.y, t2.x - t1.x) - Math.atan2(m2.y - m1.y, m2.x - m1.x);
        CTransform3D move = new CTransform3D();
        move.setTranslation(t1.x - m1.x, t1.y - m1.y, t1.z - m1.z);
        CTransform3D rot = new CTransform3D();
        rot.setRotation(0, 0, 1, a);
        rot.setRotationCenter(t1);
        // The shift to t1 comes first, then the turn about t1. For example, a target along +x from
        // (0,0) and a piece bond along +y from (1,1) give a shift of (-1,-1), then a turn of -90
        // degrees.
        rot.mul(move);
        transform = rot;
    }

    /** The transform taking the piece onto the target bond. */
    public CTransform3D getTransform() {
        return transform;
    }

    /**
     * Whether the two bonds point in opposite directions in the view (the angle between them is
     * over 90 degrees).
     */
    public static boolean areInOppositeDirection(MolBond b1, MolBond b2, CTransform3D view) {
        DPoint3 p1 = b1.getAtom1().getLocation(), p2 = b1.getAtom2().getLocation();
        DPoint3 q1 = b2.getAtom1().getLocation(), q2 = b2.getAtom2().getLocation();
        if (view != null) {
            view.transform(p1);
            view.transform(p2);
            view.transform(q1);
            view.transform(q2);
        }
        // A negative dot product means over 90 degrees; perpendicular bonds count as not opposite.
        return (p2.x - p1.x) * (q2.x - q1.x) + (p2.y - p1.y) * (q2.y - q1.y) < 0;
    }
}
