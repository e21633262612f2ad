/*
 * Carries out drawing and window requests named by a string in callback, which unpacks an Object
 * array of parameters and passes them to private static helpers. Each geometry helper checks
 * whether the Graphics is a Graphics2D. If it is, the helper builds java.awt.geom shapes at double
 * precision, with stroke control set to STROKE_PURE by beginPureStrokeControl and reset by
 * endPureStrokeControl afterwards. Otherwise it rounds coordinates to ints, calls the plain
 * Graphics method, and prints any Throwable to stderr. The setStroke and setAffineTransform
 * requests return the previous stroke or transform so the caller can put it back later.
 */
package beldetia.marvin.util;

import beldetia.struc.DPoint3;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.net.URL;

/**
 * This class provides an interface for MarvinBeans to draw
 * achiving all benefits of Graphics2D.
 */

public class U12 implements CallbackIface {
    
    /**
     * Performs the drawing operation named by s with the given parameters.
     */
    
    public Object callback(String s, Object params) {
        // Names are compared in a fixed order, and each branch casts params to the layout that
        // name expects. A mismatched layout fails with ClassCastException or
        // ArrayIndexOutOfBoundsException rather than being skipped.
        if(s.equals("drawLineDouble")) {
            // For drawLineDouble, ps[0] is the Graphics and ps[1] holds x1, y1, x2, y2.
            Object[] ps = (Object[])params;
            drawLineDouble((Graphics)ps[0],(double[])ps[1]);
            return null;
        }
        if(s.equals("setStroke")) {
            Object[] ps = (Object[])params;
            Stroke newStroke = null;
            // A Double in ps[1] is a line width, and ps[2] must then be an Integer end cap, used
            // with a miter join. Any other value in ps[1] is cast and used as a complete Stroke.
            if(ps[1]!=null && ps[1] instanceof Double) {
                double d = ((Double)ps[1]).doubleValue();
                int i = ((Integer)ps[2]).intValue();
                newStroke = new BasicStroke((float)d,i,BasicStroke.JOIN_MITER);
            }
            else newStroke = (Stroke) ps[1];
            Graphics2D gd = (Graphics2D)ps[0];
            // Hands back the stroke that was active, so the caller can restore it by sending
            // setStroke again with that Stroke in ps[1].
            Stroke old = gd.getStroke();
            gd.setStroke(newStroke);
            return old;
        }
        if(s.equals("draw2ParallelLines")) {
            Object[] ps = (Object[])params;
            // ps[1] must hold eight values, x1, y1, x2, y2 for each of the two lines.
            draw2ParallelLines((Graphics)ps[0],(double[])ps[1]);
            return null;
        }
        if(s.equals("draw3ParallelLines")) {
            Object[] ps = (Object[])params;
            // ps[1] must hold twelve values, four for each of the three lines.
            draw3ParallelLines((Graphics)ps[0],(double[])ps[1]);
            return null;
        }
        if(s.equals("drawEllipseDouble")) {
            Object[] ps = (Object[])params;
            // ps[1] holds the centre x, centre y, horizontal radius and vertical radius.
            drawEllipseDouble((Graphics)ps[0],(double[])ps[1]);
            return null;
        }
        if(s.equals("fillEllipseDouble")) {
            Object[] ps = (Object[])params;
            fillEllipseDouble((Graphics)ps[0],(double[])ps[1]);
            return null;
        }
        if(s.equals("drawRoundRectDouble")) {
            Object[] ps = (Object[])params;
            drawRoundRectDouble((Graphics)ps[0],(double[])ps[1]);
            return null;
        }
        if(s.equals("fillRoundRectDouble")) {
            Object[] ps = (Object[])params;
            fillRoundRectDouble((Graphics)ps[0],(double[])ps[1]);
            return null;
        }
        if(s.equals("fillRoundRect3D")) {
            Object[] ps = (Object[])params;
            // ps[5] is unboxed into the boolean field parameter, so a null there throws
            // NullPointerException.
            fillRoundRect3D((Graphics)ps[0],
                    (double[])ps[1],
                    (double[])ps[2],
                    (double[])ps[3],
                    (int[])ps[4],
                    (Boolean)ps[5]);
            return null;
        }
        if(s.equals("drawString")) {
            Object[] ps = (Object[])params;
            // This request has its own layout: the text comes first, the Graphics second, and
            // ps[2] is a double[] {x, y} that is narrowed to float.
            String str = (String) ps[0];
            if(!(ps[1] instanceof Graphics2D))
                throw new IllegalArgumentException(ps[1].getClass().getName()+" is not a Graphics2D,"+
                        " drawString(s, float, float) cannot be used");
            ((Graphics2D)ps[1]).drawString(str,
                    (float)((double[])ps[2])[0],(float)((double[])ps[2])[1]);
            return null;
        }
        if(s.equals("drawPolygon")) {
            Object[] ps = (Object[])params;
            // The point count is the first element of an int[] in ps[3], and ps[1] and ps[2] hold
            // the x and y coordinates.
            int np = ((int[])ps[3])[0];
            drawPolygon((Graphics)ps[0],
                    (double[])ps[1],
                    (double[])ps[2],np);
            return null;
        }
        if(s.equals("fillPolygon")) {
            Object[] ps = (Object[])params;
            int np = ((int[])ps[3])[0];
            fillPolygon((Graphics)ps[0],
                    (double[])ps[1],
                    (double[])ps[2],np);
            return null;
        }
        if(s.equals("setTransform")) {
            // Here ps[0] is the AffineTransform and ps[1] the Graphics, the reverse of the drawing
            // requests.
            Object[] ps = (Object[])params;
            if(!(ps[1] instanceof Graphics2D))
                throw new IllegalArgumentException(ps[1].getClass().getName()+" is not a Graphics2D,"+
                        " affine transforms are not supported");
            Graphics2D gd = (Graphics2D)ps[1];
            gd.setTransform((AffineTransform)ps[0]);
            return null;
        }
        if(s.equals("setAffineTransform")) {
            Object[] ps = (Object[])params;
            // vals holds a pivot point (vals[0], vals[1]) followed by the linear part m00, m10,
            // m01, m11.
            double[] vals = (double[])ps[0];
            if(!(ps[1] instanceof Graphics2D))
                throw new IllegalArgumentException(ps[1].getClass().getName()+" is not a Graphics2D,"+
                        " affine transforms are not supported");
            Graphics2D gd = (Graphics2D)ps[1];
            // The translation is chosen so the pivot maps onto itself. Example: vals = {10, 20, 2,
            // 0, 0, 2} gives tx = 10 - 20 = -10 and ty = 20 - 40 = -20, so (10, 20) goes to (20 -
            // 10, 40 - 20) = (10, 20), a scale by 2 about that point.
            AffineTransform nat = new AffineTransform(
                    vals[2], vals[3], vals[4], vals[5],
                    vals[0] - vals[0] * vals[2] - vals[1] * vals[4],
                    vals[1] - vals[0] * vals[3] - vals[1] * vals[5]);
            AffineTransform at = gd.getTransform();
            // With preConcatenate, points pass through the new matrix first and the existing
            // transform second. The new operation therefore works in the current user coordinates.
            nat.preConcatenate(at);
            gd.setTransform(nat);
            // Returns the transform in place before the change, which the caller can pass back
            // through setTransform to undo it.
            return at;
        }
        if(s.equals("antialias")) {
            Object[] ps = (Object[])params;
            if(!(ps[1] instanceof Graphics2D))
                throw new IllegalArgumentException(ps[1].getClass().getName()+" is not a Graphics2D,"+
                        " antialiasing is not supported");
            // One flag switches shape antialiasing and text antialiasing together.
            boolean b = ((Boolean)ps[0]).booleanValue();
            Graphics2D gd = (Graphics2D)ps[1];
            gd.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    b ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
            gd.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    b ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
            return null;
        }
        if (s.equals("unminimizeFrame")) {
            ((Frame)params).setState(Frame.NORMAL);
            return null;
        }
        if (s.equals("createCursor")) {
            Object[] ps = (Object[])params;
            URL url = (URL) ps[0];
            Component c = (Component) ps[1];
            Toolkit t = c.getToolkit();
            Image img = t.getImage(url);
            // waitForAll blocks until the image has loaded, so getWidth and getHeight return real
            // sizes for the hotspot. That hotspot is the image centre, so a 32x32 image gives (16,
            // 16).
            MediaTracker tracker = new MediaTracker(c);
            tracker.addImage(img, 0);
            try {
                tracker.waitForAll();
                return t.createCustomCursor(img, new Point(img.getWidth(null)/2, img.getHeight(null)/2), "custom");
        } catch (Exception ex) {
            // An interrupted wait or a failed cursor creation is printed and reported to the
            // caller as a null result.
            ex.printStackTrace();
            return null;
        }
        }
        // Unrecognized request names do nothing and return null.
        return null;
    }
    
