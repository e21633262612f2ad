package beldetia.marvin.sketch;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * Geometry helpers for group editing.
 */
public class GroupUtil {

    private GroupUtil() {
    }

    /**
     * The end of a bond turned from the direction start-end by steps times angle (each step
     * in the given direction, +1 counterclockwise, -1 clockwise), keeping the bond length.
     * @return {x, y} of the new end
     */
    public static float[] getNextDirection(DPoint3 start, DPoint3 end, int direction, int steps,
                                           double angle) {
        double dx = end.x - start.x, dy = end.y - start.y;
        // Only the sign of direction counts, and 0 gives no turn: direction -1, 2 steps of PI/6
        // turn the bond 60 degrees clockwise.
        double a = Math.signum(direction) * steps * angle;
        double c = Math.cos(a), s = Math.sin(a);
        // Rotation of (dx, dy) about start, so the length is kept; z is not returned.
        return new float[] {(float) (start.x + c * dx - s * dy), (float) (start.y + s * dx + c * dy)};
    }

    /**
     * Completes a position variation (Markush) bond: the central atom of the group is placed at
     * the centre of its atoms and bonded to a new carbon 1.54 away from the centre, pointing away
     * from the rest of the molecule.
     */
    public static void addMarkushBond(MulticenterSgroup group) {
        Molecule mol = group.getParentMolecule();
        DPoint3 c = group.initCentralAtom();
        MolAtom center = group.getCentralAtom();
        // direction: from the centroid of the whole molecule through the group centre
        double mx = 0, my = 0;
        int n = 0;
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            if (a != center) {
                mx += a.getX();
                my += a.getY();
                ++n;
            }
        }
        // Falls back to +x when there is no other atom.
        double dx = 1, dy = 0;
        if (n > 0) {
            dx = c.x - mx / n;
            dy = c.y - my / n;
            double l = Math.hypot(dx, dy);
            // A centroid on the group centre gives no direction; +x is used instead of dividing by
            // zero.
            if (l < 1e-6) {
                dx = 1;
                dy = 0;
            } else {
                dx /= l;
                dy /= l;
            }
        }
        // The new carbon takes the z of the centre.
        MolAtom sub = new MolAtom(6, c.x + 1.54 * dx, c.y + 1.54 * dy, c.z);
        mol.add(sub);
        mol.add(new MolBond(center, sub));
    }
}
