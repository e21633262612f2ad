package beldetia.struc;

import beldetia.marvin.util.GraphicsUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A generic point feature.
 */
public class MPoint extends MObject
{
    /**
     * The serial version id.
     */
    private static final long serialVersionUID = -3067277054033050963L;

    /**
     * The location of the point.
     */
    private transient DPoint3 location;

    // ------------ Constructors. ------------

    /**
     * The standard constructor.
     *
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @param z The z coordinate.
      */
    public MPoint(double x,double y,double z)
    {
        // Points start with no overriding colors, so painting falls back to the graphics' current
        // color.
        super(null, null, null);
        location = new DPoint3(x, y, z);
    }

    /**
     * The constructor that initializes the third coordinate to zero.
     *
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @see #MPoint(double, double, double)
     */
    public MPoint(double x,double y)
    {
        this(x, y, 0);
    }

    /**
     * The constructor that takes the coordinates of the given point.
     *
     * @param p The location of the point.
     * @see #MPoint(double, double, double)
     */
    public MPoint(DPoint3 p)
    {
        this(p.x, p.y, p.z);
    }

    /**
     * The copy constructor.
     *
     * @param src The object to copy from.
     */
    public MPoint(MPoint src)
    {
        super(src);
        // The location is copied so that the clone and the source can be moved independently.
        location = new DPoint3(src.location);
    }

    /**
     * Compares this MPoint with an other.
     *
     * @param mp The other MPoint.
     */
    public boolean equals(final MPoint mp)
    {
        // Equality depends only on location; colors and selection are ignored. hashCode is
        // likewise derived from the location.
        return location.equals(mp.location);
    }

    /**
     * Overrides object's equals.
     *
     * @param obj The other object.
     * @return true if the other object is an MPoint and is equal with this.
     */
    public boolean equals(final Object obj)
    {
        return obj instanceof MPoint && equals((MPoint)obj);
    }

    /**
     * Overrides object's hashCode, consistent with equals.
     *
     * @return The hash code of the location.
     */
    @Override
    public int hashCode()
    {
        return location.hashCode();
    }

    // ------------ Implementation of the abstract methods. ------------

    /**
     * Test if this object is a child of the given parent
     * object (implying that this object is owned by
     * the parent object and should be removed together
     * with it).
     */
    public boolean isChildOf(MObject parent)
    {
        // Parents are detected by identity: this point must be the very object returned as one of
        // the parent's references, not just an equal one.
        final int cnt = parent.getPointRefCount();
        for (int i = 0; i<cnt; i++)
            if (parent.getPointRef(i, null) == this)
                return true;
        return false;
    }

    /**
     * Points are internally selectable.
     */
    public boolean isInternalSelectable()
    {
        return true;
    }

    public Object clone()
    {
        return new MPoint(this);
    }

    // ------------ points related methods ------------

    /**
     * Gets the location of the point.
     *
     * @param dst A destination point to fill.
     *            The coordinates of <tt>dst</tt> at the beginning will be overwritten.
     * @param aux The optional transformation matrix.
     *            Since the transformation is applied on the destination point
     *            (the coordinates of <tt>dst</tt> at the beginning will be overwritten) this method
     *            can be used as a fast getter.
     */
    public void getLocation(final DPoint3 dst, final CTransform3D aux)
    {
        dst.x = location.x;
        dst.y = location.y;
        dst.z = location.z;
        // dst is fully overwritten first, so passing a reused or uninitialized point is fine.
        if (aux != null)
            aux.transform(dst);
    }

    /**
     * Gets the location of the point transformed with a
     * ({@link #getLocation(beldetia.struc.DPoint3,beldetia.struc.CTransform3D) }) transformation matrix.
     *
     * @param t The optional transformation matrix.
     * @return A new DPoint3 object which represents the location of the point.
     */
    public final DPoint3 getLocation(final CTransform3D t)
    {
        DPoint3 ret = new DPoint3(0., 0., 0.);
        getLocation(ret, t);
        return ret;
    }

    /**
     * Gets the location of the point
     * ({@link #getLocation(beldetia.struc.CTransform3D) }).
     *
     * @return A new DPoint3 object which represents the location of the point.
     */
    public final DPoint3 getLocation()
    {
        DPoint3 ret = new DPoint3(0., 0., 0.);
        getLocation(ret, null);
        return ret;
    }

    /**
     * Sets the location of the point.
     *
     * @param src The source point (aka new location) to set.
     * @param aux The optional transformation matrix.
     *            A copy of this matrix will be inverted then applied on the new location
     *            so the original transformation of <tt>src</tt> will be cancelled.
     *            <tt>aux</tt> itself is not modified.
     */
    public void setLocation(final DPoint3 src, final CTransform3D aux)
    {
        // src is stored in model coordinates: the inverse of aux undoes a screen transform, e.g. a
        // point read back through getLocation(aux) and then set with the same aux lands at the
        // same model location. aux is copied so the caller's matrix is not inverted.
        location.set(src);
        if (aux != null)
        {
            final CTransform3D aux2 = new CTransform3D(aux);
            aux2.invert();
            aux2.transform(location);
        }
    }

    /**
     * Point object do have a point.
     *
     * @return Always 1.
     */
    public int getPointCount()
    {
        return 1;
    }

    /**
     * Get a copy of the point.
     *
     * @param idx The index of the point, only 0 is valid.
     * @return A copy of this point.
     * @see #getPointRef
     */
    public MPoint getPoint(int idx)
    {
        // getPointRef rejects any index other than 0, so invalid indexes throw before a copy is
        // made.
        return new MPoint(getPointRef(idx, null));
    }

