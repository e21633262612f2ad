package beldetia.marvin.alignment;

/**
 * Rigid superposition by the quaternion method. The E side of each constraint is the fixed target
 * and the D side moves with the coordinates, so D points are expected to share arrays with coords.
 */
class QuaternionAlign<T extends ExternalLikeConstraint> {

	private int max_sweeps=300;

	private double q[] = new double[4];
	private double constrCenter[] = new double[3];
	private double molCenter[] = new double[3];
	private double u[][]=new double[3][3];
	private double cQ[][]= new double[4][4];
	private double vQ[][]= new double[4][4];
	private double dQ[]= new double[4];
	private AssignedConstraintList<T> constr;

	public QuaternionAlign() {
	}

	/**
	 * 1. Centers the constraint points (E side) at the origin and moves the
	 * coordinates so that the weighted center of the D side points is at the
	 * origin.
	 * 
	 * 2. Computes the rotation matrix u that minimizes the weighted deviation.
	 * 
	 * 3. Rotates the coordinates by u.
	 * 
	 * 4. Translates the coordinates to the original center of the constraints.
	 * 
	 * 5. Translates the constraint points back to their original position.
	 * 
	 * @param constr
	 * @param coords
	 * @throws AlignmentException
	 */
	public void align(AssignedConstraintList<T> constr, double[][] coords) throws AlignmentException {
		this.constr = constr;
		if (constr.size() == 0)
			throw new AlignmentException("No constraints are added.");

		// Step 1
		calcCenter(constrCenter, false);
		// The E points are shifted in place here and restored in step 5, so an exception thrown in
		// between leaves them moved.
		translate(constrCenter, false, -1);
		calcCenter(molCenter, true);
		// Only coords is shifted. D points move with it only when they are the same arrays as the
		// coordinate rows.
		translateCrd(coords, molCenter, -1);

		// Step 2
		qtrfit();

		// Step 3
		rotmol(coords, u);

		// Step 4
		translateCrd(coords, constrCenter, 1);

		// Step 5
		translate(constrCenter, false, +1);
	}

	/**
	 * Adds sign times vector to every row. A sign of -1 subtracts a center and +1 puts it back.
	 */
	private void translateCrd(double[][] coords, double[] vector, int sign) {
		for (int i = 0; i < coords.length; i++) {
			coords[i][0] += sign * vector[0];
			coords[i][1] += sign * vector[1];
			coords[i][2] += sign * vector[2];
		}
	}

	/**
	 * Calculates the weighted center of the constraint points (E side, or D
	 * side if atTheOtherSide is set).
	 * 
	 * @param x0
	 */
	private void calcCenter(double x0[], boolean atTheOtherSide) {
		x0[0] = 0;
		x0[1] = 0;
		x0[2] = 0;
		double sum = 0;
		double[] c;

		for (int i = 0; i < constr.size(); i++) {
			c = constr.get(i).getE();
			if (atTheOtherSide)
				c = constr.get(i).getD();
			x0[0] += c[0] * constr.get(i).getWeight();
			x0[1] += c[1] * constr.get(i).getWeight();
			x0[2] += c[2] * constr.get(i).getWeight();
			sum += constr.get(i).getWeight();
		}

		x0[0] /= sum;
		x0[1] /= sum;
		x0[2] /= sum;
	}

	/**
	 * Shifts the constraint point arrays in place, so any other object holding those arrays sees
	 * the change.
	 */
	private void translate(double vector[], boolean atTheOtherSide, int sign) {
		double[] c;
		for (int i = 0; i < constr.size(); i++) {
			c = constr.get(i).getE();
			if (atTheOtherSide)
				c = constr.get(i).getD();
			c[0] += sign * vector[0];
			c[1] += sign * vector[1];
			c[2] += sign * vector[2];
		}
	}

