package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The middle of a segment of a polyline, given out as a point reference
 * ({@link MPolyline#getPointRef}). Moving it bends the line into an arc through the
 * new location (see {@link MPolyline#transformArc(DPoint3, DPoint3, DPoint3, double)}).
 * A copy kept as an end point of another object is a {@link StickyPoint}: it still
 * knows its line, so copies of such groups can be re-linked with
 * {@link MPolyline#fixMidPointClones}.
 */
public class MMidPoint extends MPoint
{
    private static final long serialVersionUID = -7006437006112306524L;

    /**
     * A point that stays attached to a line.
     */
    public interface Sticky
    {
	/** Returns the line the point is attached to. */
	MPolyline getParentLine();

	/** Attaches the point to another line (e.g. to the copy of its line). */
	void setParentLine(MPolyline line);
    }

    /**
     * Both fields are transient and written by writeObject instead.
     */
    private transient MPolyline parentLine;
    private transient int index;

    /**
     * Creates the midpoint of a segment.
     *
     * @param line  the polyline
     * @param index index of the first point of the segment
     * @param x     x coordinate
     * @param y     y coordinate
     * @param z     z coordinate
     */
    public MMidPoint(MPolyline line, int index, double x, double y, double z)
    {
	super(x, y, z);
	this.parentLine = line;
	this.index = index;
    }

    /**
     * Copy constructor; the copy is attached to the same line.
     */
    public MMidPoint(MMidPoint p)
    {
	super(p);
	parentLine = p.parentLine;
	index = p.index;
    }

    /**
     * Returns a copy attached to the same line: a {@link StickyPoint}, since copies of
     * a midpoint handle are kept as end points of other objects.
     */
    public Object clone()
    {
	// The clone is always Sticky even though this point is not. fixMidPointClones relinks only
	// Sticky points.
	return new StickyPoint(this);
    }

    public MPolyline getParentLine()
    {
	return parentLine;
    }

    public void setParentLine(MPolyline line)
    {
	parentLine = line;
    }

    /**
     * Returns the index of the first point of the segment.
     */
    public int getIndex()
    {
	return index;
    }

    /**
     * A midpoint belongs to its line.
     */
    public boolean isChildOf(MObject parent)
    {
	// The match is by identity, so a copy of the line does not count as the parent.
	return parent != null && parent == parentLine;
    }

    /**
     * Moves the point and bends its line so that the segment passes through it.
     */
    public void transform(CTransform3D t, int flags, CTransform3D aux)
    {
	// The base transform runs first so getLocation below returns the moved location.
	super.transform(t, flags, aux);
	MPolyline line = parentLine;
	// The index guard skips a line that lost points since this handle was made.
	if (line != null && line.getPointCount() >= 2 && index < line.getPointCount()) {
	    DPoint3 loc1 = line.getPoint(index).getLocation();
	    // The modulo wraps the closing segment of a closed line back to point 0.
	    DPoint3 loc2 = line.getPoint((index + 1) % line.getPointCount()).getLocation();
	    line.transformArc(loc1, loc2, getLocation(), 1.0);
	}
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
	// Version byte 0. readObject rejects anything higher, so any new fields must raise it.
	out.writeByte(0);
	out.writeObject(parentLine);
	out.writeInt(index);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
	byte version = in.readByte();
	if (version > 0) {
	    throw new IOException("Cannot deserialize midpoint with future version ("
				  + version + ")");
	}
	parentLine = (MPolyline) in.readObject();
	index = in.readInt();
    }

    /**
     * A copy of a midpoint handle kept as a point of another object; it stays attached
     * to the line.
     */
    public static class StickyPoint extends MMidPoint implements Sticky
    {
	private static final long serialVersionUID = 1L;

	public StickyPoint(MMidPoint p)
	{
	    super(p);
	}
    }
}