    /**
     * The first i points are used on both paths.
     */
    private static void fillPolygon(Graphics graphics, double[] d, double[] d1, int i) {
        // d holds the x values and d1 the y values, and only their first i entries are used. The
        // Graphics2D branch reads index 0 unconditionally, so i must be at least 1, and fill
        // closes the path on its own.
        if(graphics instanceof Graphics2D)  {
            Graphics2D gdd = (Graphics2D)graphics;
            Object aa = beginPureStrokeControl(gdd);
            GeneralPath pa = new GeneralPath();
            pa.moveTo((float)d[0],(float)d1[0]);
            for(int j = 1;j < i; j++) pa.lineTo((float)d[j],(float)d1[j]);
            gdd.fill(pa);
            endPureStrokeControl(gdd,aa);
        } else  {
            // In the plain Graphics branch, each coordinate is rounded to the nearest pixel, so
            // 2.5 becomes 3 and -2.5 becomes -2.
            int[] nx = new int[i];
            int[] ny = new int[i];
            for(int j = 0; j < i; j++) {
                nx[j] = (int) Math.round(d[j]);
                ny[j] = (int) Math.round(d1[j]);
            }
            try {
                // The outline is drawn before the fill so the filled area also covers the boundary
                // pixels that drawPolygon touches.
                graphics.drawPolygon(nx, ny, i);
                graphics.fillPolygon(nx, ny, i);
            } catch(Throwable t) {
                System.err.println("Graphics.fillPolygon bug  " + t.getMessage());
            }
        }
    }
    
