package beldetia.util;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Finds the rotation that turns a target molecule into the orientation of a
 * pattern molecule, from a list of matched atoms (e.g. a substructure hit), by
 * least squares (quaternion method). The rotation is given as three whole
 * degree angles about the x, y and z axes, applied in this order around the
 * center of the matched target atoms.
 */
public class MolAligner {

    /**
     * Result of {@link MolAligner#calculate(int[])}.
     */
    public static class AlignmentResult {

	/**
	 * Rotation angles in degrees: <code>angles[0] = {ax, ay, az}</code>, or
	 * <code>angles[0] == null</code> if fewer than two atom pairs were given.
	 */
	public int[][] angles = new int[1][];

	/**
	 * Root mean square distance of the matched atoms after the rotation
	 * (both sets centered); Double.MAX_VALUE if there is nothing to align.
	 */
	public double error = Double.MAX_VALUE;
    }

    /**
     * Center of the rotation: <code>fragCenter[0]</code> = {x, y, z}, the
     * center of the matched target atoms of the last calculation.
     */
    public double[][] fragCenter = new double[1][3];

    private Molecule pattern;
    private Molecule target;

    public MolAligner() {
    }

    /**
     * @param mol the molecule whose orientation is wanted
     */
    public void setPatternMolecule(Molecule mol) {
	pattern = mol;
    }

    /**
     * @param mol the molecule to be rotated
     */
    public void setTargetMolecule(Molecule mol) {
	target = mol;
    }

    /**
     * Calculates the rotation.
     *
     * @param hit <code>hit[i]</code> is the index of the target atom matched
     *            to pattern atom i; negative (or out of range) entries are left out
     * @return the rotation angles and the remaining error
     */
    public AlignmentResult calculate(int[] hit) {
	AlignmentResult res = new AlignmentResult();
	// Only indices within both hit and the pattern count; extra entries on either side are
	// ignored.
	int n = Math.min(hit.length, pattern.getAtomCount());
	double[][] p = new double[n][];
	double[][] q = new double[n][];
	int m = 0;
	for (int i = 0; i < n; i++) {
	    int j = hit[i];
	    if (j < 0 || j >= target.getAtomCount()) {
		continue;
	    }
	    MolAtom a = pattern.getAtom(i), b = target.getAtom(j);
	    p[m] = new double[] {a.getX(), a.getY(), a.getZ()};
	    q[m] = new double[] {b.getX(), b.getY(), b.getZ()};
	    ++m;
	}
	// Nothing matched: angles stay null, error stays Double.MAX_VALUE, and fragCenter keeps the
	// value of the previous calculation.
	if (m == 0) {
	    return res;
	}
	double[] pc = center(p, m), qc = center(q, m);
	// Stored before the points are centered; rotate turns around this point because the rotation
	// was found from centered coordinates.
	fragCenter[0] = qc.clone();
	for (int k = 0; k < m; k++) {
	    for (int c = 0; c < 3; c++) {
		p[k][c] -= pc[c];
		q[k][c] -= qc[c];
	    }
	}
	// With one pair both centered points lie at the origin, so the error is 0 and there is no
	// rotation; angles stay null, so rotate does nothing.
	if (m < 2) {
	    res.error = 0;
	    return res;
	}
	double[][] r = bestRotation(p, q, m);
	int[] ang = eulerDegrees(r);
	res.angles[0] = ang;
	// The error is measured with the rounded whole degree angles, so it matches what rotate
	// applies, rounding loss included.
	res.error = rmsd(rotationOf(ang), p, q, m);
	return res;
    }

    /**
     * Rotates the target molecule by a result of {@link #calculate(int[])}
     * around {@link #fragCenter}; nothing happens if it has no angles.
     *
     * @param res the result
     */
    public void rotate(AlignmentResult res) {
	if (res.angles[0] == null) {
	    return;
	}
	DPoint3 c = new DPoint3(fragCenter[0][0], fragCenter[0][1], fragCenter[0][2]);
	double[][] axes = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
	for (int i = 0; i < 3; i++) {
	    CTransform3D t = new CTransform3D();
	    // Applied about x, then y, then z, matching R = Rz(c) Ry(b) Rx(a); degrees are converted
	    // to radians.
	    t.setRotation(axes[i][0], axes[i][1], axes[i][2],
			  res.angles[0][i] / 180.0 * Math.PI);
	    t.setRotationCenter(c);
	    target.transform(t);
	}
    }

    private static double[] center(double[][] v, int m) {
	double[] c = new double[3];
	for (int k = 0; k < m; k++) {
	    for (int i = 0; i < 3; i++) {
		c[i] += v[k][i] / m;
	    }
	}
	return c;
    }

    /**
     * Returns the rotation matrix R minimizing sum |R q - p|^2 (centered
     * points), from the eigenvector of the largest eigenvalue of Horn's
     * 4x4 matrix.
     */
    private static double[][] bestRotation(double[][] p, double[][] q, int m) {
	double[][] s = new double[3][3];
	for (int k = 0; k < m; k++) {
	    for (int a = 0; a < 3; a++) {
		for (int b = 0; b < 3; b++) {
		    // Cross covariance of the centered sets: s[a][b] is the sum of q_a times p_b.
		    s[a][b] += q[k][a] * p[k][b];
		}
	    }
	}
	double sxx = s[0][0], sxy = s[0][1], sxz = s[0][2];
	double syx = s[1][0], syy = s[1][1], syz = s[1][2];
	double szx = s[2][0], szy = s[2][1], szz = s[2][2];
	double[][] nm = {
	    {sxx + syy + szz, syz - szy, szx - sxz, sxy - syx},
	    {syz - szy, sxx - syy - szz, sxy + syx, szx + sxz},
	    {szx - sxz, sxy + syx, -sxx + syy - szz, syz + szy},
	    {sxy - syx, szx + sxz, syz + szy, -sxx - syy + szz}};
	double[] qt = largestEigenvector(nm);
	// Unit quaternion (w, x, y, z) turned into a rotation matrix.
	double w = qt[0], x = qt[1], y = qt[2], z = qt[3];
	return new double[][] {
	    {w * w + x * x - y * y - z * z, 2 * (x * y - w * z), 2 * (x * z + w * y)},
	    {2 * (x * y + w * z), w * w - x * x + y * y - z * z, 2 * (y * z - w * x)},
	    {2 * (x * z - w * y), 2 * (y * z + w * x), w * w - x * x - y * y + z * z}};
    }

