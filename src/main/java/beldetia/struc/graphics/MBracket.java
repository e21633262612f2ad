package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * MBracket class is used to display different kinds of brackets - 
 * parentheses, brackets, braces or (do not needed) chevrons.
 * Brackets can be single or double. 
 */
public class MBracket extends MRectangle
{
    /**
     * Fixed stream identifier; changing it makes earlier serialized brackets unreadable.
     */
    private static final long serialVersionUID = -5775562691065011181L;

    /**
     * Bracket shapes, stored in bracketType. Values 0 to 3 are the only ones getAttribute("type")
     * accepts; any other value makes it throw.
     */
    public static final int T_ROUND    = 0;
    public static final int T_SQUARE   = 1;
    public static final int T_BRACES   = 2;
    public static final int T_CHEVRONS = 3;

    /**
     * A forward reference to T_DOUBLE compiles because it is a compile-time constant. So new
     * brackets are drawn as a pair.
     */
    private int bracketType = T_ROUND;
    private int bracketOrientation = T_DOUBLE;
    /**
     * Orientation values are kept apart from the shape values 0 to 3, so the two cannot be
     * confused.
     */
    public	static final int T_SINGLE      = 4;
    public	static final int T_DOUBLE      = 5;
    
    /**
     * Constructs an empty object.
     */
    public MBracket()
    {
        // Zero-size bracket at the origin with no line color, so paint falls back to the fg
        // argument.
        this(new MPoint(0.0, 0.0, 0.0),
             new MPoint(0.0, 0.0, 0.0),
             null);
    }

    /**
     * Constructs a rectangle object with the specified corners.
     *
     * @param p0 corner point
     * @param p1 corner point
     */
    public MBracket(MPoint p0, MPoint p1)
    {
        this(p0, p1, null);
    }

    /**
     * Constructs a rectangle object with the specified corners and color.
     *
     * @param p0 corner point
     * @param p1 corner point
     * @param c  line color
     */
    public MBracket(MPoint p0, MPoint p1, Color c)
    {
        super(p0, p1, c, (Color)null);
    }

    /**
     * Constructs a bracket object with the same properties.
     * Used for creating a new instance using an existing one.
     *
     * @param brk the bracket object to be duplicated
     */
    protected MBracket(MBracket brk)
    {
        super(brk);
        bracketType = brk.bracketType;
        bracketOrientation = brk.bracketOrientation;
    }

    /**
     * MBracket shall not have background color.
     */
    public boolean hasBackground()
    {
        return false;
    }

    /**
     * Copies properties to the specified <code>MBracket</code> instance.
     *
     * @param brk destination rectangle object.
     */
    public void copyProperties(MBracket brk)
    {
       // The superclass copies its own state first; only the two bracket fields are added here.
       super.copyProperties(brk);
       brk.bracketType = bracketType;
       brk.bracketOrientation = bracketOrientation;
    }

    /**
     * MBracket type.
     *
     * @return one of the T_XXX values
     */
    public int getType()
    {
        return bracketType;
    }

    /**
     * Sets the bracket type.
     *
     * @param type bracket type, see getType
     */
    public void setType(int type)
    {
        // No range check is done here. An unknown value draws nothing and makes
        // getAttribute("type") throw.
        bracketType = type;
    }

    /**
     * Clones the object.
     */
    public Object clone()
    {
        return new MBracket(this);
    }

    /*-----------------------------------------------------------------*
     *            Drawing
     *-----------------------------------------------------------------*/