    /**
     * Draws a polyline through the first i points of d (x values) and d1 (y values), in the same
     * two ways as fillPolygon.
     */
    private static void drawPolygon(Graphics graphics, double[] d, double[] d1, int i) {
        if(graphics instanceof Graphics2D)  {
            Graphics2D gdd = (Graphics2D)graphics;
            Object aa = beginPureStrokeControl(gdd);
            GeneralPath pa = new GeneralPath();
            pa.moveTo((float)d[0],(float)d1[0]);
            for(int j = 1;j < i; j++) {
                pa.lineTo((float)d[j],(float)d1[j]);
            }
            gdd.draw(pa);
            endPureStrokeControl(gdd,aa);
        }  else  {
            int[] nx = new int[i];
            int[] ny = new int[i];
            for(int j = 0; j < i; j++) {
                nx[j] = (int) Math.round(d[j]);
                ny[j] = (int) Math.round(d1[j]);
            }
            try {
                graphics.drawPolygon(nx, ny, i);
            } catch(Throwable t) {
                System.err.println("Graphics.drawPolygon bug  " + t.getMessage());
            }
        }
    }
    
    /**
     * If any of the four coordinates is NaN, nothing is drawn and no error is raised.
     */
    private static void drawLineDouble(Graphics graphics,double[] d) {
        if(Double.isNaN(d[0]) || Double.isNaN(d[1]) || Double.isNaN(d[2]) || Double.isNaN(d[3])) return;
        if(graphics instanceof Graphics2D) {
            Graphics2D gdd = (Graphics2D)graphics;
            // The antialias hint is read here because the thin-stroke widening below applies only
            // when antialiasing is off.
            Object antiAlias = gdd.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            Object aa = beginPureStrokeControl(gdd);
            // The line counts as a single point when both ends share a pixel by truncation or by
            // rounding. (3.2, 5.7)-(3.8, 5.1) passes by truncation, and (2.9, 4.0)-(3.2, 4.4)
            // fails by truncation (2 vs 3) but passes by rounding.
            boolean oneLine =
                    (((int)d[0] == (int)d[2]) && ((int)d[1] == (int)d[3])) ||
                    (Math.round(d[0]) == Math.round(d[2])) && (Math.round(d[1]) == Math.round(d[3]))
                    ;
            Stroke bs = gdd.getStroke();
            Stroke lineStroke = bs;
            // a degenerate (point-like) line needs a slightly wider stroke to be visible
            if(antiAlias == RenderingHints.VALUE_ANTIALIAS_OFF
                    && oneLine && bs!=null && bs instanceof BasicStroke
                    && ((BasicStroke)bs).getLineWidth() <= 1.0f) {
                BasicStroke basic = (BasicStroke)bs;
                int cap = basic.getEndCap();
                int join = basic.getLineJoin();
                float miterLimit = basic.getMiterLimit();
                float dashes[] = basic.getDashArray();
                float dashPhase = basic.getDashPhase();
                
                // Cap, join, miter limit and dash pattern are copied so that only the width
                // changes, to just above 1.
                lineStroke = new BasicStroke(1.000001f, cap, join, miterLimit, dashes, dashPhase);
                gdd.setStroke(lineStroke);
            }
            
            // When Environment.MACOS is true, a single-point line is filled as the outline of its
            // stroked shape instead of being drawn.
            if(oneLine && Environment.MACOS)
                gdd.fill(lineStroke.createStrokedShape(new Line2D.Double(d[0],d[1],d[2],d[3])));
            else
                gdd.draw(new Line2D.Double(d[0],d[1],d[2],d[3]));
            
            // The original stroke is put back only if it was replaced, so other callers see the
            // Graphics2D unchanged.
            if(lineStroke != bs)
                gdd.setStroke(bs);
            
            endPureStrokeControl(gdd,aa);
        } else {
            // Without Graphics2D the line is rounded to int endpoints, and the NaN check above
            // still applies.
            drawLines1(graphics, d);
        }
    }
    