	/**
	 * row wise oriented
	 * 
	 * @param m
	 * @param u
	 */
	private void rotmol(double[][] m, double[][] u) {
		for (int i = 0; i < m.length; i++) {
			double x = u[0][0] * m[i][0] + u[1][0] * m[i][1] + u[2][0] * m[i][2];
			double y = u[0][1] * m[i][0] + u[1][1] * m[i][1] + u[2][1] * m[i][2];
			double z = u[0][2] * m[i][0] + u[1][2] * m[i][1] + u[2][2] * m[i][2];
			m[i][0] = x;
			m[i][1] = y;
			m[i][2] = z;
		}
	}

	/**
	 * Jacobi eigenvalue decomposition of the symmetric 4x4 matrix a (upper
	 * triangle used). Eigenvectors are stored column wise in eigen_vec. On
	 * convergence the eigenvalues are sorted in ascending order.
	 * 
	 * @param a
	 *            [][]
	 * @param eigen_val
	 *            []
	 * @param eigen_vec
	 *            [][]
	 */
	private static void jacobi(double[][] a, double[] eigen_val, double[][] eigen_vec, int maxSweeps) {
		double diag, offDiag, apq, g, h, p, t, s, theta;
		double c;
		int i, j, k, l;

		for (k = 0; k < 4; k++) {
			for (l = 0; l < 4; l++) {
				eigen_vec[k][l] = 0.0;
			}
			eigen_vec[k][k] = 1.0; // unit matrix for accumulation
			// of transformations
			eigen_val[k] = a[k][k]; // diagonal of a
		}
		// Stops after maxSweeps without sorting when the iteration does not converge. Column 3 is
		// then not guaranteed to hold the largest eigenvalue.
		for (l = 1; l <= maxSweeps; l++) {
			diag = 0.0;
			offDiag = 0.0;
			for (i = 0; i < 4; i++) { // sums of diagonal and off-diagonal elements
				diag += Math.abs(eigen_val[i]);
				for (j = 0; j <= i - 1; j++) {
					offDiag += Math.abs(a[j][i]);
				}
			}
			// If the diagonal sum is 0 (all points at the origin), 0/0 gives NaN, the test fails
			// and every sweep runs.
			if ((offDiag / diag) <= 1e-12) {
				// sort
				for (i = 0; i < 3; i++) {
					k = i;
					p = eigen_val[k];
					for (j = i + 1; j <= 3; j++)
						if (eigen_val[j] < p) {
							k = j;
							p = eigen_val[k];
						}
					if (k > i) {
						eigen_val[k] = eigen_val[i];
						eigen_val[i] = p;
						for (j = 0; j < 4; j++) {
							p = eigen_vec[j][k];
							eigen_vec[j][k] = eigen_vec[j][i];
							eigen_vec[j][i] = p;
						}
					}
				}
				return;
			}

			for (i = 1; i < 4; i++) {
				for (j = 0; j < i; j++) {
					apq = a[j][i];
					if (Math.abs(apq) > 0.0) { // a[j][i] zero => skipped
						h = eigen_val[i] - eigen_val[j]; // from eigenvalues
						// When apq is negligible next to h, t is taken as apq/h, which avoids
						// overflow in theta*theta.
						if (Math.abs(h) + Math.abs(apq) <= Math.abs(h)) {
							t = apq / h;
						} else {
							theta = 0.5 * h / apq;
							t = 1.0 / (Math.abs(theta) + Math.sqrt(1.0 + theta * theta));
							if (theta < 0.0)
								t = -t;
						}
						c = 1.0 / Math.sqrt(t * t + 1.0);
						s = t * c;
						// Only the upper triangle (row index below column index) is rotated. The
						// lower triangle of a is never read.
						a[j][i] = 0.0;
						for (k = 0; k < j; k++) {
							g = c * a[k][j] - s * a[k][i];
							a[k][i] = s * a[k][j] + c * a[k][i];
							a[k][j] = g;
						}
						for (k = j + 1; k < i; k++) {
							g = c * a[j][k] - s * a[k][i];
							a[k][i] = s * a[j][k] + c * a[k][i];
							a[j][k] = g;
						}
						for (k = i + 1; k < 4; k++) {
							g = c * a[j][k] - s * a[i][k];
							a[i][k] = s * a[j][k] + c * a[i][k];
							a[j][k] = g;
						}
						for (k = 0; k < 4; k++) {
							g = c * eigen_vec[k][j] - s * eigen_vec[k][i];
							eigen_vec[k][i] = s * eigen_vec[k][j] + c * eigen_vec[k][i];
							eigen_vec[k][j] = g;
						}

						g = eigen_val[j];
						eigen_val[j] = c * c * g + s * s * eigen_val[i] - 2.0 * c * s * apq;
						eigen_val[i] = s * s * g + c * c * eigen_val[i] + 2.0 * c * s * apq;
					}
				}
			}
		}
	}

