package beldetia.struc;

/**
 * A point or vector in three dimensions with public double coordinates.
 */
public class DPoint3 implements java.io.Serializable, Cloneable {

    /**
     * Changing this value makes previously serialized points unreadable.
     */
    private static final long serialVersionUID = 1L;

    public double x;
    public double y;
    public double z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    public void set(DPoint3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Euclidean distance to another point. */
    public double distance(DPoint3 p) {
        // Shares distanceSquare, so both always agree on the same differences.
        return Math.sqrt(distanceSquare(p));
    }

    /** Square of the euclidean distance. */
    public double distanceSquare(DPoint3 p) {
        double dx = x - p.x, dy = y - p.y, dz = z - p.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Distance of the projections onto the xy plane. */
    public double distance2D(DPoint3 p) {
        double dx = x - p.x, dy = y - p.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Angle of the vector pointing from (ox, oy) to this point in the xy plane,
     * measured from the x axis, in radians (-pi..pi).
     */
    public double angle2D(double ox, double oy) {
        // atan2 takes y first. For example, the origin seen from (1, 0) gives pi.
        return Math.atan2(y - oy, x - ox);
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public void add(DPoint3 p) {
        x += p.x;
        y += p.y;
        z += p.z;
    }

    public void subtract(DPoint3 p) {
        x -= p.x;
        y -= p.y;
        z -= p.z;
    }

    public void scale(double s) {
        x *= s;
        y *= s;
        z *= s;
    }

    public Object clone() {
        // Builds a new point through the copy constructor instead of super.clone, so the copy
        // never shares state with this point.
        return new DPoint3(this);
    }

    public boolean equals(Object o) {
        if (!(o instanceof DPoint3)) {
            return false;
        }
        DPoint3 p = (DPoint3) o;
        // Coordinates are compared with ==, so a point holding NaN is not equal even to itself.
        return x == p.x && y == p.y && z == p.z;
    }

    public int hashCode() {
        // The multiplications and the sum may overflow and just wrap. The 64-bit result is folded
        // to 32 bits by XOR of its two halves.
        long h = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y) * 17 + Double.doubleToLongBits(z);
        return (int) (h ^ (h >>> 32));
    }

    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
