package beldetia.marvin.modelling.linalg.internals;

/**
 * An internal coordinate (bond length, angle, torsion, ...) over a flat Cartesian coordinate array
 * holding x, y, z of atom i at 3i..3i+2. The value and the B-matrix row are always computed from
 * the current array, so a coordinate follows every change of it.
 * <p>
 * getAtomIndeces returns the coordinate's own array: reordering it in place (as the parameter
 * tables do for angles) reorders the coordinate and its B-matrix row.
 */
public abstract class InternalCoordinate {

    public static final int BOND_LENGTH = 1;
    public static final int BOND_ANGLE = 2;
    public static final int DIHEDRAL_ANGLE = 3;
    public static final int OUT_OF_PLANE = 4;
    public static final int COS_ANGLE = 6;

    /**
     * Kept by reference. setCartesianCoordinates redirects the coordinate to another array without
     * recomputing anything.
     */
    protected double[] crd;
    protected int[] atoms;

    protected InternalCoordinate(double[] cartesian, int[] atoms) {
        this.crd = cartesian;
        this.atoms = atoms;
    }

    public int[] getAtomIndeces() {
        return atoms;
    }

    public double[] getCartesianCoordinates() {
        return crd;
    }

    public void setCartesianCoordinates(double[] cartesian) {
        this.crd = cartesian;
    }

    /**
     * 1 bond length, 2 bond angle, 3 dihedral angle, 4 out-of-plane angle, 6 cosine of a bond
     * angle.
     */
    public abstract int getType();

    /**
     * Lengths in the unit of the coordinates, angles in radians.
     */
    public abstract double getValue();

    public abstract BMatrixLine getBMatrixLine();

    /**
     * Vector from atom atoms[from] to atom atoms[to].
     */
    protected double[] vec(int from, int to) {
        // from and to index the atoms array, not atom numbers. E.g. atoms {4, 7}, vec(0, 1) reads
        // 12..14 and 21..23.
        int a = 3 * atoms[from];
        int b = 3 * atoms[to];
        return new double[] {crd[b] - crd[a], crd[b + 1] - crd[a + 1], crd[b + 2] - crd[a + 2]};
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('(');
        for (int i = 0; i < atoms.length; i++) {
            sb.append(i > 0 ? "," : "").append(atoms[i]);
        }
        // Calls getValue, so the text reflects the coordinates at the time of the call.
        return sb.append(")=").append(getValue()).toString();
    }
}
