package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.IdentityHashMap;

/**
 * Geometry helpers over coordinate arrays (double[atom][3]) and molecules. Vector helpers that
 * take an output array write into it and return it; angles are in radians unless a method says
 * otherwise.
 */
public class MolGeom {

    /** Length of a bond to hydrogen placed by addHydrogens3D on elements without their own. */
    private static final double H_BOND_DEFAULT = 1.09;

    /**
     * Thrown when a dihedral is asked over a straight bond angle, where it is undefined.
     */
    public static class LinearBondAngleException extends Exception {

        private static final long serialVersionUID = 1L;

        public LinearBondAngleException(String message) {
            super(message);
        }
    }

    private MolGeom() {
    }

    // ---------------------------------------------------------------- molecule coordinates

    /**
     * The atom coordinates of m as a new array. (The method name keeps its historical spelling.)
     */
    public static double[][] getCoordniates(Molecule m) {
        return getCoordniates(m, new double[m.getAtomCount()][3]);
    }

    /**
     * Writes the atom coordinates of m into crd (one row per atom) and returns it.
     */
    public static double[][] getCoordniates(Molecule m, double[][] crd) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            crd[i][0] = a.getX();
            crd[i][1] = a.getY();
            crd[i][2] = a.getZ();
        }
        return crd;
    }

    /**
     * Sets the atom coordinates of m from crd, row i to atom i.
     */
    public static void putCoordinates(Molecule m, double[][] crd) {
        // crd needs at least one row per atom. Extra rows are ignored.
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setXYZ(crd[i][0], crd[i][1], crd[i][2]);
        }
    }

    /**
     * The fragments (connected parts) of a copy of m, each as its own molecule with the atoms'
     * coordinates; m itself is left unchanged.
     */
    public static Molecule[] breakMol(Molecule m) {
        return m.cloneMolecule().convertToFrags();
    }

    /**
     * Makes the implicit hydrogens of m explicit and gives them 3D positions: each new hydrogen
     * is put at a standard bond length opposite to the other bonds of its atom, then the new
     * hydrogens alone are relaxed (bond length to the parent, repulsion from all other atoms)
     * with the gradient optimizer. Existing atoms do not move.
     */
    public static void addHydrogens3D(Molecule m) throws GradientOptimization.GradientOptimizationException {
        // Keyed by identity, so only the very atom objects present before hydrogenize count as
        // old.
        IdentityHashMap<MolAtom, Boolean> old = new IdentityHashMap<MolAtom, Boolean>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            old.put(m.getAtom(i), Boolean.TRUE);
        }
        m.hydrogenize(true);
        int n = m.getAtomCount();
        boolean[] isNew = new boolean[n];
        int newCount = 0;
        for (int i = 0; i < n; i++) {
            if (!old.containsKey(m.getAtom(i))) {
                isNew[i] = true;
                newCount++;
            }
        }
        // With nothing added, the coordinates and dimension of m stay untouched.
        if (newCount == 0) {
            return;
        }
        int[][] ctab = m.getCtab();
        double[][] crd = getCoordniates(m);
        boolean[] placed = new boolean[n];
        for (int i = 0; i < n; i++) {
            // Existing atoms count as placed, so they serve as fixed references and are never
            // moved.
            placed[i] = !isNew[i];
        }
        int[] parent = new int[n];
        Arrays.fill(parent, -1);
        for (int h = 0; h < n; h++) {
            // A parent is recorded only for a new atom with exactly one bond. Any other new atom
            // keeps -1, is skipped by the loop below and gets the fallback position.
            if (isNew[h] && ctab[h].length == 1) {
                parent[h] = ctab[h][0];
            }
        }
        for (int p = 0; p < n; p++) {
            if (isNew[p]) {
                continue;
            }
            int k = 0;
            for (int h : ctab[p]) {
                if (isNew[h] && parent[h] == p) {
                    // bondAngle returns degrees, and placeHydrogen converts them to radians.
                    placeHydrogen(crd, ctab, placed, p, h, k++, bondAngle(m, p), hBondLength(m.getAtom(p).getAtno()));
                    // Marked at once so the next hydrogen on the same parent counts this bond and
                    // is placed away from it.
                    placed[h] = true;
                }
            }
        }
        // hydrogens without a heavy parent (H2): put next to their neighbour
        for (int h = 0; h < n; h++) {
            if (!placed[h]) {
                int p = ctab[h].length > 0 ? ctab[h][0] : -1;
                if (p >= 0 && placed[p]) {
                    crd[h] = new double[] {crd[p][0] + 0.74, crd[p][1], crd[p][2]};
                } else {
                    // With no placed neighbour the atoms are spread along x so they do not
                    // coincide. Example: h = 3 goes to (2.22, 0, 0).
                    crd[h] = new double[] {0.74 * h, 0, 0};
                }
                placed[h] = true;
            }
        }
        HydrogenRelaxation f = new HydrogenRelaxation(crd, isNew, parent, m);
        GradientOptimization go = new GradientOptimization(f);
        go.setGradientRMSLimit(0.01);
        go.setMaxStepComponent(0.2);
        go.setMaxIterations(300);
        go.run();
        putCoordinates(m, f.crd);
        // Only after this call do the hydrogen coordinates carry a z, so the molecule becomes 3D.
        if (m.getDim() != 3) {
            m.setDim(3);
        }
    }

    /**
     * Ideal bond angle (degrees) at atom p from its bond orders: 180 with a triple bond or two
     * double bonds, 120 with one double or aromatic bond, else 109.47.
     */
    private static double bondAngle(Molecule m, int p) {
        MolAtom a = m.getAtom(p);
        int dbl = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            int t = a.getBond(i).getType();
            if (t == 3) {
                return 180;
            }
            // Type 4 counts like a double bond. Two such bonds give 180.
            if (t == 2 || t == 4) {
                dbl++;
            }
        }
        return dbl >= 2 ? 180 : dbl == 1 ? 120 : 109.47;
    }

    /**
     * Puts hydrogen h at the given bond length on atom p (ideal bond angle angle at p). With one bond placed, the new bond
     * makes that angle with it, turned towards the plane of the placed neighbour's other bond (so
     * double bonds stay planar); with more placed bonds it goes opposite to their sum, or, for
     * the third and fourth bond of a tetrahedral atom, above and below their plane.
     */
    private static void placeHydrogen(double[][] crd, int[][] ctab, boolean[] placed, int p, int h, int k,
            double angle, double length) {
        int[] nbrs = ctab[p];
        double[] sum = new double[3];
        double[] any = null;
        int first = -1;
        int cnt = 0;
        for (int q : nbrs) {
            if (q != h && placed[q]) {
                double[] d = minusVec(crd[q], crd[p], new double[3]);
                double l = getLength(d);
                // A neighbour on top of p gives no direction and is left out of sum and cnt.
                if (l > 1e-6) {
                    mul(d, 1 / l);
                    plusVec(sum, d, sum);
                    any = d;
                    if (first < 0) {
                        first = q;
                    }
                    cnt++;
                }
            }
        }
        double[] dir;
        if (cnt == 0) {
            dir = new double[] {1, 0, 0};
        } else if (cnt == 1) {
            double[] b = any;
            double[] u = null;
            // Only the neighbour's first placed other bond sets the plane.
            for (int r : ctab[first]) {
                if (r != p && placed[r]) {
                    // the part of the neighbour's other bond perpendicular to b, pointing away
                    double[] w = minusVec(crd[r], crd[first], new double[3]);
                    double proj = w[0] * b[0] + w[1] * b[1] + w[2] * b[2];
                    double[] perp = {w[0] - proj * b[0], w[1] - proj * b[1], w[2] - proj * b[2]};
                    if (getLength(perp) > 1e-3) {
                        u = mul(perp, -1 / getLength(perp));
                    }
                    break;
                }
            }
            if (u == null) {
                u = perpendicular(b);
            }
            double ang = Math.toRadians(angle);
            dir = new double[3];
            for (int t = 0; t < 3; t++) {
                // Turns b by the bond angle towards u. Example: 120 degrees gives dir = -0.5 b +
                // 0.866 u.
                dir[t] = Math.cos(ang) * b[t] + Math.sin(ang) * u[t];
            }
        } else if (getLength(sum) < 1e-3) {
            // bonds cancel out (e.g. straight): go perpendicular to one of them
            dir = perpendicular(any);
        } else if (cnt == 2 && nbrs.length == 4) {
            // two bonds placed, two to go: above and below their plane
            double[] s = mul(sum, -1 / getLength(sum));
            double[] a = null;
            double[] b = null;
            for (int q : nbrs) {
                if (q != h && placed[q]) {
                    double[] d = minusVec(crd[q], crd[p], new double[3]);
                    if (a == null) {
                        a = d;
                    } else {
                        b = d;
                    }
                }
            }
            double[] nrm = getVector3D(a, b, new double[3]);
            // k counts the hydrogens already put on p in this pass, and its parity chooses the
            // side of the plane. The next hydrogen on p usually sees one more placed bond and
            // takes another branch.
            mul(nrm, (k % 2 == 0 ? 1 : -1) / getLength(nrm));
            dir = new double[3];
            for (int t = 0; t < 3; t++) {
                // 0.577² + 0.816² ≈ 1, so s and nrm, both unit and at right angles, give a near
                // unit dir before the normalisation below. The weights set how far the hydrogen
                // leans out of the plane.
                dir[t] = 0.577 * s[t] + 0.816 * nrm[t];
            }
        } else {
            // Opposite to the sum of unit bonds. Example: two bonds at 120 degrees in a plane put
            // the third opposite their bisector, in the same plane.
            dir = mul(sum, -1 / getLength(sum));
        }
        double l = getLength(dir);
        for (int t = 0; t < 3; t++) {
            // dir is normalised here, so h ends exactly length away from p.
            crd[h][t] = crd[p][t] + length * dir[t] / l;
        }
    }

    private static double[] perpendicular(double[] v) {
        // v is a unit vector at every call here, so |v[0]| >= 0.9 means v lies near x. y is then
        // crossed instead, and the cross product cannot vanish.
        double[] e = Math.abs(v[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
        double[] u = getVector3D(v, e, new double[3]);
        return mul(u, 1 / getLength(u));
    }

    /**
     * Energy of the new hydrogens: harmonic bond to the parent, harmonic distances to the other
     * neighbours of the parent (kept as first placed, which keeps the bond angles) and a soft
     * repulsion from every farther atom closer than 2.5.
     */
    private static class HydrogenRelaxation implements GradientOptimization.FunctionToMinimize {

        double[][] crd;
        private final boolean[] isNew;
        private final int[] parent;
        private final int[] hs;
        private final double[] r0;
        private final int[][] partners13;
        private final double[][] d13;

        HydrogenRelaxation(double[][] crd, boolean[] isNew, int[] parent, Molecule m) {
            // The array is shared, not copied, so setVariables writes straight into the caller's
            // crd and f.crd is that same array.
            this.crd = crd;
            this.isNew = isNew;
            this.parent = parent;
            int[][] ctab = m.getCtab();
            int c = 0;
            for (boolean b : isNew) {
                if (b) {
                    c++;
                }
            }
            hs = new int[c];
            r0 = new double[c];
            partners13 = new int[c][];
            d13 = new double[c][];
            c = 0;
            for (int i = 0; i < isNew.length; i++) {
                if (isNew[i]) {
                    hs[c] = i;
                    int p = parent[i];
                    // r0 is read only when parent[h] >= 0, because j == -1 never matches an atom.
                    r0[c] = p >= 0 ? hBondLength(m.getAtom(p).getAtno()) : 0.74;
                    int[] nb = p >= 0 ? ctab[p] : new int[0];
                    partners13[c] = new int[nb.length];
                    d13[c] = new double[nb.length];
                    int n = 0;
                    for (int q : nb) {
                        if (q != i) {
                            partners13[c][n] = q;
                            // Target 1-3 distances are taken from the positions just placed, so
                            // the relaxation holds the placed bond angles at the parent.
                            d13[c][n++] = getLength(crd[i], crd[q]);
                        }
                    }
                    // Trims the unused slot left by skipping h itself, so partners13 holds only
                    // the parent's other neighbours.
                    partners13[c] = Arrays.copyOf(partners13[c], n);
                    d13[c] = Arrays.copyOf(d13[c], n);
                    c++;
                }
            }
        }

        public double[] getVariables() {
            double[] v = new double[3 * hs.length];
            for (int i = 0; i < hs.length; i++) {
                System.arraycopy(crd[hs[i]], 0, v, 3 * i, 3);
            }
            return v;
        }

        public boolean setVariables(double[] vars) {
            for (int i = 0; i < hs.length; i++) {
                System.arraycopy(vars, 3 * i, crd[hs[i]], 0, 3);
            }
            return true;
        }

        public double getFunctionValue() {
            return eval(null);
        }

        public double[] getFunctionGradient() {
            double[] g = new double[3 * hs.length];
            eval(g);
            return g;
        }

        /**
         * A pair of two new hydrogens is met from both ends: each end adds half the energy but
         * its full gradient.
         */
        private double eval(double[] g) {
            double e = 0;
            for (int i = 0; i < hs.length; i++) {
                int h = hs[i];
                for (int j = 0; j < crd.length; j++) {
                    if (j == h) {
                        continue;
                    }
                    double[] d = minusVec(crd[h], crd[j], new double[3]);
                    // The floor keeps d / r finite when two atoms sit on the same point, as the
                    // fallback placement can produce.
                    double r = Math.max(1e-6, getLength(d));
                    double half = isNew[j] ? 0.5 : 1.0;
                    double de;
                    int k13 = indexOf(partners13[i], j);
                    // The parent test comes first and the repulsion last, so a bonded or 1-3
                    // partner is never also repelled. The parent term is not halved.
                    if (j == parent[h]) {
                        double x = r - r0[i];
                        e += 300 * x * x;
                        de = 600 * x;
                    } else if (k13 >= 0) {
                        double x = r - d13[i][k13];
                        e += half * 100 * x * x;
                        de = 200 * x;
                    } else if (r < 2.5) {
                        double x = 2.5 - r;
                        e += half * 10 * x * x;
                        de = -20 * x;
                    } else {
                        continue;
                    }
                    if (g != null) {
                        for (int t = 0; t < 3; t++) {
                            // d runs from atom j to hydrogen h, so de * d / r is dE/dr times
                            // dr/dh, the gradient for h alone. Example: an unrelated atom at r =
                            // 2.0 gives x = 0.5, e += 2.5 and de = -10, so the gradient points
                            // towards j and minimizing pushes h away.
                            g[3 * i + t] += de * d[t] / r;
                        }
                    }
                }
            }
            return e;
        }

        private static int indexOf(int[] a, int v) {
            for (int i = 0; i < a.length; i++) {
                if (a[i] == v) {
                    return i;
                }
            }
            return -1;
        }

        public boolean isCancelled() {
            return false;
        }

        public void print() {
        }

        public void print(String str) {
        }
    }

    private static double hBondLength(int atno) {
        switch (atno) {
            case 6: return 1.09;
            case 7: return 1.01;
            case 8: return 0.96;
            case 9: return 0.92;
            case 14: return 1.48;
            case 15: return 1.42;
            case 16: return 1.34;
            case 17: return 1.27;
            case 35: return 1.41;
            case 53: return 1.61;
            default: return H_BOND_DEFAULT;
        }
    }

    // ---------------------------------------------------------------- array copies

    public static double[][] arrayCopy(double[][] a) {
        if (a == null) {
            return null;
        }
        double[][] r = new double[a.length][];
        for (int i = 0; i < a.length; i++) {
            // Rows are cloned one by one, so the copy shares no row with a. Null rows stay null.
            r[i] = a[i] == null ? null : a[i].clone();
        }
        return r;
    }

    /** Copies src into dst row by row; both must have the same shape. */
    public static void arrayCopy(double[][] src, double[][] dst) {
        for (int i = 0; i < src.length; i++) {
            // Each row copies src[i].length values, so dst rows must be at least that long.
            System.arraycopy(src[i], 0, dst[i], 0, src[i].length);
        }
    }

    public static int[][] arrayCopy(int[][] a) {
        if (a == null) {
            return null;
        }
        int[][] r = new int[a.length][];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] == null ? null : a[i].clone();
        }
        return r;
    }

    public static double[] arrayCopy(double[] a) {
        return a == null ? null : a.clone();
    }

    /** Copies src into dst. */
    public static void arrayCopy(double[] src, double[] dst) {
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    public static int[] arrayCopy(int[] a) {
        return a == null ? null : a.clone();
    }

    public static float[] arrayCopy(float[] a) {
        return a == null ? null : a.clone();
    }

    // ---------------------------------------------------------------- vectors

    /** out = a + b */
    public static double[] plusVec(double[] a, double[] b, double[] out) {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
        out[2] = a[2] + b[2];
        return out;
    }

    /** out = a - b */
    public static double[] minusVec(double[] a, double[] b, double[] out) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
        out[2] = a[2] - b[2];
        return out;
    }

    /** v = s * v, in place. */
    public static double[] mul(double[] v, double s) {
        for (int i = 0; i < v.length; i++) {
            v[i] *= s;
        }
        return v;
    }

    /** a = a - b, in place. */
    public static double[] substr(double[] a, double[] b) {
        for (int i = 0; i < a.length; i++) {
            a[i] -= b[i];
        }
        return a;
    }

    /** Copies src into dst. */
    public static double[] cpVec(double[] src, double[] dst) {
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    /** out = a x b (cross product); out must differ from a and b. */
    public static double[] getVector3D(double[] a, double[] b, double[] out) {
        out[0] = a[1] * b[2] - a[2] * b[1];
        out[1] = a[2] * b[0] - a[0] * b[2];
        out[2] = a[0] * b[1] - a[1] * b[0];
        return out;
    }

    public static double getLength(double[] v) {
        double s = 0;
        for (double x : v) {
            s += x * x;
        }
        return Math.sqrt(s);
    }

    /** Distance of the points a and b. */
    public static double getLength(double[] a, double[] b) {
        return Math.sqrt(getDistSq(a, b));
    }

    public static double getDistSq(double[] a, double[] b) {
        double s = 0;
        // Runs over a.length, so b must be at least as long as a.
        for (int i = 0; i < a.length; i++) {
            double d = a[i] - b[i];
            s += d * d;
        }
        return s;
    }

    /**
     * The angle i-j-k in degrees (j central).
     */
    public static double getAngle(int i, int j, int k, double[][] crd) {
        double[] u = minusVec(crd[i], crd[j], new double[3]);
        double[] v = minusVec(crd[k], crd[j], new double[3]);
        double[] c = getVector3D(u, v, new double[3]);
        // atan2 of |u x v| and u·v needs no normalisation and stays accurate near 0 and 180. The
        // result lies in 0..180. A point on j gives 0.
        return Math.toDegrees(Math.atan2(getLength(c), u[0] * v[0] + u[1] * v[1] + u[2] * v[2]));
    }

    /**
     * Dihedral angle (radians, -pi..pi) of the bond vectors b1 = B - A, b2 = C - B, b3 = D - C,
     * positive when the near bond turns clockwise onto the far one looking along b2. o1 and o2 are
     * scratch arrays that receive the normals b1 x b2 and b2 x b3. With testLinear the vectors
     * must be unit vectors, and a bond angle within about 0.5 degrees of straight throws.
     */
    public static double getDihedByVec(double[] b1, double[] b2, double[] b3, double[] o1, double[] o2,
            boolean testLinear) throws LinearBondAngleException {
        getVector3D(b1, b2, o1);
        getVector3D(b2, b3, o2);
        if (testLinear) {
            double l1 = getLength(o1);
            double l2 = getLength(o2);
            if (l1 < 1e-2 || l2 < 1e-2) {
                throw new LinearBondAngleException("Linear bond angle: the dihedral is undefined");
            }
        }
        double b2l = getLength(b2);
        double x = o1[0] * o2[0] + o1[1] * o2[1] + o1[2] * o2[2];
        // (o1 x o2) . b2 / |b2|
        double cx = o1[1] * o2[2] - o1[2] * o2[1];
        double cy = o1[2] * o2[0] - o1[0] * o2[2];
        double cz = o1[0] * o2[1] - o1[1] * o2[0];
        // Dividing by |b2| scales y like x: x = |o1||o2|cos φ and y = |o1||o2|sin φ. b2 must be
        // nonzero.
        double y = (cx * b2[0] + cy * b2[1] + cz * b2[2]) / b2l;
        return Math.atan2(y, x);
    }

    /**
     * a - b brought into (-pi, pi].
     */
    public static double dihedralDifference(double a, double b) {
        // Java's % keeps the sign of a - b, so d lies in (-2π, 2π) and one correction is enough.
        // Example: a = 3, b = -3 gives 6, which becomes about -0.283.
        double d = (a - b) % (2 * Math.PI);
        if (d > Math.PI) {
            d -= 2 * Math.PI;
        } else if (d <= -Math.PI) {
            d += 2 * Math.PI;
        }
        return d;
    }

    /**
     * Turns the listed atoms by angle (right-hand rule) about the axis from crd[ax1] to
     * crd[ax2], using a rotation matrix; tmp is unused scratch kept for the callers.
     */
    public static void rigidRotate(double[][] crd, int[] atoms, double angle, int ax1, int ax2, double[] tmp) {
        if (atoms == null) {
            return;
        }
        double[] o = crd[ax1];
        double[] k = minusVec(crd[ax2], o, new double[3]);
        double l = getLength(k);
        // A zero-length axis leaves the coordinates unchanged without any signal.
        if (l == 0) {
            return;
        }
        mul(k, 1 / l);
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double t = 1 - c;
        // Axis-angle rotation matrix for the unit axis k: R = cI + s[k]x + t kkᵀ.
        double[][] r = {
            {t * k[0] * k[0] + c, t * k[0] * k[1] - s * k[2], t * k[0] * k[2] + s * k[1]},
            {t * k[0] * k[1] + s * k[2], t * k[1] * k[1] + c, t * k[1] * k[2] - s * k[0]},
            {t * k[0] * k[2] - s * k[1], t * k[1] * k[2] + s * k[0], t * k[2] * k[2] + c}
        };
        // The origin is copied first, so rows in atoms that share storage with crd[ax1] cannot
        // shift the centre during the loop.
        double ox = o[0];
        double oy = o[1];
        double oz = o[2];
        for (int a : atoms) {
            double x = crd[a][0] - ox;
            double y = crd[a][1] - oy;
            double z = crd[a][2] - oz;
            crd[a][0] = ox + r[0][0] * x + r[0][1] * y + r[0][2] * z;
            crd[a][1] = oy + r[1][0] * x + r[1][1] * y + r[1][2] * z;
            crd[a][2] = oz + r[2][0] * x + r[2][1] * y + r[2][2] * z;
        }
    }

    /**
     * Same turn as rigidRotate, done with a unit quaternion q = (cos(angle/2), sin(angle/2) k):
     * p' = q p q*.
     */
    public static void rigidRotateQ(double[][] crd, int[] atoms, double angle, int ax1, int ax2, double[] tmp) {
        if (atoms == null) {
            return;
        }
        double[] o = crd[ax1];
        double[] k = minusVec(crd[ax2], o, new double[3]);
        double l = getLength(k);
        if (l == 0) {
            return;
        }
        double w = Math.cos(angle / 2);
        // Dividing by l here makes (qx, qy, qz) sin(angle/2) times the unit axis, without
        // normalising k.
        double sn = Math.sin(angle / 2) / l;
        double qx = k[0] * sn;
        double qy = k[1] * sn;
        double qz = k[2] * sn;
        double ox = o[0];
        double oy = o[1];
        double oz = o[2];
        for (int a : atoms) {
            double x = crd[a][0] - ox;
            double y = crd[a][1] - oy;
            double z = crd[a][2] - oz;
            // t = 2 q x p; p' = p + w t + q x t
            double tx = 2 * (qy * z - qz * y);
            double ty = 2 * (qz * x - qx * z);
            double tz = 2 * (qx * y - qy * x);
            crd[a][0] = ox + x + w * tx + (qy * tz - qz * ty);
            crd[a][1] = oy + y + w * ty + (qz * tx - qx * tz);
            crd[a][2] = oz + z + w * tz + (qx * ty - qy * tx);
        }
    }

    /**
     * Rotates all points about the centre (cx, cy, cz): first by xr about the x axis, then by yr
     * about y, then by zr about z (right-hand rule, radians).
     */
    public static void rot(double[][] crd, double xr, double yr, double zr, double cx, double cy, double cz) {
        double cxr = Math.cos(xr);
        double sxr = Math.sin(xr);
        double cyr = Math.cos(yr);
        double syr = Math.sin(yr);
        double czr = Math.cos(zr);
        double szr = Math.sin(zr);
        for (double[] p : crd) {
            double x = p[0] - cx;
            double y = p[1] - cy;
            double z = p[2] - cz;
            // The x turn is applied first, then y on (x, z1), then z on (x2, y1). Example: xr =
            // π/2 alone maps (0, 1, 0) to (0, 0, 1).
            double y1 = cxr * y - sxr * z;
            double z1 = sxr * y + cxr * z;
            double x2 = cyr * x + syr * z1;
            double z2 = -syr * x + cyr * z1;
            double x3 = czr * x2 - szr * y1;
            double y3 = szr * x2 + czr * y1;
            p[0] = x3 + cx;
            p[1] = y3 + cy;
            p[2] = z2 + cz;
        }
    }

    /**
     * Moves the points so that their centroid is the origin; returns the old centroid.
     */
    public static double[] center(double[][] crd) {
        double[] c = new double[3];
        // An empty array returns the zero vector without dividing by zero.
        if (crd.length == 0) {
            return c;
        }
        for (double[] p : crd) {
            c[0] += p[0];
            c[1] += p[1];
            c[2] += p[2];
        }
        mul(c, 1.0 / crd.length);
        for (double[] p : crd) {
            // Rows are changed in place, so every caller holding these rows sees them moved.
            substr(p, c);
        }
        return c;
    }

    // ---------------------------------------------------------------- statistics

    public static double average(double[] v) {
        double s = 0;
        for (double x : v) {
            s += x;
        }
        return v.length == 0 ? 0 : s / v.length;
    }

    /** Population standard deviation around the given mean. */
    public static double stDev(double mean, double[] v) {
        double s = 0;
        for (double x : v) {
            s += (x - mean) * (x - mean);
        }
        // Divides by n, not n - 1.
        return v.length == 0 ? 0 : Math.sqrt(s / v.length);
    }

    /** Third standardized moment; 0 when the deviation is 0. */
    public static double skewness(double mean, double stDev, double[] v) {
        return moment(mean, stDev, v, 3);
    }

    /** Fourth standardized moment (not reduced by 3); 0 when the deviation is 0. */
    public static double kurtosis(double mean, double stDev, double[] v) {
        return moment(mean, stDev, v, 4);
    }

    private static double moment(double mean, double stDev, double[] v, int k) {
        // Empty data and zero deviation both return 0 rather than dividing by zero.
        if (v.length == 0 || stDev == 0) {
            return 0;
        }
        double s = 0;
        for (double x : v) {
            s += Math.pow((x - mean) / stDev, k);
        }
        return s / v.length;
    }

    // ---------------------------------------------------------------- misc

    /** An angle in radians written in degrees with two decimals, e.g. "180.00 deg". */
    public static String forHumans(double radians) {
        // A fixed locale keeps the decimal point whatever the default locale is.
        return String.format(java.util.Locale.US, "%.2f deg", Math.toDegrees(radians));
    }

    /** base to the power exp for exp >= 0. */
    public static int myPow(int base, int exp) {
        int r = 1;
        for (int i = 0; i < exp; i++) {
            // Overflow wraps silently as int arithmetic does. Example: myPow(2, 31) gives
            // -2147483648. An exp <= 0 returns 1.
            r *= base;
        }
        return r;
    }

    public static void wr(double[][] crd) {
        for (int i = 0; i < crd.length; i++) {
            System.err.println(i + ": " + Arrays.toString(crd[i]));
        }
    }

    public static void wr(double[] v) {
        System.err.println(Arrays.toString(v));
    }

    public static void wr(int[] v) {
        System.err.println(Arrays.toString(v));
    }

    public static void wr(int[][] v) {
        for (int i = 0; i < v.length; i++) {
            System.err.println(i + ": " + Arrays.toString(v[i]));
        }
    }
}
