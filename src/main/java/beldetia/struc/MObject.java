package beldetia.struc;

import beldetia.marvin.util.text.ColorParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * <p>Class implementing a "pure virtual" base class for
 * Marvin objects that serves as basis classes for more
 * specific types. Objects of this type know how to
 * implement methods (move, scale, flip, rotate) and
 * how to paint themselves (in the least efficient
 * way).</p>
 */

public abstract class MObject implements Serializable, Cloneable
{
    /**
     * Colors and the selection flag are transient, so this id only guards the custom byte layout
     * written by writeObject and read by readObject.
     */
    private static final long serialVersionUID = 2435517510938087080L;

    /**
     * Used as a flag parameter to two of the overloaded
     * paint methods.
     */
    public static final int PAINT_ANTIALIAS = 0x1;

    /**
     * Focus flag. If this flag is present then the object
     * is assumed to have focus.
     */
    public static final int PAINT_FOCUSED =   0x2;

    /**
     * Used as a flag parameter to transform. Setting this
     * flag will cause extra deformations to be applied.
     */
    public static final int TRANSFORM_DISTORT = 0x1;

    /**
     * Initialization constructor.
     *
     * @param clr     overriding color of the object (usu. atom or bond)
     * @param lineClr overriding color of the drawn lines (e.g. bond wedges)
     * @param bg      overriding background color
     */
    protected MObject(Color clr,Color lineClr,Color bg)
    {
	color = clr;
	lineColor = lineClr;
	background = bg;
	selected = false;
    }

    /**
     * Copy constructor
     *
     * @param mobj The object to copy from.
     */
    protected MObject(MObject mobj)
    {
	color = mobj.color;
	lineColor = mobj.lineColor;
	background = mobj.background;
	selected = mobj.selected;
    }

    /**
     * Clone. It is a must to know the exact type of
     * the object as this method returns an object
     * of the exact type.
     *
     * @return A copy of the object.
     */
    public abstract Object clone();


    /////////////////////////////
    // non-abstract by default //
    /////////////////////////////

    /**
     * Test whether the object is empty from a
     * logical point of view (e.g. contains no atoms or
     * other objects).
     */
    public boolean isEmpty() 
    {
	return false;
    }

    /**
     * Test if this object is a child of the given parent
     * object (implying that this object is owned by
     * the parent object and should be removed together
     * with it). By default, no children are allowed.
     */
    public boolean isChildOf(MObject mobj) 
    {
	return false;
    }

    /**
     * Check object validity. Checks if the mobject is still
     * valid, and does the necessary transformations if required.
     */
    public boolean checkValidity(MDocument from,Collection<MolAtom> atomSet) 
    {
	return true;
    }


    /**
     * Remove the given object if it is a child of this
     * (parent) object. By default no children are allowed.
     */
    public void removeChild(MObject child) {}

    /**
     * Checks if this object contains the given atom.
     * By default returns false.
     */
    public boolean containsAtom(MolAtom atom) 
    {
	return false;
    }
    
    
    /**
     * replaces one atom with another.
     */
    public void replaceAtom(MolAtom src,MolAtom dest) {}

    /**
     * Indicates whether moving, rotating, zooming etc. this
     * object makes sense at all. Returns true by default.
     */
    public boolean isTransformable()
    {
	return true;
    }

    /**
     * Indicates whether selecting this object from
     * within this document makes sense at all.
     * By default returns false.
     */
    public boolean isInternalSelectable()
    {
	return false;
    }

    /**
     * Indicates whether selecting makes sense now.
     * By default returns true.
     */
    public boolean isSelectableNow() 
    {
	return true;
    }


    /**
     * Can be used to register an MDocument with the object.
     * By default, this method does nothing.
     */
    public void addNotify()
    { }

    /**
     * Inverse of add notify. By default does nothing.
     */
    public void removeNotify() 
    { }

    /**
     * Get number of points.
     */
    public abstract int getPointCount();

    /**
     * Get a point (copy).
     */
    public abstract MPoint getPoint(int i);

    /**
     * Get the number of stored point reference.
     * Note that this not equals the number of points.
     * By default returns 0 meaning that the object has not point references.
     */
    public int getPointRefCount()
    {
        return 0;
    }