	private static void q2mat(double q[], double u[][]) {
		// Transform quaternion to matrix

		u[0][0] = q[0] * q[0] + q[1] * q[1] - q[2] * q[2] - q[3] * q[3];
		u[0][1] = 2.0 * (q[1] * q[2] - q[0] * q[3]);
		u[0][2] = 2.0 * (q[1] * q[3] + q[0] * q[2]);
		u[1][0] = 2.0 * (q[2] * q[1] + q[0] * q[3]);
		u[1][1] = q[0] * q[0] - q[1] * q[1] + q[2] * q[2] - q[3] * q[3];
		u[1][2] = 2.0 * (q[2] * q[3] - q[0] * q[1]);
		u[2][0] = 2.0 * (q[3] * q[1] - q[0] * q[2]);
		u[2][1] = 2.0 * (q[3] * q[2] + q[0] * q[1]);
		u[2][2] = q[0] * q[0] - q[1] * q[1] - q[2] * q[2] + q[3] * q[3];
	}

	/**
	 * Builds the weighted correlation between D and E from already centered points and fills the
	 * upper triangle of the symmetric 4x4 key matrix.
	 */
	private void qtrfit() {
		double x, y, z, xd, yd, zd;
		double weight;
		double[] eq, ed;

		double xx = 0.0;
		double xy = 0.0;
		double xz = 0.0;
		double yx = 0.0;
		double yy = 0.0;
		double yz = 0.0;
		double zx = 0.0;
		double zy = 0.0;
		double zz = 0.0;

		for (int l = 0; l < constr.size(); l++) {
			eq = constr.get(l).getE();
			ed = constr.get(l).getD();
			weight = constr.get(l).getWeight();

			x = eq[0];
			y = eq[1];
			z = eq[2];
			xd = ed[0];
			yd = ed[1];
			zd = ed[2];

			xx = xx + (xd * x) * weight;
			xy = xy + (xd * y) * weight;
			xz = xz + (xd * z) * weight;
			yx = yx + (yd * x) * weight;
			yy = yy + (yd * y) * weight;
			yz = yz + (yd * z) * weight;
			zx = zx + (zd * x) * weight;
			zy = zy + (zd * y) * weight;
			zz = zz + (zd * z) * weight;
		}
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				cQ[i][j] = 0.0;

		cQ[0][0] = xx + yy + zz;
		cQ[0][1] = zy - yz;
		cQ[1][1] = xx - yy - zz;
		cQ[0][2] = xz - zx;
		cQ[1][2] = xy + yx;
		cQ[2][2] = yy - zz - xx;
		cQ[0][3] = yx - xy;
		cQ[1][3] = zx + xz;
		cQ[2][3] = yz + zy;
		cQ[3][3] = zz - xx - yy;

		// After the ascending sort, column 3 is the eigenvector of the largest eigenvalue, which
		// is the optimal quaternion.
		jacobi(cQ, dQ, vQ, max_sweeps);
		// q contains now the rotation
		q[0] = vQ[0][3];
		q[1] = vQ[1][3];
		q[2] = vQ[2][3];
		q[3] = vQ[3][3];
		// The eigenvector has unit length, so u is a proper rotation. For q = (1,0,0,0), u is the
		// identity.
		q2mat(q, u);
	}
}