    /**
     * Draws brackets.
     *
     * @param g        graphics object
     * @param trans    logical -> screen coordinates
     * @param renderOpts render options of the CDrawContext object 
     * @param fg       color used if foreground color is not specified
     * @param fgHilite color used if foreground color is not specified but the 
     *                 object is selected, or the color used for hilighting
     * @param bgHilite background color used if the object is hilighted
     */
    public void paint(Graphics2D g, CTransform3D trans, int renderOpts, Color fg, Color fgHilite, Color bgHilite)
    {
        // bit 1 of the render options turns on antialiasing
        if ((renderOpts & PAINT_ANTIALIAS) != 0)
        {
            GraphicsUtil.setAntialias(g, true);
        }

        // A selected bracket always uses fgHilite, even when a line color is set.
        Color c = isSelected() ? fgHilite : getLineColor();
        if (c == null)
        {
            c = fg;
        }
        g.setColor(c);

        // Thickness is in logical units, so it is scaled to screen pixels. The absolute value
        // keeps a mirrored transform from giving a negative stroke width.
        double th = getThickness() * Math.abs(trans.getScale());

        // When the 2D determinant is not negative, the endpoints are swapped so the curves still
        // bulge outward.
        boolean reversed = trans.determinant2D() >= 0;

        // Maps the length 1.54 onto the screen. Both points are transformed, so the translation
        // cancels and their distance reflects only scale and rotation. At scale 20 the distance is
        // 30.8, and twice that, 61.6, is passed on as bondLength.
        DPoint3 bl = new DPoint3(0,0, 0);
        DPoint3 br = new DPoint3(1.54, 0, 0);
        trans.transform(br);
        trans.transform(bl);            
        
        DPoint3 p0 = new DPoint3(0, 0, 0);
        DPoint3 p1 = new DPoint3(0, 0, 0);

        DPoint3 p2 = new DPoint3(0, 0, 0);
        DPoint3 p3 = new DPoint3(0, 0, 0);

        // The left bracket runs along side 0–3 and the right one along side 1–2. The right one
        // gets the opposite reversal so the two face each other.
        if (bracketOrientation == T_DOUBLE)
        {
        	//Left bracket
            getPoint(0).getLocation(p0, trans);
            getPoint(3).getLocation(p1, trans);
            // paintLeftOrRight may shift p0 and p1 in place. They are refilled from the corner
            // points before the next call.
            paintLeftOrRight(g, p0, p1, th, reversed, 2*br.distance2D(bl));

            //Right bracket
            getPoint(1).getLocation(p0, trans);
            getPoint(2).getLocation(p1, trans);
            paintLeftOrRight(g, p0, p1, th, !reversed, 2*br.distance2D(bl));
        }

        // A single bracket uses all four corners in one shape and draws no second half.
        if (bracketOrientation == T_SINGLE)
        {
            	
	        getPoint(0).getLocation(p0, trans);
	        getPoint(1).getLocation(p1, trans);
	        
	        getPoint(2).getLocation(p2, trans);
	        getPoint(3).getLocation(p3, trans);
	        
        	paintHalfBracket(g, p0, p1, p2, p3, th);
        }

        // Antialiasing is switched off before the hilight handles are painted.
        if ((renderOpts & PAINT_ANTIALIAS) != 0)
        {
            GraphicsUtil.setAntialias(g, false);
        }

        paintHilight(g, trans, renderOpts, fg, fgHilite, bgHilite);
    }

    /**
     * Draws a hilight frame around the object.
     */
    public void paintHilight(Graphics2D g, CTransform3D trans, int renderOpts, Color fg, Color fgHilite, Color bgHilite)
    {
        // Nothing to show unless the bracket is selected or a hilight background is given.
        // Selection takes precedence over bgHilite.
        if (bgHilite == null && !isSelected())
        {
            return;
        }

        Color hc = isSelected() ? fgHilite : bgHilite;

        for(int i = 0; i < getVisiblePointRefCount(); i++)
        {
            MPoint hp = getVisiblePointRef(i, trans);
            // Only the antialias bit of the render options is passed on to the handles.
            hp.paint(g, trans, (renderOpts & 1), hc, fgHilite, bgHilite);
        }
    }

    private void paintHalfBracket(final Graphics2D g, final DPoint3 p0,
                                  final DPoint3 p1, final DPoint3 p2,
                                  final DPoint3 p3,
                                  double th)
    {
        g.setStroke(new BasicStroke((float)th, BasicStroke.CAP_SQUARE,
                                    BasicStroke.JOIN_MITER));
        switch (bracketType)
        {
            case T_ROUND:
            	drawArc(g, p0, p3, 90);
            	break;

            case T_SQUARE:
            	// A square half bracket is the side 0–3 plus the ticks 0–1 and 2–3.
            	GraphicsUtil.drawLine(g, p0.x, p0.y, p3.x, p3.y);
            	GraphicsUtil.drawLine(g, p0.x, p0.y, p1.x, p1.y);
            	GraphicsUtil.drawLine(g, p2.x, p2.y, p3.x, p3.y);
            	break;

            case T_BRACES:
            	
            	break;

            case T_CHEVRONS:
            	
            	break;
        }
    }
    
