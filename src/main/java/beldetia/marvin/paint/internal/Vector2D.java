package beldetia.marvin.paint.internal;

import java.awt.geom.Point2D;

/**
 * A vector of the plane. The instance methods return new vectors; the static
 * <code>subtract</code> writes into its first argument.
 */
public class Vector2D {

    public double x;
    public double y;

    public Vector2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** Returns this + v. */
    public Vector2D add(Vector2D v) {
        return new Vector2D(x + v.x, y + v.y);
    }

    /** Returns this - v. */
    public Vector2D subtract(Vector2D v) {
        return new Vector2D(x - v.x, y - v.y);
    }

    /** Sets dst to a - b. */
    public static void subtract(Vector2D dst, Vector2D a, Vector2D b) {
        // dst may be a or b, because each component is read before it is written.
        dst.x = a.x - b.x;
        dst.y = a.y - b.y;
    }

    /** Returns this times s. */
    public Vector2D scalar(double s) {
        return new Vector2D(x * s, y * s);
    }

    /**
     * Perp dot product: the z component of the cross product of a and b,
     * positive when b is counterclockwise from a.
     */
    public static double perp(Vector2D a, Vector2D b) {
        // For example, a = (1, 0) and b = (0, 1) give 1, swapping them gives -1, and parallel
        // vectors give 0.
        return a.x * b.y - a.y * b.x;
    }

    public Point2D.Double toPoint2D() {
        return new Point2D.Double(x, y);
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
