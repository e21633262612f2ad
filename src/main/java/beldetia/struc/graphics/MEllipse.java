/*
 * Paints an ellipse inscribed in the object's four corner points after mapping them to screen
 * coordinates. The center is always the midpoint of the diagonal from corner 0 to corner 2. The
 * half axes and rotation come from one of three cases: the corners are axis-aligned, they form a
 * rotated rectangle, or they form a skewed quadrilateral. Each case rotates the graphics context
 * about the center, fills and then outlines the ellipse, and undoes the rotation before the
 * hilight is drawn. Serialization stores only a format version byte.
 */
package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * MEllipse class is used to display an ellipse object embedded in a scheme.
 */
public class MEllipse extends MRectangle
{
    /**
     * Constructs an empty object.
     */
    public MEllipse()
    {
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
    public MEllipse(MPoint p0, MPoint p1)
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
    public MEllipse(MPoint p0, MPoint p1, Color c)
    {
        super(p0, p1, c, (Color)null);
    }

    /**
     * Constructs an ellipse object with the same properties.
     * Used for creating a new instance using an existing one.
     *
     * @param elps the ellipse object to be duplicated
     */
    protected MEllipse(MEllipse elps)
    {
        super(elps);
    }

    /*-----------------------------------------------------------------*
     *            Drawing
     *-----------------------------------------------------------------*/

    /**
     * Clones the object.
     */
    public Object clone()
    {
        return new MEllipse(this);
    }

    /**
     * Draws the ellipse.
     *
     * @param g        graphics object
     * @param trans0   logical -> screen coordinates
     * @param renderOpts render options of the CDrawContext object
     * @param fg       color used if foreground color is not specified
     * @param fgHilite color used if foreground color is not specified but the
     *                 object is selected, or the color used for hilighting
     * @param bgHilite background color used if the object is hilighted
     */
    public void paint(Graphics2D g, CTransform3D trans0, int renderOpts, Color fg, Color fgHilite, Color bgHilite)
    {
        // The converted transform, not trans0, is used for the corner lookups, the stroke scale
        // and paintHilight.
        CTransform3D trans = convertTransform(trans0, true);
        
        Color bg = getBackground();
        // The current color is saved because the fill and outline change it; it is restored at the
        // very end, after the hilight is painted.
        Color cc = g.getColor();
        double[] x = new double[4];
        double[] y = new double[4];
        
        DPoint3 corner = new DPoint3(0, 0, 0);
        
        // After this loop corner still holds corner 3, and the rotated-case test measures angles from
        // it.
        for (int i = 0; i < 4; i++){
        	// One DPoint3 is reused for every corner, so only its last value survives the loop.
        	getPoint(i).getLocation(corner, trans);
        	x[i] = corner.x;
        	y[i] = corner.y;
        }

        // For corners (0,0), (4,0), (4,2), (0,2) the center is (2,1).
        double x_center = (x[0] + x[2])/2;
        double y_center = (y[0] + y[2])/2;
        
        // This uses exact equality, so even a tiny rotation sends the corners to the rotated
        // branches.
        if (y[0] == y[1]){//without rotation
        	// These are half spans; the example corners give width 2 and height 1.
        	double width = Math.abs(x[2] - x[0])/2;
        	double height = Math.abs(y[2] - y[0])/2;
        	
        	// The face is filled before the outline so that the outline is drawn over it.
        	if (bg != null && hasFace()){
                g.setColor(bg);
                GraphicsUtil.fillEllipse(g, x_center, y_center, 
                		width, height);
	        }
	        if (hasOutline())
	        {
	            // bit 1 of the render options turns on antialiasing
	            if ((renderOpts & PAINT_ANTIALIAS) != 0)
	            {
	                GraphicsUtil.setAntialias(g, true);
	            }
	
	            Color c = isSelected() ? fgHilite : getLineColor();
	            if (c == null)
	            {
	                c = fg;
	            }
	            g.setColor(c);
	
	            // Scaling by the absolute transform scale makes the line width follow the zoom and
	            // keeps it positive under mirroring.
	            double th = getThickness() * Math.abs(trans.getScale());
	
	            BasicStroke stroke = new BasicStroke((float) th,
	                                                 BasicStroke.CAP_SQUARE,
	                                                 BasicStroke.JOIN_MITER);
	
	            // The caller's stroke is restored after the ellipse is drawn.
	            Stroke stroke0 = g.getStroke();
	            g.setStroke(stroke);
	            
	            GraphicsUtil.drawEllipse(g, x_center, y_center, width, height);
	
	            
	            if ((renderOpts & PAINT_ANTIALIAS) != 0)
	            {
	                GraphicsUtil.setAntialias(g, false);
	            }
	
	            g.setStroke(stroke0);
	        }
        }
        else
        {        	
	        double pi = Math.PI;
	        
	        // This is the angle at corner 3 between the directions to its neighbours, corner 0 and
	        // corner 2.
	        double angle = corner.angle2D(x[0], y[0]) - corner.angle2D(x[2], y[2]);
	        
	        // The tolerance is in radians and grows with line thickness; a thickness of 0.2 gives
	        // 0.02.
	        double delta = 0.1*getThickness();
	        
	        if ((pi/2 - delta <= angle && angle <= pi/2 + delta) || 
	        	(-pi/2 - delta <= angle && angle <= -pi/2 + delta))//rotated, right-angled corners
	        {
	        	// The half axes are half the lengths of side 0–1 and side 3–0.
	        	double width = Math.hypot(x[1]-x[0], y[1]-y[0])/2;
	        	double height = Math.hypot(x[0]-x[3], y[0]-y[3])/2;
	        	
	        	// This is the midpoint of side 3–0.
	        	double x_p = x[3] + (x[0] - x[3])/2;
	        	double y_p = y[3] + (y[0] - y[3])/2;
	        	
	        	// The line from that midpoint through the center runs parallel to side 0–1, so the
	        	// width axis lines up with that side; adding pi flips the direction but not the
	        	// axis.
	        	angle = pi + (new DPoint3(x_p, y_p, 0)).angle2D(x_center, y_center);
	        	// Rotation pivots on the center, so the unrotated ellipse call is placed
	        	// correctly; the same angle must be undone later.
	        	g.rotate(angle, x_center, y_center);
	            if (bg != null && hasFace())
	            {
	                g.setColor(bg);
	                GraphicsUtil.fillEllipse(g, x_center, y_center, width, height);
	            }
	
	            if (hasOutline())
	            {
	
	                if ((renderOpts & PAINT_ANTIALIAS) != 0)
	                {
	                    GraphicsUtil.setAntialias(g, true);
	                }
	
	                Color c = isSelected() ? fgHilite : getLineColor();
	                if (c == null)
	                {
	                    c = fg;
	                }
	                g.setColor(c);
	
	                double th = getThickness() * Math.abs(trans.getScale());
	
	                BasicStroke stroke = new BasicStroke((float) th,
	                                                     BasicStroke.CAP_SQUARE,
	                                                     BasicStroke.JOIN_MITER);
	
	                Stroke stroke0 = g.getStroke();
	                g.setStroke(stroke);
	                
	                GraphicsUtil.drawEllipse(g, x_center, y_center, width, height);
	
	                if ((renderOpts & PAINT_ANTIALIAS) != 0)
	                {
	                    GraphicsUtil.setAntialias(g, false);
	                }
	
	                g.setStroke(stroke0);
	            }
	            
	            // This undoes the rotation above so that the hilight and later drawing use the
	            // unrotated context.
	            g.rotate(-angle, x_center, y_center);
	        	
	        }
	        else//general case
	        {
	        	double x2[] = new double[4];
	        	double y2[] = new double[4];
		        
				// This looks for the corner with the smallest y; on a tie the lower index wins
				// because the test is strict.
				double min = y[0];
				int p = 0;
				
				for (int i = 1; i < 4; i++)
				{
					if (y[i] < min)
					{
						min = y[i];
						p = i;
					}
				}
				
				// The lowest corner becomes index 0 and its opposite becomes index 2; the mask
				// wraps indices, so for p = 3 the opposite is corner 1.
				x2[0] = x[p];
				y2[0] = y[p];
				x2[2] = x[(p + 2) & 3];
				y2[2] = y[(p + 2) & 3];
				// The far end of the longer side next to the lowest corner becomes index 1, and
				// the far end of the shorter side becomes index 3.
				if (Math.hypot(x[p] - x[(p + 1) & 3], y[p] - y[(p + 1) & 3]) > 
		        	Math.hypot(x[p] - x[(p + 3) & 3], y[p] - y[(p + 3) & 3]))
				{
					x2[1] = x[(p + 1) & 3];
					y2[1] = y[(p + 1) & 3];
					x2[3] = x[(p + 3) & 3];
					y2[3] = y[(p + 3) & 3];
				}
				else
				{
					x2[1] = x[(p + 3) & 3];
					y2[1] = y[(p + 3) & 3];
					x2[3] = x[(p + 1) & 3];
					y2[3] = y[(p + 1) & 3];
				}							
				
	        	corner.x = x2[0];
	        	corner.y = y2[0];
	        	// Subtracting the corner angle at index 0 from pi leaves its supplement, which has
	        	// the same sine.
	        	angle = pi - Math.abs(corner.angle2D(x2[3], y2[3]) - 
	        			corner.angle2D(x2[1], y2[1]));
	        	
	        	// The width is half the length of side 3–2.
	        	double width  = Math.hypot(x2[2]-x2[3], y2[2]-y2[3])/2;
	        	// The height is half of side 0–3 times the sine, which is half the distance
	        	// between the long sides; a side of 2 at a right angle gives 1. A zero sine falls
	        	// back to delta as the factor.
	        	double height = 
	        		Math.abs(Math.sin(angle) == 0 ? Math.hypot(x2[3]-x2[0], y2[3]-y2[0])/2*delta : 
	        			Math.hypot(x2[3]-x2[0], y2[3]-y2[0])/2*Math.sin(angle));	        	
	        	// The rotation aligns the width axis with the side from index 0 to index 1.
	        	angle = corner.angle2D(x2[1], y2[1]);
	
	        	g.rotate(angle, x_center, y_center);
	        	
	        	if (bg != null && hasFace())
		        {
		            g.setColor(bg);
		            GraphicsUtil.fillEllipse(g, x_center, y_center, width, height);
		        }
		        if (hasOutline())
		        {
		
		            if ((renderOpts & PAINT_ANTIALIAS) != 0)
		            {
		                GraphicsUtil.setAntialias(g, true);
		            }
		
		            Color c = isSelected() ? fgHilite : getLineColor();
		            if (c == null)
		            {
		                c = fg;
		            }
		            g.setColor(c);
		
		            double th = getThickness() * Math.abs(trans.getScale());
		
		            BasicStroke stroke = new BasicStroke((float) th,
		                                                 BasicStroke.CAP_SQUARE,
		                                                 BasicStroke.JOIN_MITER);
		
		            Stroke stroke0 = g.getStroke();
		            g.setStroke(stroke);
		            
		            GraphicsUtil.drawEllipse(g, x_center, y_center, width, height);
		
		            if ((renderOpts & PAINT_ANTIALIAS) != 0)
		            {
		                GraphicsUtil.setAntialias(g, false);
		            }
		
		            g.setStroke(stroke0);
		        }
	
	        	// This undoes the rotation at 910 with the same angle and pivot.
	        	g.rotate(-angle, x_center, y_center);	        
	        }        
        }
        // The hilight is drawn after every rotation has been undone, using the converted
        // transform.
        paintHilight(g, trans, renderOpts, fg, fgHilite, bgHilite);
        g.setColor(cc);
    }
    /*-----------------------------------------------------------------*
     *            Serialization
     *-----------------------------------------------------------------*/

    private void writeObject(ObjectOutputStream os) throws IOException
    {
        // Only version 1 is written, because this class adds no fields of its own.
        os.writeByte(1);
    }

    private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException
    {
        int version = is.readByte();
        // Versions 0 and 1 are both accepted, and neither has more data to read.
        if (version > 1)
        {
            throw new IOException("Cannot deserialize bracket object with future version ("+version+")");
        }
    }
}