    /**
     * Draws one bracket along p0→p1. The offsets (k·dy, −k·dx) are perpendicular to that line, so
     * the decoration's side depends on the point order. The caller's stroke is restored at the
     * end.
     */
    private void paintLeftOrRight(Graphics2D g, DPoint3 p0, DPoint3 p1,
            double th, boolean reversed, double bondLength)
    {
        if (reversed)
        {
            DPoint3 t;
            t = p0;
            p0 = p1;
            p1 = t;
        }

        int type = bracketType;

        double dx = p1.x - p0.x;
        double dy = p1.y - p0.y;

        Stroke stroke0 = g.getStroke();

        switch (type)
        {
            case T_ROUND:
            {
	            g.setStroke(new BasicStroke((float) th, BasicStroke.CAP_SQUARE,
	                                        BasicStroke.JOIN_MITER));
	
	            // k = (√2 − 1)/4 ≈ 0.1036. Both ends are pushed sideways by about 10% of the
	            // length: for dy = 100 that is about 10.36 pixels.
	            double k = 1.0/4*(Math.sqrt(2.0) - 1.0);
	
	            double dx_ = k * dy;
	            double dy_ = - k * dx;
	
	            p0.x += dx_;
	            p0.y += dy_;
	            p1.x += dx_;
	            p1.y += dy_;
	
	            drawArc(g, p0, p1, -90);
	            break;
            }
            case T_SQUARE:
            {
            	g.setStroke(new BasicStroke((float) th, BasicStroke.CAP_SQUARE,
                            BasicStroke.JOIN_MITER));
            	GraphicsUtil.drawLine(g, p0.x, p0.y, p1.x, p1.y);
            	
            	// Each tick is 10% of the bracket length, capped at 0.1·bondLength. For |dy| = 400
            	// and bondLength = 61.6, k_x becomes 0.0154, and the tick is 0.0154·400 = 6.16
            	// pixels.
            	double k_x = 0.1;
            	double k_y = -0.1;
                if (Math.abs(dy) > bondLength){
                	k_x = k_x * Math.abs(bondLength / dy);
                }
                if (Math.abs(dx) > bondLength){
                	k_y = k_y * Math.abs(bondLength / dx);
                }
                
                double dx_ = k_x * dy;
                double dy_ = k_y * dx;
                GraphicsUtil.drawLine(g, p0.x, p0.y, p0.x + dx_, p0.y + dy_);
                GraphicsUtil.drawLine(g, p1.x, p1.y, p1.x + dx_, p1.y + dy_);
                
            	break;
            }

            case T_BRACES:
            {
	            g.setStroke(new BasicStroke((float) th, BasicStroke.CAP_SQUARE,
	                                        BasicStroke.JOIN_MITER));
	
	            double k = 1.0/4*(Math.sqrt(2.0) - 1.0);
	
	            double dx_ = k * dy;
	            double dy_ = - k * dx;
	            
	            // The tip p is the midpoint moved against the offset, while the ends move with it.
	            // p0_ and p1_ sit halfway between the tip and each end. Four 75° arcs of
	            // alternating sign give the curly shape.
	            DPoint3 p = new DPoint3((p0.x + p1.x)/2, (p0.y + p1.y)/2, 
	            		(p0.z + p1.z)/2);
	            
	            p.x -= dx_;
	            p.y -= dy_;
	
	            p0.x += dx_;
	            p0.y += dy_;
	            p1.x += dx_;
	            p1.y += dy_;

	            DPoint3 p0_ = new DPoint3((p.x + p0.x)/2, (p.y + p0.y)/2, 
	            		(p.z + p0.z)/2);
	            DPoint3 p1_ = new DPoint3((p.x + p1.x)/2, (p.y + p1.y)/2, 
	            		(p.z + p1.z)/2);
	            drawArc(g, p, p0_, -75);
	            drawArc(g, p, p1_, 75);
	            
	            drawArc(g, p0_, p0, 75);
	            drawArc(g, p1_, p1, -75);
                
            	break;
            }
            case T_CHEVRONS:
            {            	
                float th_ = (float) th;
                // Butt caps keep the two chevron strokes from overshooting at the ends.
                g.setStroke(new BasicStroke(th_, BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER));

                // The apex sits 10% of the length back from the midpoint, and the arms end 10%
                // outward. For dy = 100 each shift is 10 pixels.
                double k = 0.1;

                double dx_ = k * dy;
                double dy_ = - k * dx;

                double dx0 = (p0.x + p1.x)/2 - dx_;
                double dy0 = (p0.y + p1.y)/2 - dy_;

                GraphicsUtil.drawLine(g, dx0, dy0, p0.x + dx_, p0.y + dy_);

                GraphicsUtil.drawLine(g, dx0, dy0, p1.x + dx_, p1.y + dy_);
            	break;
            }
        }

        g.setStroke(stroke0);
    }
    
