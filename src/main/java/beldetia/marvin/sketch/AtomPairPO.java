package beldetia.marvin.sketch;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/**
 * A pointed pair of atoms that are not bonded to each other (a possible new bond).
 * The insertion point is the weighted average of the two atom locations.
 */
public class AtomPairPO extends PointedObject {
    private final MolAtom[] atoms;
    private final double[] weights;

    /**
     * @param atoms the two atoms
     * @param weights location weights of the atoms, or null for the midpoint
     */
    public AtomPairPO(MolAtom[] atoms, double[] weights) {
        this.atoms = atoms;
        this.weights = weights;
    }

    public MolAtom[] getAtoms() {
        return atoms;
    }

    @Override
    public Object getContainedObject() {
        return atoms;
    }

    @Override
    public MPoint getContainedObjectMPointerPos() {
        // Without weights both atoms count equally, which gives the midpoint.
        double w0 = weights != null ? weights[0] : 0.5;
        double w1 = weights != null ? weights[1] : 0.5;
        double s = w0 + w1;
        // Zero weights would divide by zero, so the midpoint is used instead.
        if (s == 0) {
            w0 = w1 = 0.5;
            s = 1;
        }
        DPoint3 p = atoms[0].getLocation();
        DPoint3 q = atoms[1].getLocation();
        // For example, weights 1 and 3 with atoms at x=0 and x=4 give x = (0*1 + 4*3)/4 = 3.
        return new MPoint(new DPoint3((w0 * p.x + w1 * q.x) / s, (w0 * p.y + w1 * q.y) / s,
                (w0 * p.z + w1 * q.z) / s));
    }
}