    /**
     * d must hold eight values. The plain Graphics branch hands all of them to drawLines1 as two
     * separate lines.
     */
    private static void draw2ParallelLines(Graphics graphics, double[] d) {
        if(graphics instanceof Graphics2D) {
            draw2ParallelLines((Graphics2D)graphics, d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7]);
        } else {
            drawLines1(graphics, d);
        }
    }
    
    /**
     * A NaN in any of the eight coordinates skips both lines, not only the one it belongs to.
     */
    private static void draw2ParallelLines(Graphics2D gdd, double f1, double f2, double f3, double f4, double f5, double f6, double f7, double f8)	{
        if(Double.isNaN(f1) || Double.isNaN(f2) || Double.isNaN(f3) || Double.isNaN(f4) || Double.isNaN(f5) || Double.isNaN(f6) || Double.isNaN(f7) || Double.isNaN(f8)) return;
        Object aa = beginPureStrokeControl(gdd);
        gdd.draw(new Line2D.Double(f1, f2, f3, f4));
        gdd.draw(new Line2D.Double(f5, f6, f7, f8));
        endPureStrokeControl(gdd,aa);
    }
    
    /**
     * d must hold twelve values, describing three lines of four coordinates each.
     */
    private static void draw3ParallelLines(Graphics graphics, double[] d) {
        if(graphics instanceof Graphics2D)  {
            draw3ParallelLines((Graphics2D)graphics,
                    d[0], d[1], d[2], d[3],
                    d[4], d[5], d[6], d[7],
                    d[8], d[9], d[10], d[11]);
        }   else {
            drawLines1(graphics, d);
        }
    }
    
    private static void draw3ParallelLines(Graphics2D gdd,
                                    double f1,double f2,
                                    double f3,double f4,
                                    double f5,double f6,
                                    double f7,double f8,
                                    double f9,double f10,
                                    double f11,double f12) {
        // A NaN anywhere among the twelve values suppresses all three lines.
        if(Double.isNaN(f1) || Double.isNaN(f2) || Double.isNaN(f3) || Double.isNaN(f4)||
                Double.isNaN(f5) || Double.isNaN(f6) || Double.isNaN(f7) || Double.isNaN(f8)||
                Double.isNaN(f9) || Double.isNaN(f10) || Double.isNaN(f11) || Double.isNaN(f12)) return;
        Object aa = beginPureStrokeControl(gdd);
        gdd.draw(new Line2D.Double(f1,f2,f3,f4));
        gdd.draw(new Line2D.Double(f5,f6,f7,f8));
        gdd.draw(new Line2D.Double(f9,f10,f11,f12));
        endPureStrokeControl(gdd,aa);
    }
    
    private static void drawEllipseDouble(Graphics graphics, double[] d) {
        // f1 and f2 are the centre and f3 and f4 the radii. The bounding box starts at (f1 - f3,
        // f2 - f4) and spans 2*f3 by 2*f4.
        double f1 = d[0], f2 = d[1];
        double f3 = d[2], f4 = d[3];
        if(graphics instanceof Graphics2D) {
            Graphics2D gdd = (Graphics2D)graphics;
            Object aa = beginPureStrokeControl(gdd);
            gdd.draw(new Ellipse2D.Double(f1 - f3, f2 - f4, 2*f3, 2*f4));
            endPureStrokeControl(gdd,aa);
        } else  {
            // Rounding the edges rather than the size puts each edge on its nearest pixel. With
            // centre 10.4 and radius 2.3, left is round(8.1) = 8, right is round(12.7) = 13, and
            // the width is 5.
            int left = (int) Math.round(f1 - f3);
            int top = (int) Math.round(f2 - f4);
            int right = (int) Math.round(f1 + f3);
            int bottom = (int) Math.round(f2 + f4);
            try {
                graphics.drawOval(left, top, right - left, bottom - top);
            } catch(Throwable t) {
                System.err.println("Graphics.drawOval bug  " + t.getMessage());
            }
        }
    }
    
    private static void fillEllipseDouble(Graphics graphics, double[] d) {
        double f1 = d[0], f2 = d[1];
        double f3 = d[2], f4 = d[3];
        if(graphics instanceof Graphics2D) {
            Graphics2D gdd = (Graphics2D)graphics;
            Object aa = beginPureStrokeControl(gdd);
            gdd.fill(new Ellipse2D.Double(f1 - f3, f2 - f4, 2*f3, 2*f4));
            endPureStrokeControl(gdd,aa);
        } else  {
            // The same edge rounding as drawEllipseDouble, here for a filled oval.
            int left = (int) Math.round(f1 - f3);
            int top = (int) Math.round(f2 - f4);
            int right = (int) Math.round(f1 + f3);
            int bottom = (int) Math.round(f2 + f4);
            try {
                graphics.fillOval(left, top, right - left, bottom - top);
            } catch(Throwable t) {
                System.err.println("Graphics.fillOval bug  " + t.getMessage());
            }
        }
    }
    
    private static void drawRoundRectDouble(Graphics graphics, double[] d) {
        // d holds x, y, width, height, arc width and arc height, in the order RoundRectangle2D and
        // drawRoundRect both take.
        double f1 = d[0], f2 = d[1];
        double f3 = d[2], f4 = d[3];
        double f5 = d[4], f6 = d[5];
        if(graphics instanceof Graphics2D)  {
            Graphics2D gdd = (Graphics2D)graphics;
            Object aa = beginPureStrokeControl(gdd);
            gdd.draw(new RoundRectangle2D.Double(f1, f2, f3, f4, f5, f6));
            endPureStrokeControl(gdd,aa);
        }  else  {
            int x = (int) Math.round(f1);
            int y = (int) Math.round(f2);
            int w = (int) Math.round(f3);
            int h = (int) Math.round(f4);
            int a = (int) Math.round(f5);
            int b = (int) Math.round(f6);
            try {
                graphics.drawRoundRect(x, y, w, h, a, b);
            } catch(Throwable t) {
                System.err.println("Graphics.drawRoundRect bug  " + t.getMessage());
            }
        }
    }
    
    private static void fillRoundRectDouble(Graphics graphics, double[] d) {
        // The same six-value layout as drawRoundRectDouble, filled instead of outlined.
        double f1 = d[0], f2 = d[1];
        double f3 = d[2], f4 = d[3];
        double f5 = d[4], f6 = d[5];
        if(graphics instanceof Graphics2D)  {
            Graphics2D gdd = (Graphics2D)graphics;
            Object aa = beginPureStrokeControl(gdd);
            gdd.fill(new RoundRectangle2D.Double(f1, f2, f3, f4, f5, f6));
            endPureStrokeControl(gdd,aa);
        }  else  {
            int x = (int) Math.round(f1);
            int y = (int) Math.round(f2);
            int w = (int) Math.round(f3);
            int h = (int) Math.round(f4);
            int a = (int) Math.round(f5);
            int b = (int) Math.round(f6);
            try {
                graphics.fillRoundRect(x, y, w, h, a, b);
            } catch(Throwable t) {
                System.err.println("Graphics.fillRoundRect bug  " + t.getMessage());
            }
        }
    }

	private static void fillRoundRect3D(
                                        Graphics gd,
                                        double[] d,
                                        double[] x,
                                        double[] y,
                                        int[] t,
                                        boolean field)	{
		// f1 and f2 feed the arc size factors (and the integer base radius in the fallback), f3
		// and f4 are the width and height, and f5 and f6 are two angles in radians. x and y hold
		// the four corner points, and t holds {dir, type}.
		double f1 = d[0], f2 = d[1];
		double f3 = d[2], f4 = d[3];
		double f5 = d[4], f6 = d[5];

		int dir = t[0];
		int type = t[1];

		if(gd instanceof Graphics2D)	{
			Graphics2D gdd = (Graphics2D)gd;
			Object aa = beginPureStrokeControl(gdd);
			GeneralPath gp = new GeneralPath();
			Shape[] arcs = new Shape[4];
			int dir1 = -1;
			int dir2 = 1;
			// Across the loop, dir1 and dir2 take the sign pairs (-1, 1), (1, 1), (1, -1), (-1,
			// -1) for indices 0 to 3. That gives a different sign pair for each corner.
			for(int i = 0; i < 4; i++)	{
				arcs[i] = create3DArc(gdd,f1,f2,f3,f4,x[i],y[i],i,field,dir,type,dir1,dir2,f5,f6);
				dir1 = dir2;
				if(i == 1)	dir2 = -dir2;
			}
			// Joining with connect = true adds a straight edge from each arc's end to the next
			// arc's start. dir picks the order so the outline runs one way around, and closePath
			// adds the last edge.
			if(dir == 1)
				for(int j = 0; j < 4; j++)	gp.append(arcs[j],true);
			else
				for(int j = 3; j >=0; j--)	gp.append(arcs[j],true);
			gp.closePath();
			gdd.fill(gp);
			endPureStrokeControl(gdd,aa);
		} else	{
			// The plain Graphics branch rounds every value to int, including the two angles,
			// before passing them to fillIntRoundRect3D.
			int xx = (int)Math.round(f1), yy = (int)Math.round(f2);
			int w = (int)Math.round(f3), h = (int)Math.round(f4);
			int a = (int)Math.round(f5), b = (int)Math.round(f6);
			int[] xa = new int[x.length], ya = new int[y.length];
			for(int i = 0; i < x.length; i++)	xa[i] = (int) Math.round(x[i]);
			for(int i = 0; i < y.length; i++)	ya[i] = (int) Math.round(y[i]);
			try	{
				fillIntRoundRect3D(gd, xx, yy, xa, ya, w, h, a, b, dir, type);
			}
			catch(Throwable tt)	{
				System.err.println("Graphics.fillPolygon or Graphics.fillArc bug  "
							   + tt.getMessage());
			}
		}
	}

	/**
	 * Builds the arc for one corner. Its axes come from the angle sum and from sx and sy, are
	 * shrunk to fit w by h, and the arc is placed at (x, y) and rotated about that point.
	 */
	private static Shape create3DArc(
								Graphics2D gd,
								double sx,double sy,double w,double h,
								double x, double y, int index,
                                    boolean field,
								int dir, int type,
								int dir1, int dir2,
								double a0, double a)	{
		// Even indices mirror the angle. When a0 + a = 0.5, index 0 gets phi = PI - 0.5, about
		// 2.64, and index 1 gets 0.5.
		double phi = (index & 1) == 0 ? Math.PI - (a0 + a) : (a0 + a);
		// The sine term runs from 0.5 to 1, so b2 lies between 12.5*sy and 25*sy, and a2 scales
		// the same way with sx.
		double b2 = sy * 25 * (0.5 + Math.abs(Math.sin(phi) / 2));
		double a2 = sx * 25 * (0.5 + Math.abs(Math.sin(phi) / 2));
		// Oversized axes are clamped while keeping their ratio. Without field, b2 is fitted to h
		// and a2 to w, and with field the roles swap. Example: h = 20, b2 = 15, a2 = 30 gives a2 =
		// 20 and b2 = 10.
		if(h < 2 * b2 && ! field)	{
			a2 = h / (b2 * 2) * a2;
			b2 = h / 2;
		}
		if(w < 2 * a2 && ! field)	{
			b2 = w / (a2 * 2) * b2;
			a2 = w / 2;
		}
		if(h < 2 * a2 && field)	{
			b2 = h / (a2 * 2) * b2;
			a2 = h / 2;
		}
		if(w < 2 * b2 && field)	{
			a2 = w / (b2 * 2) * a2;
			b2 = w / 2;
		}

		// The point at angle phi on a circle of radius b2.
		double xe = b2 * Math.cos(phi),
			ye = b2 * Math.sin(phi);

		double yz = Math.abs(a2 * ye / (a2 + xe));
		double yk = (a2 + a2 * (a2 - xe) / (a2 + xe)) / 2;
		// Math.abs keeps the square root's argument non-negative, so xk cannot turn NaN from a
		// negative operand.
		double xk = Math.sqrt(Math.abs(yk * yk - yk * ((b2 - yz / Math.sin(phi)) * Math.cos(phi))));

		// With field set, dir2 becomes -dir1 and even indices flip dir1. For index 0, (-1, 1)
		// becomes (1, 1). a0 is replaced by -a, which changes the rotation below.
		if(field)	{
			dir2 -= dir1 + dir2;
			dir1 += ((index & 1) - 1) * dir1 * 2;
			a0 = -a;
		}

		// DPoint3.angle2D's result is treated as radians and turned into degrees for the arc
		// extent.
		DPoint3 p1 = new DPoint3(x + dir1 * dir * a2, y + dir2 * yz, 0);
		double a4 = p1.angle2D(x + dir1 * dir * xe, y + dir2 * ye);
		a4 = Math.toDegrees(a4);

		double al3;

		// The sign of a4 chooses the formula, and dir1, dir2, dir and type set the sign of the
		// extent al3.
		if(a4 > 0)
			al3 = 90 + dir1 * dir2 * dir * (((1 - dir1) / 2 + dir1 * type) * 180 - a4) * Math.E;
		else
			al3 = 90 - dir1 * dir2 * dir * (((1 - dir1) / 2 + dir1 * type) * 180 + a4) * Math.E;
		// Even corners with phi below 1.1 are scaled by 0.89. Together with the next two checks,
		// every index from 0 to 3 is scaled by 0.83 when phi exceeds 2.6.
		if(index == 0 || index == 2)		{
			if(phi < 1.1) al3 *= 0.89;
		}
		if(index == 1 || index == 3)		{
			if(phi > 2.6) al3 *= 0.83;
		}
		if(index == 0 || index == 2)		{
			if(phi > 2.6) al3 *= 0.83;
		}
		AffineTransform mat = gd.getTransform();
		AffineTransform mat1 = new AffineTransform();
		// Rotates by -dir * a0 radians about the corner point (x, y).
		mat1.setToRotation(- dir * a0,x,y);
		mat.rotate(- dir * a0,x,y);

		// The box is 2*xk wide and 2*yz high, with its top at y when dir2 is 1 and at y - 2*yz
		// when dir2 is -1. OPEN leaves no chord, so only the arc itself reaches the path.
		return mat1.createTransformedShape(new Arc2D.Double(x + dir1 * dir * a2 - xk, y + (dir2 - 1) * yz, 2 * xk, 2 * yz,
			dir2 * 90 - (dir1 * (dir1 + dir2) / 2 - dir1 * dir2 * type) * al3, al3, Arc2D.OPEN));
	}

	/**
	 * a and b arrive already rounded to whole radians, and xpos and ypos are the rounded f1 and
	 * f2. The method fills an eight-point polygon through the corners, then four pie arcs that
	 * round them off.
	 */
	private static void fillIntRoundRect3D(Graphics g1, int xpos, int ypos,
									  int[] x, int[] y, int broad, int heigh, int a, int b, int dir, int type)	{
		double[] xx = new double[2], yy = new double[2];
		// The base radius is 25 times the smaller of xpos and ypos.
		double r = (ypos < xpos ? ypos * 25 : xpos * 25);
		double p1 = (Math.PI - (a + b)) / 2;
		double p, r1, r2;
		if(p1 != Math.PI / 2 && p1 != -Math.PI / 2)
			r1 = r * Math.abs(Math.tan(p1));
		else
			r1 = r;
		// (a + b) / 2 is integer division before widening, so a + b = 3 gives p = 1.0.
		p = (a + b) / 2;
		if(p != Math.PI / 2 && p != -Math.PI / 2)
			r2 = r * Math.abs(Math.tan(p));
		else
			r2 = r;
		// p2 is the largest radius allowed by the smaller side. If r1 or r2 exceeds it, that
		// radius drops to p2 - 0.5, and r and the other radius are recomputed through the same
		// tangent ratios.
		double p2 = Math.min(heigh * Math.sin(2 * p),broad * Math.sin(2 * p));
		if(p2 < r1)	{
			r1 = p2 - 0.5;
			if(p1 != Math.PI / 2 && p1 != -Math.PI / 2)
				r = r1 / Math.abs(Math.tan(p1));
			else
				r = r1;
			if(p != Math.PI / 2 && p != -Math.PI / 2)
				r2 = r * Math.abs(Math.tan(p));
			else
				r2 = r;
		}
		if(p2 < r2)	{
			r2 = p2 - 0.5;
			if(p != Math.PI / 2 && p != -Math.PI / 2)
				r = r2 / Math.abs(Math.tan(p));
			else
				r = r2;
			if(p1 != Math.PI / 2 && p1 != -Math.PI / 2)
				r1 = r * Math.abs(Math.tan(p1));
			else
				r1 = r;
		}
		
		// Offsets of length r along angles a and b, added to or subtracted from each corner.
		xx[0] = r * Math.cos(a);
		yy[0] = r * Math.sin(a);
		xx[1] = r * Math.cos(b);
		yy[1] = r * Math.sin(b);

		double[][] xk = new double[4][2];
		double[][] yk = new double[4][2];
		int i1 = 1;
		// The pass with k = 0 handles corners 0 and 1 with i1 = 1, and the pass with k = 2 handles
		// corners 2 and 3 with i1 = -1. The first offset is flipped in x for the first corner of
		// each pair and in y for the second.
		for(int k = 0; k <= 2; k += 2)	{
			for(int i = 0; i < 2; i++)
				for(int j = 0; j < 2; j++)	{
					xk[j + k][i] = x[j + k] + dir * i1 * xx[i];
					yk[j + k][i] = y[j + k] + i1 * yy[i];
					if(j == 0 && i == 0)	xk[j + k][i] = x[j + k] - dir * i1 * xx[i];
					if(j == 1 && i == 0)	yk[j + k][i] = y[j + k] - i1 * yy[i];
				}
			i1 = -i1;
		}

		// Two vertices per corner, taken in corner order 0, 1, 2, 3, with the first and second
		// offsets alternating so the outline does not cross itself.
		int[] xn = new int[8];
		int[] yn = new int[8];
		xn[0] = (int)Math.round(xk[0][0]);
		yn[0] = (int)Math.round(yk[0][0]);
		xn[1] = (int)Math.round(xk[1][0]);
		yn[1] = (int)Math.round(yk[1][0]);
		xn[2] = (int)Math.round(xk[1][1]);
		yn[2] = (int)Math.round(yk[1][1]);
		xn[3] = (int)Math.round(xk[2][1]);
		yn[3] = (int)Math.round(yk[2][1]);
		xn[4] = (int)Math.round(xk[2][0]);
		yn[4] = (int)Math.round(yk[2][0]);
		xn[5] = (int)Math.round(xk[3][0]);
		yn[5] = (int)Math.round(yk[3][0]);
		xn[6] = (int)Math.round(xk[3][1]);
		yn[6] = (int)Math.round(yk[3][1]);
		xn[7] = (int)Math.round(xk[0][1]);
		yn[7] = (int)Math.round(yk[0][1]);
		g1.fillPolygon(xn,yn,8);

		// Corners 0 and 2 get pie arcs of diameter 2*r1 that sweep PI - 2*p1, converted to degrees
		// because fillArc takes degrees.
		int d = (int) Math.round(2 * r1);
		double p3 = (dir == 1 ? a : b);
		int angle = (int) Math.round(Math.toDegrees(Math.PI - 2 * p1));
		int start = (int) Math.round(Math.toDegrees(p3 + 2 * p1 - 0.5 * Math.PI));
		g1.fillArc((int)Math.round(xk[0][0] + r1 * dir * Math.sin(a) - r1),
					(int)Math.round(yk[0][0] + r1 * Math.cos(a) - r1),d,d,start,angle);
		g1.fillArc((int)Math.round(xk[2][0] - r1 * dir * Math.sin(a) - r1),
					(int)Math.round(yk[2][0] - r1 * Math.cos(a) - r1),d,d,
					(int)Math.round(Math.toDegrees(p3 + 2 * p1 + 0.5 * Math.PI)),angle);

		// Corners 1 and 3 use radius r2 and a sweep of PI - 2*p. type moves their start angle by
		// half a turn.
		d = (int) Math.round(2 * r2);
		angle = (int) Math.round(Math.toDegrees(Math.PI - 2 * p));
		g1.fillArc((int)Math.round(xk[1][0] + r2 * dir * Math.sin(a) - r2),
					(int)Math.round(yk[1][0] + r2 * Math.cos(a) - r2),d,d,
					(int)Math.round(Math.toDegrees((1 - type) * Math.PI + 0.5 * Math.PI + p3)),angle);
		g1.fillArc((int)Math.round(xk[3][0] - r2 * dir * Math.sin(a) - r2),
					(int)Math.round(yk[3][0] - r2 * Math.cos(a) - r2),d,d,
					(int)Math.round(Math.toDegrees(type * Math.PI + 0.5 * Math.PI + p3)),angle);
	} 

	/**
		Sets the KEY_STROKE_CONTROL hint to STROKE_PURE and returns the value
		to be restored by endPureStrokeControl.
	 */
	private static Object beginPureStrokeControl(Graphics2D gdd) {
		Object oldHint;
		RenderingHints hs = gdd.getRenderingHints();
		// Every helper in this class pairs this call with endPureStrokeControl, passing along the
		// value returned here once drawing is done.
		if(hs.containsKey(RenderingHints.KEY_STROKE_CONTROL)) {
			oldHint = gdd.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
			gdd.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,RenderingHints.VALUE_STROKE_PURE);
		}
		else {
			// add hint if not present
			RenderingHints h = new RenderingHints(
					RenderingHints.KEY_STROKE_CONTROL,
					RenderingHints.VALUE_STROKE_PURE);
			// addRenderingHints merges the new key into the existing hints instead of replacing
			// them.
			gdd.addRenderingHints(h);
			oldHint = gdd.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
		}
		return oldHint;
	}
	
	/**
	 * Sets the stroke-control hint back to whatever beginPureStrokeControl returned.
	 */
	private static void endPureStrokeControl(Graphics2D gdd,Object oldHint) {
		gdd.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,oldHint);
	}
	
	/**
	 * vals is read in groups of four as x1, y1, x2, y2. Indexing happens before the try, so a
	 * short final group throws out of the loop. A failure inside drawLine is printed, and the
	 * remaining lines still draw.
	 */
	private static void drawLines1(Graphics gdd, double[] vals) {
		for(int i = 0; i < vals.length; i += 4) {
			int x1 = (int) Math.round(vals[i  ]);
			int y1 = (int) Math.round(vals[i+1]);
			int x2 = (int) Math.round(vals[i+2]);
			int y2 = (int) Math.round(vals[i+3]);
			
			try {
				gdd.drawLine(x1, y1, x2, y2);
			} catch(Throwable t) {
				System.err.println("Graphics.drawLine1 bug " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + t.getMessage());
			}
		}
	}
	
	/**
	 * True for any Graphics2D except one whose class name exactly matches Batik's SVGGraphics2D.
	 * Subclasses of that class still count as Graphics2D.
	 */
	public static boolean isGraphics2D(Graphics graphics) {
		return (graphics instanceof Graphics2D) && !graphics.getClass().getName().equals("org.apache.batik.svggen.SVGGraphics2D");
	}
}