    /*-----------------------------------------------------------------*
     *            Transformation
     *-----------------------------------------------------------------*/

    /**
     * Transforms the object by the specified transformation.
     *
     * @param trans transformation to be applied
     * @param flags flags that specify which coordinate set is transformed
     * @param tparent ancestor's transformation
     */
    public void transform(CTransform3D trans, int flags, CTransform3D tparent)
    {
        super.transform(trans, flags, tparent);

        // Either a 3D or a 2D mirror calls reverse(). A transform negative in both still calls it
        // only once.
        if (trans.determinant() < 0 ||
            trans.determinant2D() < 0)
        {
            reverse();
        }
    }

    /*-----------------------------------------------------------------*
     *            Attribute management
     *-----------------------------------------------------------------*/

    public void addAttributeKeys(List<String> v)
    {
        super.addAttributeKeys(v);
        // Attribute keys must match the names handled in getAttribute and setAttribute.
        v.add("type");
        v.add("orientation");
    }

    public String getAttribute(final String s)
    {
        // Keys match case-insensitively, but setAttribute needs upper-case values exactly.
        // getAttribute returns them in that same form, so values round-trip.
        if (s.equalsIgnoreCase("type"))
        {
            switch (bracketType)
            {
                case T_ROUND:    return "ROUND";
                case T_SQUARE:   return "SQUARE";
                case T_BRACES:   return "BRACES";
                case T_CHEVRONS: return "CHEVRONS";
                default:
                    throw new RuntimeException("invalid bracket type value "
                                               + bracketType);
            }
        }
        else if (s.equalsIgnoreCase("orientation"))
        {
        	if (bracketOrientation == T_DOUBLE)
        	{
        		return "DOUBLE";
        	} 
        	else if (bracketOrientation == T_SINGLE)
        	{
        		return "SINGLE";
        	}
        	else
        	{
        		throw new RuntimeException("invalid orientation type value ");
        	}
        }
        else
        {
            return super.getAttribute(s);
        }
    }

    public void setAttribute(final String s, final String v)
    {
        if (s.equalsIgnoreCase("type"))
        {
            int t;
            if (v.equals("ROUND"))
            {
                t = T_ROUND;
            }
            else if (v.equals("SQUARE"))
            {
                t = T_SQUARE;
            }
            else if (v.equals("BRACES"))
            {
                t = T_BRACES;
            }
            else if (v.equals("CHEVRONS"))
            {
                t = T_CHEVRONS;
            }
            else
            {
                // An unknown value throws before any field changes, so the bracket is left as it
                // was.
                throw new IllegalArgumentException("unknown bracket type "
                                                   + v);
            }
            if (t != bracketType)
            {
                bracketType = t;
            }
        }
        else if (s.equalsIgnoreCase("orientation"))
        {
            int t;
            if (v.equals("DOUBLE"))
            {
                t = T_DOUBLE;
            }
            else if (v.equals("SINGLE"))
            {
                t = T_SINGLE;
            }
            else
            {
                throw new IllegalArgumentException("unknown orientation type "
                                                   + v);
            }
            if (t != bracketOrientation)
            {
            	bracketOrientation = t;
            }
        }
        else
        {
            // Unknown keys are handled by the superclass.
            super.setAttribute(s, v);
        }
    }
    
    public int getBracketOrientation(){
    	return bracketOrientation;
    }
    
    /**
     * No range check is done here. A value other than T_SINGLE or T_DOUBLE draws nothing and makes
     * getAttribute("orientation") throw.
     */
    public void setBracketOrientation(int i){
    	bracketOrientation = i;
    }

    /*-----------------------------------------------------------------*
     *            Misc
     *-----------------------------------------------------------------*/