    /** Jacobi eigenvalue iteration of a symmetric 4x4 matrix. */
    private static double[] largestEigenvector(double[][] a0) {
	int n = 4;
	double[][] a = new double[n][];
	for (int i = 0; i < n; i++) {
	    a[i] = a0[i].clone();
	}
	double[][] v = new double[n][n];
	for (int i = 0; i < n; i++) {
	    v[i][i] = 1;
	}
	// At most 100 sweeps; it stops early once the squared off-diagonal sum is below 1e-22.
	for (int sweep = 0; sweep < 100; sweep++) {
	    double off = 0;
	    for (int i = 0; i < n; i++) {
		for (int j = i + 1; j < n; j++) {
		    off += a[i][j] * a[i][j];
		}
	    }
	    if (off < 1e-22) {
		break;
	    }
	    for (int pi = 0; pi < n; pi++) {
		for (int qi = pi + 1; qi < n; qi++) {
		    // Elements already near zero are skipped, which also keeps theta from dividing by
		    // zero.
		    if (Math.abs(a[pi][qi]) < 1e-300) {
			continue;
		    }
		    double theta = (a[qi][qi] - a[pi][pi]) / (2 * a[pi][qi]);
		    // The smaller root of t^2 + 2 theta t - 1 = 0 keeps each rotation at most 45 degrees.
		    // signum(0) is 0, so theta == 0 needs t = 1, a 45 degree rotation.
		    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
		    if (theta == 0) {
			t = 1;
		    }
		    double c = 1 / Math.sqrt(t * t + 1), s = t * c;
		    // Applies the rotation to the columns and then the rows of a; v collects the
		    // eigenvectors in its columns.
		    for (int k = 0; k < n; k++) {
			double akp = a[k][pi], akq = a[k][qi];
			a[k][pi] = c * akp - s * akq;
			a[k][qi] = s * akp + c * akq;
		    }
		    for (int k = 0; k < n; k++) {
			double apk = a[pi][k], aqk = a[qi][k];
			a[pi][k] = c * apk - s * aqk;
			a[qi][k] = s * apk + c * aqk;
		    }
		    for (int k = 0; k < n; k++) {
			double vkp = v[k][pi], vkq = v[k][qi];
			v[k][pi] = c * vkp - s * vkq;
			v[k][qi] = s * vkp + c * vkq;
		    }
		}
	    }
	}
	// After convergence the diagonal holds the eigenvalues; the matching column of v is the wanted
	// vector.
	int best = 0;
	for (int i = 1; i < n; i++) {
	    if (a[i][i] > a[best][best]) {
		best = i;
	    }
	}
	double[] e = new double[n];
	double len = 0;
	for (int i = 0; i < n; i++) {
	    e[i] = v[i][best];
	    len += e[i] * e[i];
	}
	// Normalized again to remove rounding drift, so the quaternion has unit length.
	len = Math.sqrt(len);
	for (int i = 0; i < n; i++) {
	    e[i] /= len;
	}
	return e;
    }

    /** Angles (degrees) of R = Rz(c) Ry(b) Rx(a). */
    private static int[] eulerDegrees(double[][] r) {
	// Clamped because rounding can push the entry a little past 1, and asin would then give NaN.
	double sb = Math.max(-1, Math.min(1, -r[2][0]));
	double b = Math.asin(sb);
	double a, c;
	// When cos b is near 0, a and c turn about the same axis and cannot be told apart, so a is set
	// to 0 and c carries the whole turn.
	if (Math.abs(Math.cos(b)) > 1e-9) {
	    a = Math.atan2(r[2][1], r[2][2]);
	    c = Math.atan2(r[1][0], r[0][0]);
	} else {
	    a = 0;
	    c = Math.atan2(-r[0][1], r[1][1]);
	}
	return new int[] {(int) Math.round(Math.toDegrees(a)),
			  (int) Math.round(Math.toDegrees(b)),
			  (int) Math.round(Math.toDegrees(c))};
    }

    /** R = Rz(c) Ry(b) Rx(a) of angles in degrees. */
    private static double[][] rotationOf(int[] ang) {
	double a = Math.toRadians(ang[0]), b = Math.toRadians(ang[1]),
	    c = Math.toRadians(ang[2]);
	double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b),
	    sb = Math.sin(b), cc = Math.cos(c), sc = Math.sin(c);
	return new double[][] {
	    {cc * cb, cc * sb * sa - sc * ca, cc * sb * ca + sc * sa},
	    {sc * cb, sc * sb * sa + cc * ca, sc * sb * ca - cc * sa},
	    {-sb, cb * sa, cb * ca}};
    }

    private static double rmsd(double[][] r, double[][] p, double[][] q, int m) {
	double sum = 0;
	for (int k = 0; k < m; k++) {
	    for (int i = 0; i < 3; i++) {
		double d = r[i][0] * q[k][0] + r[i][1] * q[k][1] + r[i][2] * q[k][2]
		    - p[k][i];
		sum += d * d;
	    }
	}
	return Math.sqrt(sum / m);
    }
}
