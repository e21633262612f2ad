package beldetia.struc;

/**
 * Affine transformation of the three dimensional space, stored as a 4x4 matrix
 * acting on column vectors (the last row is 0 0 0 1 for affine transforms).
 */
public class CTransform3D implements java.io.Serializable, Cloneable {

    /**
     * Fixed so that serialized transforms stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public double m00, m01, m02, m03;
    public double m10, m11, m12, m13;
    public double m20, m21, m22, m23;
    public double m30, m31, m32, m33;

    /** Creates an identity transform. */
    public CTransform3D() {
        setIdentity();
    }

    /** Creates a copy of the given transform. */
    public CTransform3D(CTransform3D t) {
        set(t);
    }

    public void set(CTransform3D t) {
        m00 = t.m00; m01 = t.m01; m02 = t.m02; m03 = t.m03;
        m10 = t.m10; m11 = t.m11; m12 = t.m12; m13 = t.m13;
        m20 = t.m20; m21 = t.m21; m22 = t.m22; m23 = t.m23;
        m30 = t.m30; m31 = t.m31; m32 = t.m32; m33 = t.m33;
    }

    public void setIdentity() {
        m00 = 1; m01 = 0; m02 = 0; m03 = 0;
        m10 = 0; m11 = 1; m12 = 0; m13 = 0;
        m20 = 0; m21 = 0; m22 = 1; m23 = 0;
        m30 = 0; m31 = 0; m32 = 0; m33 = 1;
    }

    /**
     * Sets the linear part to a rotation by angle phi (radians) around the axis
     * (x, y, z) and the translation to zero.
     */
    public void setRotation(double x, double y, double z, double phi) {
        // A zero-length axis leaves the identity, since there is no direction to rotate around.
        double len = Math.sqrt(x * x + y * y + z * z);
        setIdentity();
        if (len == 0) {
            return;
        }
        x /= len;
        y /= len;
        z /= len;
        // Rodrigues rotation with t = 1 - cos phi. For example, phi = pi/2 around (0, 0, 1) gives
        // m01 = -1 and m10 = 1, so (1, 0, 0) maps to (0, 1, 0).
        double c = Math.cos(phi), s = Math.sin(phi), t = 1 - c;
        m00 = t * x * x + c;     m01 = t * x * y - s * z; m02 = t * x * z + s * y;
        m10 = t * x * y + s * z; m11 = t * y * y + c;     m12 = t * y * z - s * x;
        m20 = t * x * z - s * y; m21 = t * y * z + s * x; m22 = t * z * z + c;
    }

    /**
     * Sets the translation so that the linear part acts around the given center:
     * the center stays in place.
     */
    public void setRotationCenter(DPoint3 c) {
        // The translation is c - L*c, so that L*c + translation = c. It uses the current linear
        // part, so call it after setRotation, which zeroes the translation.
        m03 = c.x - (m00 * c.x + m01 * c.y + m02 * c.z);
        m13 = c.y - (m10 * c.x + m11 * c.y + m12 * c.z);
        m23 = c.z - (m20 * c.x + m21 * c.y + m22 * c.z);
    }

    /** Sets the transform to a translation by the given vector. */
    public void setTranslation(DPoint3 v) {
        setTranslation(v.x, v.y, v.z);
    }

    /** Sets the transform to a translation by (x, y, z). */
    public void setTranslation(double x, double y, double z) {
        setIdentity();
        m03 = x;
        m13 = y;
        m23 = z;
    }

    /** Sets the transform to a uniform scaling by s. */
    public void setScale(double s) {
        setIdentity();
        m00 = s;
        m11 = s;
        m22 = s;
    }

    /** Average scaling factor of the linear part (cube root of its determinant). */
    public double getScale() {
        // The absolute value keeps mirroring transforms positive. For example, setScale(2) has
        // determinant 8 and gives 2.
        return Math.cbrt(Math.abs(determinant()));
    }

    /** Determinant of the 3x3 linear part. */
    public double determinant() {
        return m00 * (m11 * m22 - m12 * m21)
             - m01 * (m10 * m22 - m12 * m20)
             + m02 * (m10 * m21 - m11 * m20);
    }

