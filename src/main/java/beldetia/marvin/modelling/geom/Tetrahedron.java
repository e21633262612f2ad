package beldetia.marvin.modelling.geom;

/**
 * Picks up to four points that span a point set in space: A1 and A2 are the two points farthest
 * apart, A3 the point farthest from the line A1-A2 and A4 the point farthest from the plane of
 * A1, A2, A3. A3 is -1 when every point lies within MIN_SPREAD of the line, A4 is -1 when A3 is
 * missing or every point lies within MIN_SPREAD of the plane; with a single point A2 is -1 too.
 */
public class Tetrahedron {

    /** Smallest distance from the line (plane) that still makes a third (fourth) corner. */
    public static final double MIN_SPREAD = 0.1;

    private int a1 = -1;
    private int a2 = -1;
    private int a3 = -1;
    private int a4 = -1;

    public Tetrahedron(double[][] crd) {
        int n = crd.length;
        if (n == 0) {
            return;
        }
        a1 = 0;
        if (n == 1) {
            return;
        }
        // Starting below zero lets even two identical points become A1 and A2. On ties, the first
        // pair found is kept.
        double best = -1;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                double d = dist2(crd[i], crd[j]);
                if (d > best) {
                    best = d;
                    a1 = i;
                    a2 = j;
                }
            }
        }
        double[] u = sub(crd[a2], crd[a1]);
        double ul = Math.sqrt(dot(u, u));
        // A1-A2 is the farthest pair, so a zero length means all points coincide. Returning here
        // also avoids dividing by zero below.
        if (ul == 0) {
            return;
        }
        best = MIN_SPREAD;
        for (int i = 0; i < n; i++) {
            double[] c = cross(u, sub(crd[i], crd[a1]));
            // Distance to the line is |u x v| / |u|. For example, u = (2,0,0) and v = (1,3,0) give
            // |(0,0,6)| / 2 = 3.
            double d = Math.sqrt(dot(c, c)) / ul;
            if (d > best) {
                best = d;
                a3 = i;
            }
        }
        if (a3 == -1) {
            return;
        }
        double[] nrm = cross(u, sub(crd[a3], crd[a1]));
        // nl is |u| times the distance of A3 from the line, so it is above zero here.
        double nl = Math.sqrt(dot(nrm, nrm));
        best = MIN_SPREAD;
        for (int i = 0; i < n; i++) {
            double d = Math.abs(dot(nrm, sub(crd[i], crd[a1]))) / nl;
            if (d > best) {
                best = d;
                a4 = i;
            }
        }
    }

    public int getA1() {
        return a1;
    }

    public int getA2() {
        return a2;
    }

    public int getA3() {
        return a3;
    }

    public int getA4() {
        return a4;
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double dist2(double[] a, double[] b) {
        double[] d = sub(a, b);
        return dot(d, d);
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
