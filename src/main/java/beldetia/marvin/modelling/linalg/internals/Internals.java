package beldetia.marvin.modelling.linalg.internals;

/**
 * The kinds of internal coordinates, each with its value and analytic B-matrix row.
 */
public class Internals {

    private Internals() {
    }

    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    static double norm(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    /**
     * Overwrites, not adds, the three entries of the given atom with v times s. Each atom's slots
     * start at 3 * atom in the row.
     */
    static void put(double[] line, int atom, double[] v, double s) {
        line[3 * atom] = v[0] * s;
        line[3 * atom + 1] = v[1] * s;
        line[3 * atom + 2] = v[2] * s;
    }

    /**
     * Cosine of the angle i-j-k (j central) and its derivatives: d/di, d/dk written to di, dk.
     */
    static double cosAndDerivs(double[] u, double[] v, double[] di, double[] dk) {
        // A zero-length u or v divides by zero here and makes c and both derivative vectors NaN or
        // infinite.
        double lu = norm(u);
        double lv = norm(v);
        double c = dot(u, v) / (lu * lv);
        for (int t = 0; t < 3; t++) {
            // This is the derivative of c with respect to u. For example, u = (1,0,0) and v =
            // (0,1,0) give c = 0, di = (0,1,0) and dk = (1,0,0).
            di[t] = (v[t] / lv - c * u[t] / lu) / lu;
            dk[t] = (u[t] / lu - c * v[t] / lv) / lv;
        }
        return c;
    }

    /**
     * Distance between atoms[0] and atoms[1].
     */
    public static class InternalBondLength extends InternalCoordinate {

        public InternalBondLength(double[] cartesian, int[] atoms) {
            super(cartesian, atoms);
        }

        public int getType() {
            return BOND_LENGTH;
        }

        public double getValue() {
            return norm(vec(0, 1));
        }

        public BMatrixLine getBMatrixLine() {
            double[] d = vec(0, 1);
            // Coincident atoms give r = 0 and infinite row entries.
            double r = norm(d);
            double[] line = new double[6];
            // For d = (3,4,0) and r = 5 the row is (-0.6,-0.8,0, 0.6,0.8,0). The two atoms get
            // opposite unit vectors, so the row sums to zero.
            put(line, 0, d, -1 / r);
            put(line, 1, d, 1 / r);
            return new BMatrixLine(atoms, line);
        }
    }

    /**
     * Angle atoms[0]-atoms[1]-atoms[2] in radians, atoms[1] central.
     */
    public static class InternalBondAngle extends InternalCoordinate {

        public InternalBondAngle(double[] cartesian, int[] atoms) {
            super(cartesian, atoms);
        }

        public int getType() {
            return BOND_ANGLE;
        }

        public double getValue() {
            double[] u = vec(1, 0);
            double[] v = vec(1, 2);
            // atan2 of |u x v| and u.v gives the angle in [0, pi] and stays accurate near 0 and
            // pi, where acos of the cosine loses precision.
            return Math.atan2(norm(cross(u, v)), dot(u, v));
        }

        /**
         * d(theta) = -d(cos theta) / sin theta; singular for a straight angle.
         */
        public BMatrixLine getBMatrixLine() {
            double[] di = new double[3];
            double[] dk = new double[3];
            double c = cosAndDerivs(vec(1, 0), vec(1, 2), di, dk);
            // Rounding can push 1 - c*c slightly below zero. The 1e-30 floor keeps the root real,
            // and at a straight angle the row becomes very large but finite.
            double s = Math.sqrt(Math.max(1e-30, 1 - c * c));
            // The centre gets minus the sum of the end derivatives, so moving all three atoms
            // together leaves the angle unchanged.
            double[] dj = {-di[0] - dk[0], -di[1] - dk[1], -di[2] - dk[2]};
            double[] line = new double[9];
            put(line, 0, di, -1 / s);
            put(line, 1, dj, -1 / s);
            put(line, 2, dk, -1 / s);
            return new BMatrixLine(atoms, line);
        }
    }

    /**
     * Cosine of the angle atoms[0]-atoms[1]-atoms[2]; well behaved at straight angles.
     */
    public static class InternalCosAngle extends InternalCoordinate {

        public InternalCosAngle(double[] cartesian, int[] atoms) {
            super(cartesian, atoms);
        }

        public int getType() {
            return COS_ANGLE;
        }

        public double getValue() {
            double[] u = vec(1, 0);
            double[] v = vec(1, 2);
            // Unlike the out-of-plane value, this quotient is not clamped, so rounding can put it
            // just outside [-1, 1].
            return dot(u, v) / (norm(u) * norm(v));
        }

        public BMatrixLine getBMatrixLine() {
            double[] di = new double[3];
            double[] dk = new double[3];
            cosAndDerivs(vec(1, 0), vec(1, 2), di, dk);
            double[] dj = {-di[0] - dk[0], -di[1] - dk[1], -di[2] - dk[2]};
            double[] line = new double[9];
            // The coordinate is the cosine itself, so the derivatives go in with factor 1 and have
            // no 1/sin singularity.
            put(line, 0, di, 1);
            put(line, 1, dj, 1);
            put(line, 2, dk, 1);
            return new BMatrixLine(atoms, line);
        }
    }

    /**
     * Dihedral angle atoms[0]-atoms[1]-atoms[2]-atoms[3] in radians, in (-pi, pi]; positive when,
     * looking from atoms[1] to atoms[2], the near bond turns clockwise onto the far one (IUPAC).
     */
    public static class InternalDihedralAngle extends InternalCoordinate {

        public InternalDihedralAngle(double[] cartesian, int[] atoms) {
            super(cartesian, atoms);
        }

        public int getType() {
            return DIHEDRAL_ANGLE;
        }

        public double getValue() {
            double[] f = vec(1, 0);
            double[] g = vec(2, 1);
            double[] h = vec(2, 3);
            double[] a = cross(f, g);
            double[] b = cross(h, g);
            double gl = norm(g);
            // Dividing by |G| makes both atan2 arguments |A||B| times sin and cos of the angle.
            // This keeps the full (-pi, pi] range; a zero-length middle bond gives NaN.
            return Math.atan2(dot(cross(b, a), g) / gl, dot(a, b));
        }

        /**
         * Gradient after Blondel and Karplus, with F = r0 - r1, G = r1 - r2, H = r3 - r2,
         * A = F x G, B = H x G.
         */
        public BMatrixLine getBMatrixLine() {
            double[] f = vec(1, 0);
            double[] g = vec(2, 1);
            double[] h = vec(2, 3);
            double[] a = cross(f, g);
            double[] b = cross(h, g);
            double gl = norm(g);
            double a2 = dot(a, a);
            double b2 = dot(b, b);
            double fg = dot(f, g);
            double hg = dot(h, g);
            double[] line = new double[12];
            for (int t = 0; t < 3; t++) {
                // a2 or b2 is zero when three consecutive atoms are collinear, and then the row is
                // infinite or NaN.
                double d0 = -gl / a2 * a[t];
                double d3 = gl / b2 * b[t];
                // d0 + d1 + d2 + d3 is zero for each component, so a rigid translation leaves the
                // dihedral unchanged.
                double d1 = gl / a2 * a[t] + fg / (a2 * gl) * a[t] - hg / (b2 * gl) * b[t];
                double d2 = -gl / b2 * b[t] - fg / (a2 * gl) * a[t] + hg / (b2 * gl) * b[t];
                line[t] = d0;
                line[3 + t] = d1;
                line[6 + t] = d2;
                line[9 + t] = d3;
            }
            return new BMatrixLine(atoms, line);
        }
    }

    /**
     * Wilson out-of-plane angle, in radians, of the bond atoms[1]-atoms[3] from the plane of
     * atoms[0], atoms[1] and atoms[2]; atoms[1] is the central atom.
     */
    public static class InternalOutOfPlane extends InternalCoordinate {

        public InternalOutOfPlane(double[] cartesian, int[] atoms) {
            super(cartesian, atoms);
        }

        public int getType() {
            return OUT_OF_PLANE;
        }

        public double getValue() {
            double[] a = vec(1, 0);
            double[] b = vec(1, 2);
            double[] c = vec(1, 3);
            double[] n = cross(a, b);
            double s = dot(n, c) / (norm(n) * norm(c));
            // Rounding can make |s| slightly exceed 1, where asin would return NaN.
            return Math.asin(Math.max(-1, Math.min(1, s)));
        }

        /**
         * With a, b, c the bonds from the centre, n = a x b and s = sin(chi) = n.c/(|n||c|):
         * ds/dc = (n/|n| - s c/|c|)/|c|, ds/da = (b x c)/(|n||c|) - s(|b|^2 a - (a.b) b)/|n|^2,
         * ds/db alike with a and b exchanged; the centre takes minus their sum.
         */
        public BMatrixLine getBMatrixLine() {
            double[] a = vec(1, 0);
            double[] b = vec(1, 2);
            double[] c = vec(1, 3);
            double[] n = cross(a, b);
            double nl = norm(n);
            double cl = norm(c);
            double s = dot(n, c) / (nl * cl);
            // cos(chi) goes to zero when the bond to atoms[3] stands perpendicular to the plane.
            // The floor keeps the division below finite there.
            double cosChi = Math.sqrt(Math.max(1e-30, 1 - s * s));
            double[] bc = cross(b, c);
            double[] ca = cross(c, a);
            double aa = dot(a, a);
            double bb = dot(b, b);
            double ab = dot(a, b);
            double n2 = nl * nl;
            double[] line = new double[12];
            for (int t = 0; t < 3; t++) {
                double da = bc[t] / (nl * cl) - s * (bb * a[t] - ab * b[t]) / n2;
                double db = ca[t] / (nl * cl) - s * (aa * b[t] - ab * a[t]) / n2;
                double dc = (n[t] / nl - s * c[t] / cl) / cl;
                line[t] = da / cosChi;
                line[6 + t] = db / cosChi;
                line[9 + t] = dc / cosChi;
                // The centre takes minus the sum of the three outer atoms, so the row sums to zero
                // like the other rows.
                line[3 + t] = -(da + db + dc) / cosChi;
            }
            return new BMatrixLine(atoms, line);
        }
    }
}