    /**
     * Update the bounding rectangle given as a parameter array according
     * to point references.
     *
     * @param usubbox Bounding rectangle in the form [xmin,ymin,xmax,ymax].
     *                It is updated if any of the point references are outside.
     * @param transform Transform to be applied to the points/atoms.
     */
    public void updateBoundingRect(double usubbox[], CTransform3D transform)
    {
        // Only point references widen the box; plain points from getPoint are ignored. The array
        // is only grown, so the caller must seed it, e.g. with the first point or with infinities.
        int cnt = getPointRefCount();
        for (int i = 0; i<cnt; i++)
        {
            // The transform is passed to getPointRef and then applied again below; for MPoint,
            // getPointRef ignores it, so the point is transformed exactly once.
            DPoint3 pt = getPointRef(i, transform).getLocation();
            transform.transform(pt);
            // Each axis is checked against both bounds independently, so a single point can set
            // both min and max when the box starts empty.
            if (pt.x < usubbox[0])
                usubbox[0] = pt.x;
            if (pt.y < usubbox[1])
                usubbox[1] = pt.y;
            if (pt.x > usubbox[2])
                usubbox[2] = pt.x;
            if (pt.y > usubbox[3])
                usubbox[3] = pt.y;
        }
    }


    /**
     * Get the reference of a point. For a description of class
     * MPoint, see that class.
     *
     * By default there are no point references, so every
     * index fails.
     *
     * @param i Index of the point
     * @param aux the used transform
     *
     * @return the point reference.
     *
     * @throws ArrayIndexOutOfBoundsException for non-existent indexes
     */
    public MPoint getPointRef(int i, CTransform3D aux) 
    {
	// Subclasses that report a nonzero getPointRefCount must override this, or updateBoundingRect
	// and isChildOf will throw on index 0.
	throw new ArrayIndexOutOfBoundsException
	    ("No point references in object");
    }


    /**
     * Gets attribute keys.
     *
     * @param vkeys variable key list
     */
    public void addAttributeKeys(List<String> vkeys)
    {
        vkeys.add("color");
        vkeys.add("background");
        vkeys.add("lineColor");
    }

    /**
     * Get CDATA type attribute names
     */
    public void addCdataAttributeKeys(List<String> ckeys)
    {
    }

    /**
     * Get the attribute value.
     */
    public String getAttribute(String key) 
    {
        // Keys match case-insensitively, so "COLOR" and "color" read the same field. Unknown keys
        // yield null rather than an exception.
        if (key.equalsIgnoreCase("color"))
        {
            return ColorParser.toString(color);
        }
        else if (key.equalsIgnoreCase("background"))
        {
            return ColorParser.toString(background);
        }
        else if (key.equalsIgnoreCase("lineColor"))
        {
            return ColorParser.toString(lineColor);
        }
        return null;
    }


    /**
     * Set attribute.
     *
     * @throws IllegalArgumentException
     */
    public void setAttribute(String key,String val)
    {
        // Unknown keys are silently ignored, while a malformed value for a known key throws
        // IllegalArgumentException from makeColor and leaves the field unchanged.
        if (key.equalsIgnoreCase("color"))
        {
            color = makeColor(val);
        }
        else if (key.equalsIgnoreCase("background"))
        {
            background = makeColor(val);
        }
        else if (key.equalsIgnoreCase("lineColor"))
        {
            lineColor = makeColor(val);
        }
    }


    /**
     * Apply a 3D transformation of the object.
     *
     * @param t transformation matrix
     * @param flags transformation flags
     */
    public abstract void transform(CTransform3D t,int flags,CTransform3D t2);


    /**
     * Calculate the centre of the object.
     */
    public abstract void calcCenter(DPoint3 p,CTransform3D t);


    /**
     * Calculates the distance of the object from the given point.
     */
    public double distanceFrom(double x,double y)
    {
	// A null transform means the coordinates are compared untransformed.
	return distanceFrom (x,y,null);
    }


    /**
     * Calculates the distance of the object from the given point.
     *
     * The transform is used to transform the coordinates
     * before comparision.
     * Passing a null will disable the transformation.
     */
    public abstract double distanceFrom(double x,double y,CTransform3D t);

    /**
     * Provide (optional) filter for higher-precision picking.
     *
     * Return true if the pointer hits the object.
     */
    public boolean containsPoint(DPoint3 pt,CTransform3D t)
    {
	return true;
    }


    /**
     * Paint object.
     */
    public void paint(Graphics2D g,CTransform3D t,int flags,Color clr,Color lineClr,Color bg)
    {
	if (clr != null)
	    g.setColor(clr);
    }

    /**
     * Paint object.
     *
     * @param newlineModifier not used by this implementation.
     */
    public void paint(Graphics2D g,CTransform3D t,int flags,
                      Color clr, Color lineClr, Color bg, boolean newlineModifier)
    {
        // The color is also set by the delegate; newlineModifier is dropped before delegating.
        if (clr != null)
            g.setColor(clr);
        paint(g, t, flags, clr, lineClr, bg);
    }