    /** Determinant of the 2x2 linear part acting on the xy plane. */
    public double determinant2D() {
        return m00 * m11 - m01 * m10;
    }

    /** this = this * t (t is applied first). */
    public void mul(CTransform3D t) {
        // Both operands are copied before any field is written, so mul(this) squares the transform
        // correctly.
        double[][] a = toArray(this), b = toArray(t);
        double[][] r = new double[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                double s = 0;
                for (int k = 0; k < 4; k++) {
                    s += a[i][k] * b[k][j];
                }
                r[i][j] = s;
            }
        }
        fromArray(r);
    }

    /** Replaces this transform with its inverse (Gauss-Jordan elimination). */
    public void invert() {
        double[][] a = toArray(this);
        double[][] inv = new double[4][4];
        for (int i = 0; i < 4; i++) {
            inv[i][i] = 1;
        }
        for (int col = 0; col < 4; col++) {
            int piv = col;
            // Partial pivoting: the row with the largest magnitude in this column is used, to
            // limit rounding error.
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[piv][col])) {
                    piv = r;
                }
            }
            // Only an exact zero is rejected. A nearly singular matrix is inverted into very large
            // entries.
            if (a[piv][col] == 0) {
                throw new ArithmeticException("singular transformation matrix");
            }
            // Rows are swapped in both matrices so that inv keeps pace with a.
            double[] tmp = a[col]; a[col] = a[piv]; a[piv] = tmp;
            tmp = inv[col]; inv[col] = inv[piv]; inv[piv] = tmp;
            double d = a[col][col];
            for (int j = 0; j < 4; j++) {
                a[col][j] /= d;
                inv[col][j] /= d;
            }
            // Rows above and below the pivot are cleared, so a ends as the identity and inv holds
            // the inverse.
            for (int r = 0; r < 4; r++) {
                if (r != col && a[r][col] != 0) {
                    double f = a[r][col];
                    for (int j = 0; j < 4; j++) {
                        a[r][j] -= f * a[col][j];
                        inv[r][j] -= f * inv[col][j];
                    }
                }
            }
        }
        fromArray(inv);
    }

    /** Transforms the point in place. */
    public void transform(DPoint3 p) {
        double x = m00 * p.x + m01 * p.y + m02 * p.z + m03;
        double y = m10 * p.x + m11 * p.y + m12 * p.z + m13;
        double z = m20 * p.x + m21 * p.y + m22 * p.z + m23;
        double w = m30 * p.x + m31 * p.y + m32 * p.z + m33;
        // For affine transforms w is 1. A w of 0 leaves the result undivided.
        if (w != 1 && w != 0) {
            x /= w;
            y /= w;
            z /= w;
        }
        p.x = x;
        p.y = y;
        p.z = z;
    }

    /**
     * Returns a new, independent CTransform3D built by the copy constructor.
     */
    public Object clone() {
        return new CTransform3D(this);
    }

    private static double[][] toArray(CTransform3D t) {
        return new double[][] {
            {t.m00, t.m01, t.m02, t.m03},
            {t.m10, t.m11, t.m12, t.m13},
            {t.m20, t.m21, t.m22, t.m23},
            {t.m30, t.m31, t.m32, t.m33}};
    }

    private void fromArray(double[][] a) {
        m00 = a[0][0]; m01 = a[0][1]; m02 = a[0][2]; m03 = a[0][3];
        m10 = a[1][0]; m11 = a[1][1]; m12 = a[1][2]; m13 = a[1][3];
        m20 = a[2][0]; m21 = a[2][1]; m22 = a[2][2]; m23 = a[2][3];
        m30 = a[3][0]; m31 = a[3][1]; m32 = a[3][2]; m33 = a[3][3];
    }

    /**
     * Prints only the first three rows; the last row is 0 0 0 1 for affine transforms.
     */
    public String toString() {
        return "[" + m00 + " " + m01 + " " + m02 + " " + m03 + "; "
             + m10 + " " + m11 + " " + m12 + " " + m13 + "; "
             + m20 + " " + m21 + " " + m22 + " " + m23 + "]";
    }
}