    /**
     * Tests if a point in the logical coordinate system is enclosed by
     * the rectangle. The rectangle sides must not cross each other.
     *
     * @param mx horizontal location of the point in logical coordinates
     * @param my vertical location of the point in logical coordinates
     * @return true if the point is enclosed, false otherwise
     */
    public boolean enclosesPoint(double mx, double my)
    {
        // Uses the untransformed locations, so mx and my must be in the same logical coordinates.
        DPoint3 p0 = getPoint(0).getLocation();
        DPoint3 p1 = getPoint(1).getLocation();
        DPoint3 p2 = getPoint(2).getLocation();
        DPoint3 p3 = getPoint(3).getLocation();
    
        Line2D.Double l1 = new Line2D.Double(p0.x, p0.y, p1.x, p1.y);
        Line2D.Double l2 = new Line2D.Double(p1.x, p1.y, p2.x, p2.y);
        Line2D.Double l3 = new Line2D.Double(p3.x, p3.y, p2.x, p2.y);
        Line2D.Double l4 = new Line2D.Double(p0.x, p0.y, p3.x, p3.y);

        double d1 = p0.distance(p1);
        double d2 = p2.distance(p1);

        double dd1 = l1.ptLineDist(mx, my);
        double dd2 = l2.ptLineDist(mx, my);
        double dd3 = l3.ptLineDist(mx, my);
        double dd4 = l4.ptLineDist(mx, my);

        // The test holds when the point lies between both pairs of opposite side lines. For a 4×2
        // rectangle, a point 3 away from a long side fails.
        return (dd1 <= d2) && (dd3 <= d2) &&
               (dd2 <= d1) && (dd4 <= d1);

        // calculate if the distance from the side to the point is
        // less then or equal to the length of the side (ie. the height)
    }

    /**
     * Returns the number of visible points.
     */
    public int getVisiblePointRefCount()
    {
    	if (bracketOrientation == T_SINGLE) {
    		return 2;
    	}
    	
        // Four corners plus two handles at the midpoints of sides 0–3 and 1–2.
        return 6;
    }

    /**
     * Returns a reference to a visible point. Only coordinates of the point
     * are valid. The returned reference may be basically different in every
     * method call, the caller must not make any assumption.
     *
     * @param i     the index of the point, between 0 and n-1 where n is
     *              the count returned by getVisiblePointRefCount()
     * @param trans the transformation used for converting point coordinates
     *              from the local coordinate system of the object
     * @return the visible point reference
     */
    public MPoint getVisiblePointRef(int i, CTransform3D trans)
    {
    	
    	// A single bracket exposes only corners 0 and 3. Index 1 is remapped to 3 before both the
    	// lookup and the selection test.
    	if (bracketOrientation == T_SINGLE) {
    		if (i == 0) {
    			i = 0;
    		} else if (i == 1) {
    			i = 3;
    		}
    	}
    	
        double x1;
        double y1;
        double z1;
        if (i < 4)
        {
            DPoint3 q = super.getPointRef(i, trans).getLocation(null);
        	x1 = q.x;
            y1 = q.y;
            z1 = q.z;
        }
        else
        {
        	// Index 4 is the midpoint of side 0–3. Index 5, and any larger index, is the midpoint
        	// of side 1–2.
        	int p0 = i == 4 ? 0 : 1;
            int p1 = i == 4 ? 3 : 2;
            
            DPoint3 q1 = super.getPointRef(p0, trans).getLocation(null);
            DPoint3 q2 = super.getPointRef(p1, trans).getLocation(null);
            x1 = (q1.x + q2.x)/2;
            y1 = (q1.y + q2.y)/2;
            z1 = (q1.z + q2.z)/2;
        }

        MPoint mp = new MRectanglePoint(this, i, x1, y1, z1);

        // The handle is marked as selected only when its remapped index matches internalPointPos.
        if (internalPointAddCount != 0 && internalPointPos == i)
        {
            mp.setSelected(true);
        }

        return mp;
    }
    
    /*-----------------------------------------------------------------*
     *            Serialization
     *-----------------------------------------------------------------*/

    private void writeObject(ObjectOutputStream os) throws IOException
    {
        // Writes only this class's fields; the superclass writes its own. The read order in
        // readObject must match: version byte, type, then orientation.
        os.writeByte(1);
        os.writeShort((short)bracketType);
        os.writeShort((short)bracketOrientation);
    }

    private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException
    {
        int version = is.readByte();
        // Streams written by a newer format are rejected instead of being misread.
        if (version > 1)
        {
            throw new IOException("Cannot deserialize bracket object with future version ("+version+")");
        }

        bracketType = (int)is.readShort();
        // Version 0 streams carry no orientation, so that field is not read from them.
        if (version > 0)
        {
            bracketOrientation = (int)is.readShort();
        }
        else
        {
            bracketOrientation = T_DOUBLE;
        }
    }
}
