/*
 * Static helpers draw text and shapes with double coordinates, adjust fonts and set strokes,
 * antialiasing and transforms on an AWT Graphics. A class initializer tries once to load a helper
 * implementing CallbackIface by reflection. When that helper loads, each drawing or state call is
 * forwarded to its callback with an operation name and a packed Object array; otherwise
 * coordinates are rounded to integers and drawn with the basic Graphics methods. The font and
 * metric helpers call the newer Font and FontMetrics methods reflectively and fall back to integer
 * sizes and widths when a call fails. The parallel-line and 3D round-rectangle fallbacks realign
 * or build their geometry in private helpers before drawing.
 */
package beldetia.marvin.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

public class GraphicsUtil {
    /**
     * End-cap codes passed through to the helper's "setStroke" callback; setStroke(g, lineWidth)
     * uses CAP_SQUARE.
     */
    public static final int CAP_BUTT = 0;
    public static final int CAP_ROUND = 1;
    public static final int CAP_SQUARE = 2;
    
    /**
     * Set once in the static initializer and null when the version starts with 1.0 or 1.1 or when
     * loading fails; every drawing method tests it to choose between the callback and the integer
     * path.
     */
    private static CallbackIface JAVA12UTIL;
    
    static {
        //use Java 1.2 graphics if version is 1.2 and later
        String version = System.getProperty("java.version");
        String os = System.getProperty("os.name");
        boolean applet = System.getProperty("java.vendor").equals("Netscape Communications Corporation");

        //jdk1.1 OR 1.0 - by default: no 1.2 graphics
        if (version.startsWith("1.0") || version.startsWith("1.1")) {
            JAVA12UTIL = null;
        } else {
            CallbackIface util = null;
            // Any failure to find, instantiate or cast the class is swallowed, leaving util null
            // so the integer fallbacks are used.
            try {
                util = (CallbackIface)Class.forName("beldetia.marvin.util.U12").newInstance();
            } catch (Exception ex) {
            }
            JAVA12UTIL = util;
        }
       
    }

    /**
     * Builds the font at the rounded integer size and sends only a fractional size on through
     * deriveFont. For example, 12.0 returns the size-12 font directly, while 12.5 builds size 13
     * (Math.round) and derives 12.5 from it.
     */
    public static Font newFont(String fontFamily, int fontStyle, float fontSize) {
        float rounded = Math.round(fontSize);
        Font newFont = new Font(fontFamily, fontStyle, (int)rounded);
        if (rounded == fontSize) {
            return newFont;
        }
        return deriveFont(newFont, fontSize);
    }
    
    /**
     * A scale of exactly 1 returns the same instance; otherwise the float size is multiplied, so
     * size 10 with scale 1.5 asks deriveFont for 15.
     */
    public static Font scaleFont(Font font, double scale) {
        if (scale == 1) {
            return font;
        }
        float newSize = (float)(getSizeFloat(font) * scale);
        return deriveFont(font, newSize);
    }

    /**
     * Returns the same font when its float size already matches. Otherwise Font.deriveFont(float)
     * is called reflectively. If that fails the size is rounded, and a new Font from name and
     * style is built only when the integer size changes, so asking for 11.6 on a size-12 font
     * keeps the original.
     */
    public static Font deriveFont(Font font, float newSize) {
        if (getSizeFloat(font) == newSize) {
            return font;
        }
        Font newFont;
        try {
            newFont = (Font)Font.class.getMethod("deriveFont",new Class[]{Float.TYPE}).invoke(font,new Object[]{new Float(newSize)});
        } catch (Exception ex) {
            int rounded = Math.round(newSize);
            if (font.getSize() == rounded) {
                newFont = font;
            } else {
                newFont = new Font(font.getName(), font.getStyle(), rounded);
            }
        }
        return newFont;
    }