    /**
     * The point object stores a single point reference: itself.
     *
     * @return always 1
     */
    @Override
    public int getPointRefCount()
    {
        return 1;
    }

    /**
     * Method to get a point reference. See above.
     *
     * @return <tt>this</tt>.
     */
    @Override
    public MPoint getPointRef(int i, CTransform3D aux)
    {
        // The only reference is the point itself, so moving the returned object moves this point.
        if (i != 0)
            throw new ArrayIndexOutOfBoundsException("MPoint stores only one point");
        return this;
    }

    /**
     * Applies the transformation on the location of the point.
     *
     * @param t     The transformation matrix to apply.
     * @param flags The flags. Ignored.
     * @param aux The optional transformation matrix. Ignored.
     * @see MObject#transform(beldetia.struc.CTransform3D,int,beldetia.struc.CTransform3D) 
     */
    public void transform(CTransform3D t, int flags, final CTransform3D aux)
    {
        // This changes the stored location in place; flags and aux have no effect for points.
        t.transform(location);
    }

    /**
     * The center of a point object is itself.
     *
     * @param dst The destination point. Will be filled with
     *            {@link #getLocation(beldetia.struc.DPoint3,beldetia.struc.CTransform3D)}.
     * @param t   The optional transformation matrix.
     * @see #getLocation(beldetia.struc.CTransform3D)
     */
    public final void calcCenter(DPoint3 dst, CTransform3D t)
    {
        getLocation(dst, t);
    }

    /**
     * Calculates the distance of the point to
     * an arbitrary point of the plane.
     *
     * @param x The <tt>x</tt> coordinate of the destination point.
     * @param y The <tt>y</tt> coordinate of the destination point.
     * @param aux The optional transformation matrix.
     * @return The Euclidean distance of the two points.
     * @see #getLocation(beldetia.struc.CTransform3D)
     */
    public final double distanceFrom(double x, double y, CTransform3D aux)
    {
        // Only x and y are compared, so z is ignored and the distance is measured in the
        // projection plane.
        DPoint3 l = getLocation(aux);
        x -= l.x;
        y -= l.y;
        return Math.sqrt(x * x + y * y);
    }

    // ------------ painting methods ------------

    /**
     * Paints the point. Circle at the desired location will be drawn.
     *
     * @param g    The target graphics.
     * @param aux  The transformation matrix.
     * @param flags The flags.
     * @param clr   The principal color.
     * @param lclr  The color to use when the object is selected.
     * @param scolor Ignored.
     */
    @Override
    public void paint(Graphics2D g, final CTransform3D aux, final int flags,
                      final Color clr, final Color lclr, final Color scolor)
    {
        // Antialiasing is switched off again afterwards rather than restored, so a caller that had
        // it on will find it off.
        if ((flags & PAINT_ANTIALIAS) != 0)
            GraphicsUtil.setAntialias(g, true);
        // aux is required here: paintCircle reads its scale, so a null transform throws
        // NullPointerException.
        paintCircle(g, getLocation(aux), aux, flags, clr, lclr);
        if ((flags & PAINT_ANTIALIAS) != 0)
            GraphicsUtil.setAntialias(g, false);
    }


    private void paintCircle(final Graphics2D g, final DPoint3 pt,
                             final CTransform3D aux, final int flags,
                             final Color clr, final Color scolor)
    {
        // The scale may be negative under a flip, so the corners are sorted and the extent taken
        // as an absolute value below. For example, scale 20 gives rd 4 and an 8-pixel circle.
        final double rd = 0.2 * aux.getScale(); // radius of 0.2 units, scaled
        int x1 = (int)Math.round(pt.x - rd);
        int y1 = (int)Math.round(pt.y - rd);
        int x2 = (int)Math.round(pt.x + rd);
        int y2 = (int)Math.round(pt.y + rd);
        int lx = x1 < x2 ? x1 : x2;
        int ly = y1 < y2 ? y1 : y2;
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        Color oldColor = g.getColor();
        // The white fill hides whatever lies underneath before the outline is drawn.
        g.setColor(Color.white);
        g.fillOval(lx, ly, dx, dy);
        // Selection takes the lclr argument passed from paint. Otherwise the explicit color is
        // used, or the color already on the graphics.
        g.setColor(isSelected() ? scolor : (clr != null ? clr : oldColor));
        g.drawOval(lx, ly, dx, dy);
        // The graphics color is restored so that later painting is not affected.
        g.setColor(oldColor);
    }


    // ------------ Serialization methods. ------------

    /**
     * Used by serializer.
     *
     * @param out The object output.
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        // -- version 0.
        out.writeByte(0x00);
        // Only the coordinates are stored after the version byte; the inherited colors are written
        // by MObject's own writeObject.
        out.writeDouble(location.x);
        out.writeDouble(location.y);
        out.writeDouble(location.z);
    }


    /**
     * Used by deserializer.
     *
     * @param in The object input.
     */
    private void readObject(final ObjectInputStream in)
        throws ClassNotFoundException, IOException
    {
        // current version
        final byte version = in.readByte();
        // As in MObject, only version 0 is read. A negative byte is not rejected.
        if (version > 0)
            throw new IOException("Cannot deserialize point object with future version (" +
                                  version + ")");
        final double x = in.readDouble();
        final double y = in.readDouble();
        final double z = in.readDouble();
        // A fresh DPoint3 is needed because the transient location is null after default
        // deserialization.
        location = new DPoint3(x, y, z);
    }
}