    /**
     * Get the select flag.
     */
    public boolean isSelected()
    {
	return selected;
    }

    /**
     * Set the select flag.
     */
    public void setSelected(boolean s)
    {
	selected = s;
    }

    /**
     * Return true if this MObject is a reaction arrow.
     */
    public boolean isReactionArrow(MoleculeGraph mg)
    {
	return false;
    }

    /**
     * Unselects contents of this object.
     */
    public void unselectContents()
    { }

    public Color getColor()
    {
	return color;
    }

    public void setColor(Color col)
    {
	color = col;
    }

    public Color getLineColor()
    {
	return lineColor;
    }

    public void setLineColor(Color col)
    {
	lineColor = col;
    }

    public boolean hasColor()
    {
	return false;
    }

    public boolean hasLineColor()
    {
	return false;
    }

    public boolean hasBackground()
    {
	return false;
    }

    public Color getBackground()
    {
	return background;
    }

    public void setBackground(Color col)
    {
	background = col;
    }

    /**
     * Finishes the copy of this MObject.
     *
     * @param oldDoc the document which contains this object.
     * @param newDoc the document that this object will belong to.
     */
    public void finishCloning(MDocument oldDoc,MDocument newDoc)
    { }

    /**
     * Returns the default string representation without the package prefix.
     */
    public String toString()
    {
	// For example "beldetia.struc.MPoint@1a2b" becomes "MPoint@1a2b". A name without a dot is
	// returned unchanged.
	String strClass = super.toString();
	
	int nPos = strClass.lastIndexOf('.');
	
	if (nPos >= 0)
	{
	    strClass = strClass.substring(nPos+1);
	}
	
	return strClass;
    }


    /**
     * Used by serializer.
     */
    private void writeObject(ObjectOutputStream out) 
	throws IOException
    {
	// ver. 0: initial version
	byte version = 0x00;
	// The version byte is written first so that readObject can reject streams from newer layouts
	// before reading anything else.
	out.writeByte(version);

	// Bits 0x01, 0x02 and 0x04 mark which of color, lineColor and background follow. A null color
	// writes no int at all, so the reader must test the same bits in the same order.
	byte flags = 0;
	if (color != null) flags |= 0x01;
	if (lineColor != null) flags |= 0x02;
	if (background != null) flags |= 0x04;
	
	out.writeByte(flags);

	// Colors are written as getRGB, which includes alpha in the top byte; readObject rebuilds them
	// with new Color(int), which drops alpha, so translucency does not survive a round trip.
	if ((flags & 0x01) != 0)
            out.writeInt(color.getRGB());
	if ((flags & 0x02) != 0)
            out.writeInt(lineColor.getRGB());
	if ((flags & 0x04) != 0)
            out.writeInt(background.getRGB());
    }


    /**
     * Used by deserializer.
     */
    private void readObject(ObjectInputStream in)
	throws ClassNotFoundException, IOException
    {
	// current version
	byte version = in.readByte();
	// Only version 0 is accepted. A negative byte passes this check and is read as version 0.
	if (version > 0)
	    throw new IOException("Cannot deserialize paintable object with future version (" + 
				  version + ")");

	// selected is not restored and stays false after deserialization.
	byte flags = in.readByte();

        int nRGB;
	// The field order here must match writeObject exactly: color, then lineColor, then background.
	if ((flags & 0x01) == 0)
	    color = null;
	else
        {
	    nRGB = in.readInt();
            color = new Color(nRGB);
        }
	if ((flags & 0x02) == 0)
	    lineColor = null;
	else
        {
	    nRGB = in.readInt();
            lineColor = new Color(nRGB);
        }
	if ((flags & 0x04) == 0)
	    background = null;
	else
        {
	    nRGB = in.readInt();
            background = new Color(nRGB);
        }
    }

    
    /**
     * Converts the given color string to a real Color object.
     */
    protected static Color makeColor(String s)
    {
        // Only "#RRGGBB" hex is accepted, e.g. "#ff0000" gives red. The alpha byte is ignored, and
        // a value without "#" or with bad hex falls through to the exception. A null value throws
        // NullPointerException.
        if (s.startsWith("#"))
        {
            try
            {
                int nRGB = Integer.parseInt(s.substring(1), 16);
                return new Color(nRGB);
            }
            catch (NumberFormatException exc)
            {}
        }
        
        throw new IllegalArgumentException("bad color value " + s);
    }


    ///////////////////////////////////////
    // internal variables

    /**
     * Color.
     */
    private transient Color color;

    /**
     * LineColor.
     */
    private transient Color lineColor;

    /**
     * Background color.
     */
    private transient Color background;

    /**
     * Select flag.
     */
    private transient boolean selected;
}
