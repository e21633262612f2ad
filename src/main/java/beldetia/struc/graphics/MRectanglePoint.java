package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A handle of a rectangle: one of its corners, side midpoints or (for rounded
 * rectangles) corner radius points. Moving the handle reshapes the rectangle, see
 * {@link MRectangle#setPointRefLocation}.
 */
public class MRectanglePoint extends MPoint
{
    private static final long serialVersionUID = 5300950512946081624L;

    /**
     * parentRect and index are transient and are written by hand in writeObject and readObject,
     * after a version byte.
     */
    private transient MRectangle parentRect;
    private transient int index;

    /**
     * Creates a handle.
     *
     * @param parent the rectangle
     * @param index  index of the point reference in the rectangle
     * @param x      x coordinate
     * @param y      y coordinate
     * @param z      z coordinate
     */
    public MRectanglePoint(MRectangle parent, int index, double x, double y, double z)
    {
	super(x, y, z);
	this.parentRect = parent;
	this.index = index;
    }

    /**
     * Copy constructor; the copy belongs to the same rectangle.
     */
    public MRectanglePoint(MRectanglePoint p)
    {
	super(p);
	parentRect = p.parentRect;
	index = p.index;
    }

    public Object clone()
    {
	return new MRectanglePoint(this);
    }

    /**
     * Returns the rectangle of this handle.
     */
    public MRectangle getParentRect()
    {
	return parentRect;
    }

    /**
     * Returns the index of the handle among the point references of the rectangle.
     */
    public int getIndex()
    {
	return index;
    }

    /**
     * A handle belongs to its rectangle.
     */
    public boolean isChildOf(MObject parent)
    {
	// This compares identity, so only this exact rectangle instance counts as the parent. A null
	// parent never matches.
	return parent != null && parent == parentRect;
    }

    /**
     * Moves the handle and reshapes the rectangle accordingly.
     */
    public void transform(CTransform3D t, int flags, CTransform3D aux)
    {
	// The point is moved first because setPointRefLocation is given the new location read back
	// through getLocation.
	super.transform(t, flags, aux);
	if (parentRect != null) {
	    parentRect.setPointRefLocation(index, getLocation());
	}
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
	// The version byte is 0. readObject rejects any higher value, so a newer layout must raise
	// this number.
	out.writeByte(0);
	out.writeObject(parentRect);
	out.writeInt(index);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
	// Version 0 is the only layout read. Fields follow in the order writeObject wrote them.
	byte version = in.readByte();
	if (version > 0) {
	    throw new IOException("Cannot deserialize rectangle point with future version ("
				  + version + ")");
	}
	parentRect = (MRectangle) in.readObject();
	index = in.readInt();
    }
}