    /**
     * Reflective Font.getFamily; on any failure the font name is returned instead.
     */
    public static String getFontFamily(Font font) {
        try {
            return (String)Font.class.getMethod("getFamily",new Class[]{}).invoke(font,new Object[]{});
        } catch (Exception ex) {
            return font.getName();
        }
    }
    
    /**
     * Reflective getSize2D keeps fractional sizes; with the integer fallback, deriveFont and
     * scaleFont work from whole sizes.
     */
    public static float getSizeFloat(Font font) {
        try {
            return ((Float)Font.class.getMethod("getSize2D",new Class[]{}).invoke(font, new Object[]{})).floatValue();
        } catch (Exception ex) {
            return font.getSize();
        }
    }
    
    /**
     * Width from reflective getStringBounds, which can be fractional; on failure the integer
     * stringWidth is used.
     */
    public static double doubleStringWidth(FontMetrics fm, String text, Graphics g) {
        try {
            Object bounds = FontMetrics.class.getMethod("getStringBounds",new Class[]{String.class,Graphics.class}).invoke(fm,new Object[]{text,g});
            return ((Rectangle2D)bounds).getWidth();
        } catch (Exception ex) {
            return (double)fm.stringWidth(text);
        }
    }

    /** Turn antialias on/off.<br>
      Works on java 1.2 only.
     */
    public static void setAntialias(Graphics g, boolean onOff) {
        // Argument order differs between callbacks (here the flag first and Graphics second), so
        // each packed array must match what the helper unpacks for that operation name.
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("antialias", new Object[] {onOff ? Boolean.TRUE : Boolean.FALSE, g});
        }
    }
    
    /** use java 1.2 graphics to set stroke, returns original stroke (java 1.2 only)
     */
    public static Object setStroke(Graphics g, Object newStroke) {
        if (JAVA12UTIL != null) {
            // Returns whatever the callback returns; null without a helper.
            return JAVA12UTIL.callback("setStroke", new Object[] {g, newStroke});
        }
        return null;
    }
    public static Object setStroke(Graphics g, double lineWidth) {
        return setStroke(g, lineWidth, GraphicsUtil.CAP_SQUARE);
    }
    public static Object setStroke(Graphics g, double lineWidth, int endCap) {
        if (JAVA12UTIL != null) {
            // Width and cap are boxed so they fit in the Object array.
            return JAVA12UTIL.callback("setStroke", new Object[] {g, new Double(lineWidth), new Integer(endCap)});
        }
        return null;
    }
    /** use java 1.2 graphics to set transformation matrix (java 1.2 only)
     */
    public static void setTransform(Graphics g, Object transform) {
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("setTransform", new Object[] {transform, g});
        }
    }
    /** use java 1.2 graphics to set affine transformation matrix (java 1.2 only), returns previous transformation matrix
     */
    public static Object setAffineTransform(Graphics g, 
                                        double xScale, double xScew, double yScew, double yScale, double xTranslate, double yTranslate) {
        // The six values are packed in the order xScale, xScew, yScew, yScale, xTranslate,
        // yTranslate; null is returned without a helper.
        if (JAVA12UTIL != null) {
            return JAVA12UTIL.callback("setAffineTransform", 
                                 new Object[] {new double[] {xScale, xScew, yScew, yScale, xTranslate, yTranslate}, g});
        }
        return null;
    }
    /** use java 1.2 graphics to draw string, falls back to integer coordinates otherwise.
      If backColor is not null, the text background is filled with it first.
     */
    public static void drawString(Graphics g, Color backColor, String text, double x, double y) {
        // The background box runs from ascent above the baseline y to descent below it and uses
        // the integer stringWidth; with y=20, ascent 10 and descent 3 it starts at row 10 with
        // height 13.
        if (backColor != null) {
            Color currentColor = g.getColor();
            FontMetrics fm = g.getFontMetrics();
            int ascent = fm.getAscent();
            int descent = fm.getDescent();
            int width = fm.stringWidth(text);
            
            g.setColor(backColor);
            g.fillRect((int)Math.round(x), (int)Math.round(y - ascent), width, ascent + descent);
            // The saved color is restored so the text is drawn in the caller's color, not the
            // background color.
            g.setColor(currentColor);
        }
        
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("drawString", new Object[] {text, g, new double[] {x,y}});
        } else {
            // Without the helper, fractional positions are rounded to whole pixels.
            g.drawString(text, (int)Math.round(x), (int)Math.round(y));
        }
    }

    /** Use java 1.2 graphics to draw polygon (java 1.2 only).
     */
    public static void drawPolygon(Graphics g, double[] xPoly, double[] yPoly, int nPoly) {
        if (JAVA12UTIL != null) {
            // The count is wrapped in an int array so it can travel in the Object array.
            JAVA12UTIL.callback("drawPolygon", new Object[] {g, xPoly, yPoly, new int[] {nPoly}});
        } else {
            // Only the first nPoly points are rounded, so both arrays must hold at least nPoly
            // entries or an ArrayIndexOutOfBoundsException follows.
            int[] xPolyInt = new int[nPoly];
            int[] yPolyInt = new int[nPoly];
            for (int i=0; i<nPoly; i++) {
                xPolyInt[i] = (int)Math.round(xPoly[i]);
                yPolyInt[i] = (int)Math.round(yPoly[i]);
            }
            g.drawPolygon(xPolyInt, yPolyInt, nPoly);
        }
    }

    /** Use java 1.2 graphics to draw and fill polygon (java 1.2 only);.
     */
    public static void fillPolygon(Graphics g, double[] xPoly, double[] yPoly, int nPoly) {
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("fillPolygon", new Object[] {g, xPoly, yPoly, new int[] {nPoly}});
        } else {
            // Same rounding as drawPolygon; both arrays need at least nPoly entries.
            int[] xPolyInt = new int[nPoly];
            int[] yPolyInt = new int[nPoly];
            for (int i=0; i<nPoly; i++) {
                xPolyInt[i] = (int)Math.round(xPoly[i]);
                yPolyInt[i] = (int)Math.round(yPoly[i]);
            }
            g.fillPolygon(xPolyInt, yPolyInt, nPoly);
        }
    }

    /** draw line with double coordinates (java 1.2 graphics if available, java 1.1 otherwise).
     */
    public static void drawLine(Graphics g,
                                double xBegin, double yBegin, double xEnd, double yEnd) {
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("drawLineDouble", new Object[] {g, new double[] {xBegin,yBegin,xEnd,yEnd}});
        } else {
            g.drawLine((int)Math.round(xBegin), (int)Math.round(yBegin), (int)Math.round(xEnd), (int)Math.round(yEnd));
        }
    }
    /** Use java 1.2 graphics to draw ellipse (java 1.2 only);.
     */
    public static void drawEllipse(Graphics g, double x, double y, double rX, double rY) {
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("drawEllipseDouble", new Object[] {g, new double[] {x,y,rX,rY}});
        } else {
            // (x,y) is the center and rX,rY the radii; each edge of the bounding box is rounded
            // separately and the size is taken as the difference, so x=10.4 with rX=3.3 gives
            // edges 7 and 14 and width 7.
            int x0 = (int)Math.round(x-rX);
            int y0 = (int)Math.round(y-rY);
            int x1 = (int)Math.round(x+rX);
            int y1 = (int)Math.round(y+rY);
            g.drawOval(x0, y0, x1-x0, y1-y0);
        }
    }

    /** use java 1.2 graphics to fill ellipse (java 1.2 only);.
     */
    public static void fillEllipse(Graphics g, double x, double y, double rX, double rY) {
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("fillEllipseDouble", new Object[] {g, new double[] {x,y,rX,rY}});
        } else {
            // Same edge-by-edge rounding as drawEllipse.
            int x0 = (int)Math.round(x-rX);
            int y0 = (int)Math.round(y-rY);
            int x1 = (int)Math.round(x+rX);
            int y1 = (int)Math.round(y+rY);
            g.fillOval(x0, y0, x1-x0, y1-y0);
        }
    }
    /** use java 1.2 graphics to draw round-rectangle (java 1.2 only);.
     */
    public static void drawRoundRect(Graphics g, double x, double y, double width, double height, double arcW, double arcH) {
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("drawRoundRectDouble", new Object[] {g, new double[] {x,y,width,height,arcW,arcH}});
        } else {
            g.drawRoundRect((int)Math.round(x), (int)Math.round(y), (int)Math.round(width), (int)Math.round(height), (int)Math.round(arcW), (int)Math.round(arcH));
        }
    }
    /** use java 1.2 graphics to fill round-rectangle (java 1.2 only);.
     */
    public static void fillRoundRect(Graphics g, double x, double y, double width, double height, double arcW, double arcH) {
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("fillRoundRectDouble", new Object[] {g,
                                 new double[] {x, y, width, height, arcW, arcH}});
        } else {
            g.fillRoundRect((int)Math.round(x), (int)Math.round(y), (int)Math.round(width), (int)Math.round(height), (int)Math.round(arcW), (int)Math.round(arcH));
        }
    }

    /** use java 1.2 graphics to fill round-rectangle in 3D (java 1.2 only);.
      x,y,w,h : basis
      arcW,arcH : normal angles
      X,Y : permutation vectors
      vert : true if the lower left side is vertical
      begin,end : the ends of the basis
     */
    public static void fillRoundRect3D(Graphics g, double x, double y, double w, double h, double arcW, double arcH, 
                                double[] X, double[] Y, boolean vert, int begin, int end){
        // The callback gets the basis and angles packed as doubles, X and Y as given, begin and
        // end as an int pair and vert boxed last.
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("fillRoundRect3D", 
                                new Object[] {g, new double[] {x,y,w,h,arcW,arcH}, 
                                              X, Y, new int[] {begin,end}, 
                                              new Boolean(vert)});
        } else {
            // Without the helper, every value, including X and Y, is rounded before the integer
            // routine builds the shape.
            int xInt = (int)Math.round(x);
            int yInt = (int)Math.round(y);
            int wInt = (int)Math.round(w);
            int hInt = (int)Math.round(h);
            int aw = (int)Math.round(arcW);
            int ah = (int)Math.round(arcH);
            int[] XInt = new int[X.length];
            int[] YInt = new int[Y.length];
            for (int i = 0; i < X.length; i++) {
                XInt[i] = (int)Math.round(X[i]);
            }
            for (int i = 0; i < Y.length; i++) {
                YInt[i] = (int)Math.round(Y[i]);
            }
            fillIntRoundRect3D(g, xInt, yInt, XInt,YInt, wInt, hInt, aw, ah, begin, end);
        }
    }

    /** fill round-rectangle in 3D with integer coordinates (java 1.1 graphics).
     */
    private static void fillIntRoundRect3D(Graphics g, int x, int y, int[] X, int[] Y, int w, int h, int arcW, int arcH, int begin, int end) {
		// Fills an octagon cut from the four corners X[0..3], Y[0..3] and rounds it with four
		// filled arcs; arcW and arcH act as radians, since they feed cos and sin and are converted
		// with toDegrees for fillArc.
		double[] dx = new double[2];
        double[] dy = new double[2];
        
		// dist starts at 25 times the smaller of x and y.
		double dist = (x>y) ? y*25 : x*25;
		// alpha and beta always sum to pi/2; for arcW+arcH = pi/2 both are pi/4, tan is 1 and d1 =
		// d2 = dist.
		double alpha=(Math.PI-(arcW+arcH))/2.0;
		double beta=(arcW+arcH)/2;
		double d1=dist;
		// The exact plus or minus pi/2 checks avoid tan where it is undefined; d1 then stays equal
		// to dist.
		if(alpha!=Math.PI/2 && alpha!=-Math.PI/2) d1=dist*Math.abs(Math.tan(alpha));
		double d2=dist;
		if(beta!=Math.PI/2 && beta!=-Math.PI/2)d2=dist*Math.abs(Math.tan(beta));
		// d4 bounds the arc sizes by the basis; with arcW+arcH = pi/2, sin(2*beta) is 1 and d4 =
		// min(w, h).
		double d4 = Math.min(h*Math.sin(2*beta),w*Math.sin(2*beta));
		// shrink the arcs (and the distance) so they fit into the basis
		if (d4 < d1) {
			// Each clamp puts the distance that is too large half a pixel under d4 and recomputes
			// dist and the other distance from it. Example: x=4, y=6, w=40, h=60 and arcW+arcH =
			// pi/2 give dist 100 and d4 40, so d1, dist and d2 all become 39.5 and the second
			// clamp does not fire.
			d1 = d4-0.5;
			dist = d1;
			if(alpha!=Math.PI/2 && alpha!=-Math.PI/2) dist = d1/Math.abs(Math.tan(alpha));
			d2 = dist;
			if(beta!=Math.PI/2 && beta!=-Math.PI/2) d2 = dist*Math.abs(Math.tan(beta));
		}
		if (d4 < d2) {
			// Runs after the first clamp, so d2 is tested with dist already reduced.
			d2 = d4-0.5;
			dist = d2;
			if (beta!=Math.PI/2 && beta!=-Math.PI/2) dist=d2/Math.abs(Math.tan(beta));
			d1 = dist;
			if (alpha!=Math.PI/2 && alpha!=-Math.PI/2) d1 = dist*Math.abs(Math.tan(alpha));
		}
		// Index 0 points along arcW and index 1 along arcH, both at length dist.
		dx[0]=dist*Math.cos(arcW);
		dy[0]=dist*Math.sin(arcW);
		dx[1]=dist*Math.cos(arcH);
		dy[1]=dist*Math.sin(arcH);

		double[][] mainX = new double[4][2];
		double[][] mainY = new double[4][2];
		// The outer loop handles corners 0 and 1 with sgn 1 and corners 2 and 3 with sgn -1, so
		// opposite corners move in mirrored directions; begin scales only the x offsets.
		int sgn = 1;
		for (int k = 0; k <= 2; k+=2){//0,2
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 2; j++) {
					mainX[j+k][i]=X[j+k] + begin * sgn * dx[i];
					mainY[j+k][i]=Y[j+k] + sgn * dy[i];
					// At corner j=0 the arcW x offset, and at corner j=1 the arcW y offset, is
					// reversed relative to the other cut points.
					if (j==0 && i==0) mainX[j+k][i]=X[j+k] - begin * sgn * dx[i];
					if (j==1 && i==0) mainY[j+k][i]=Y[j+k] - sgn * dy[i];
				}
			}
			sgn = -1;
		}
		// Octagon vertices take two cut points per corner in the order 0,1,1,2,2,3,3,0; index
		// [c][0] is the arcW point and [c][1] the arcH point.
		int[] xP = new int[8];
		int[] yP = new int[8];
		xP[0] = (int)Math.round(mainX[0][0]);
		yP[0] = (int)Math.round(mainY[0][0]);
		xP[1] = (int)Math.round(mainX[1][0]);
		yP[1] = (int)Math.round(mainY[1][0]);
		xP[2] = (int)Math.round(mainX[1][1]);
		yP[2] = (int)Math.round(mainY[1][1]);
		xP[3] = (int)Math.round(mainX[2][1]);
		yP[3] = (int)Math.round(mainY[2][1]);
		xP[4] = (int)Math.round(mainX[2][0]);
		yP[4] = (int)Math.round(mainY[2][0]);
		xP[5] = (int)Math.round(mainX[3][0]);
		yP[5] = (int)Math.round(mainY[3][0]);
		xP[6] = (int)Math.round(mainX[3][1]);
		yP[6] = (int)Math.round(mainY[3][1]);
		xP[7] = (int)Math.round(mainX[0][1]);
		yP[7] = (int)Math.round(mainY[0][1]);

		
		g.fillPolygon(xP, yP, 8);
		// Arcs at corners 0 and 2 use diameter 2*d1 and sweep pi-2*alpha, which equals arcW+arcH,
		// in degrees; their start angles differ by 180 degrees and depend on max, which is arcW
		// when begin is 1 and arcH otherwise.
		int wid=(int)Math.round(2*d1);
		double max = ( begin == 1 ) ? arcW:arcH;
		int ang = (int)Math.round(Math.toDegrees(Math.PI-(2*alpha)));
		int an1 = (int)Math.round(Math.toDegrees(max+(2*alpha)-Math.PI/2));
		// Subtracting d1 turns the computed center into the top-left corner of the square fillArc
		// expects.
		g.fillArc((int)Math.round((mainX[0][0]+ begin *d1*Math.sin(arcW) - d1)), (int)Math.round((mainY[0][0]+d1*Math.cos(arcW) - d1)), wid, wid, an1, ang);
		an1 = (int)Math.round(Math.toDegrees(max+(2*alpha)+Math.PI/2));
		g.fillArc((int)Math.round((mainX[2][0] - begin *d1*Math.sin(arcW) - d1)), (int)Math.round((mainY[2][0] - d1*Math.cos(arcW) - d1)), wid, wid, an1, ang);
		// Arcs at corners 1 and 3 use diameter 2*d2 and sweep pi-2*beta; for end 0 or 1 their
		// start angles differ by 180 degrees and trade places as end changes.
		wid=(int)Math.round(2*d2);
		ang = (int)Math.round(Math.toDegrees(Math.PI-(2*beta)));
		an1 = (int)Math.round(Math.toDegrees( (1-end)*Math.PI+Math.PI/2 + max));
		g.fillArc((int)Math.round((mainX[1][0] + begin *d2*Math.sin(arcW) - d2)), (int)Math.round((mainY[1][0] + d2*Math.cos(arcW) - d2)), wid, wid, an1, ang);
		an1 = (int)Math.round(Math.toDegrees( end*Math.PI + Math.PI/2 + max));
		g.fillArc((int)Math.round((mainX[3][0] - begin *d2*Math.sin(arcW) - d2)), (int)Math.round((mainY[3][0]-d2*Math.cos(arcW) - d2)), wid, wid, an1, ang);

	}

    /** draw two parallel lines (java 1.2 graphics if available, java 1.1 otherwise).
      The first line is (x0,y0)-(x1,y1), the second (x2,y2)-(x3,y3); without java 1.2 the
      second line is realigned to the rounded first one.
     */
	public static void drawParallelLines(Graphics g, double x0, double y0, double x1, double y1,
									double x2, double y2, double x3, double y3) {
        // The coordinates go into one array so the fallback can realign them in place.
        double[] point = new double[] {x0, y0, x1, y1, x2, y2, x3, y3};
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("draw2ParallelLines", new Object[] {g, point});
        } else {
            // paralleline rounds the values in place, so the casts normally only drop .0; when the
            // first line has zero length the other lines stay as given and the casts truncate
            // them.
            paralleline(point);
            g.drawLine((int)point[0], (int)point[1], (int)point[2], (int)point[3]);
            g.drawLine((int)point[4], (int)point[5], (int)point[6], (int)point[7]);
        }
	}
    /** draw three parallel lines (java 1.2 graphics if available, java 1.1 otherwise).
      The first line is (x0,y0)-(x1,y1), the second (x2,y2)-(x3,y3) and the third (x4,y4)-(x5,y5);
      without java 1.2 the other lines are realigned to the rounded first one.
     */
	public static void drawParallelLines(Graphics g, double x0, double y0, double x1, double y1,
									double x2, double y2, double x3, double y3, double x4, double y4, double x5, double y5) {
        double[] point = new double[] {x0, y0, x1, y1, x2, y2, x3, y3, x4, y4, x5, y5};
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("draw3ParallelLines", new Object[] {g, point});
        } else {
            // The second and third lines are both realigned against the rounded first line.
            paralleline(point);
            g.drawLine((int)point[0], (int)point[1], (int)point[2], (int)point[3]);
            g.drawLine((int)point[4], (int)point[5], (int)point[6], (int)point[7]);
            g.drawLine((int)point[8], (int)point[9], (int)point[10], (int)point[11]);
        }
	}

	/**
	 * Rounds the first segment in place, then moves each later segment (four values per step) so
	 * it keeps the same along-line and perpendicular offsets from the rounded first segment that
	 * it had from the original. Example: first (0.4,0)-(10.4,0) becomes (0,0)-(10,0); a second
	 * line (0.6,2)-(10.6,2) has an along-line offset of 0.2 and becomes (0,2)-(10,2) instead of
	 * rounding alone to (1,2)-(11,2).
	 */
	private static void paralleline(double[] coords) {
		double x0 = coords[0];
		double y0 = coords[1];
		double x1 = coords[2];
		double y1 = coords[3];
		double dx = x1 - x0;
		double dy = y1 - y0;
		double segmentLength = Math.sqrt(dx*dx + dy*dy);
		coords[0] = Math.round(x0);
		coords[1] = Math.round(y0);
		coords[2] = Math.round(x1);
		coords[3] = Math.round(y1);
		double rdx = coords[2] - coords[0];
		double rdy = coords[3] - coords[1];
		double rSegmentLength = Math.sqrt(rdx*rdx + rdy*rdy);
        
        // A zero-length original or rounded first segment has no direction, so only the first line
        // is rounded.
        if(segmentLength==0 || rSegmentLength==0) return;
        
		// || u, v || = 1 , azaz |u| = |v| = 1
		double cosAngle = dx/segmentLength;
		double sinAngle = dy/segmentLength;
		
		double rCosAngle = rdx/rSegmentLength;
		double rSinAngle = rdy/rSegmentLength;
		
		for (int i = 4; i < coords.length; i+=4) {
			// Each start is measured from the original (x0,y0) and each end from the original
			// (x1,y1), not from each other.
			double x1mx0 = coords[i] - x0;
			double y1my0 = coords[i+1] - y0;
			double x2mx0 = coords[i+2] - x1;
			double y2my0 = coords[i+3] - y1;
			
			// uX values are components along the original direction; uY values are perpendicular
			// ones, computed as sin*dx - cos*dy.
			double uX1 = x1mx0*cosAngle + y1my0*sinAngle; //u*x1_0
			double uX2 = x2mx0*cosAngle + y2my0*sinAngle; //u*x2_1
			double uY1 = x1mx0*sinAngle - y1my0*cosAngle; //v*y1_0
			double uY2 = x2mx0*sinAngle - y2my0*cosAngle; //v*y2_1
			
			// The inverse of that projection, taken with the rounded line's direction and
			// endpoints, rebuilds each point before rounding it; when the direction is unchanged,
			// the line simply shifts with the first line's rounding.
			coords[i] = Math.round(coords[0] + rCosAngle*uX1 + rSinAngle*uY1);
			coords[i+1] = Math.round(coords[1] + rSinAngle*uX1 - rCosAngle*uY1);
			coords[i+2] = Math.round(coords[2] + rCosAngle*uX2 + rSinAngle*uY2);
			coords[i+3] = Math.round(coords[3] + rSinAngle*uX2 - rCosAngle*uY2);
		}
	}
}
