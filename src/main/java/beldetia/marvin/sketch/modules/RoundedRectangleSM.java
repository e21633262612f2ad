/*
 * Adds rounded corners to the rectangle drawing module; clicks, squaring and corner placement all
 * come from RectangleSM. rrectangle is a typed reference to the same template the parent works on,
 * and getRectangle returns it. The preview draws a rounded outline whose corner arcs grow with the
 * box size and the view scale, and it stores the derived radius on the template. Clones of the
 * template therefore take the radius from the last preview. Serialization repeats the parent's
 * layout for this class level and reattaches rrectangle.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MRoundedRectangle;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RoundedRectangleSM extends RectangleSM {
  
  private transient MRoundedRectangle rrectangle;
  
  public RoundedRectangleSM() {
    this(new MRoundedRectangle());
    rrectangle = (MRoundedRectangle)getMObject();
  }
  // Clone constructor
  public RoundedRectangleSM(RoundedRectangleSM source) {
    super(source);
    rrectangle = (MRoundedRectangle)getMObject();
  }
  
  protected RoundedRectangleSM(MRoundedRectangle rr) {
    super(rr);
    rrectangle = rr;
  }
  
  @Override
  public void initMObject(MObject mo) {
    super.initMObject(mo);
    rrectangle = (MRoundedRectangle)mo;
  }
  
  
  /**
   * Covariant override, so callers get the rounded type without a cast.
   */
  public MRoundedRectangle getRectangle() {
    return rrectangle;
  }
  
  public Object clone() {return new RoundedRectangleSM(this);}
  
  /**
   * Same steps as newRectangle, but typed for the rounded template; the TOption bit 1 test turns
   * the clone 2D.
   */
  protected MRoundedRectangle newRoundedRectangle() {
    MRoundedRectangle rect = (MRoundedRectangle)rrectangle.clone();
    if ((rect.getTOption() & 1) != 0) {
      rect.transformTo2D();
    }
    return rect;
  }
  
  
  /**
   * Also changes state: each repaint writes a new corner radius into the template, and the shape
   * that is later cloned keeps the value from the last preview.
   */
  public void paintTemporaryObject(Graphics2D g) {
    MolPainter painter = getEditor().getPainter();
    DPoint3 p0 = startPoint.getLocation();
    DPoint3 p1 = getEndPoint().getLocation();
    if (squareMode) {
      calcSquareEndPoint(p0, p1);
    }
    painter.calcGP(p0);
    painter.calcGP(p1);
    double dx = Math.abs(p1.x-p0.x);
    double dy = Math.abs(p1.y-p0.y);
    double scale = painter.getTransformMatrix().getScale();
    // Arc size grows with box size and view scale; for dx 200 and scale 50, arcw is 100 and the
    // stored radius is 100/50 = 2.
    double arcw = Math.abs(dx*scale/100);
    double arch = Math.abs(dy*scale/100);
    rrectangle.setCornersRadius(arcw/50, arch/50);
    g.setColor(painter.getColors().getForeground());
    // The smaller x and y give the top-left corner, because the preview points may lie in any
    // order while the size arguments stay positive.
    GraphicsUtil.drawRoundRect(g, Math.min(p0.x, p1.x), Math.min(p0.y, p1.y),
                               dx,                     dy, arcw, arch);
  }
  
  public int modkeyChange(int modkeys) {
    MolEditor medit = getEditor();
    int oldmods = medit.getModifiers();
    if ((modkeys & MolEditor.MOD_SHIFT) == 0 && (oldmods & MolEditor.MOD_SHIFT) != 0) {
      squareMode = false;
      return 1;
    } else if ((modkeys & MolEditor.MOD_SHIFT) != 0 &&
        (oldmods & MolEditor.MOD_SHIFT) == 0) {
      squareMode = true;
      return 1;
    }
    return 0;
  }
  
  
  

  /**
   * Java serialization runs this as well as RectangleSM's private writeObject, so each class level
   * writes its own copy of the version, flags and points.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeByte(0);
    
    int flags = 0;
    if (startPoint != null)
      flags |= 0x02;
    if (clickPoint != null)
      flags |= 0x04;
    
    out.writeInt(flags);
    
    if ((flags & 0x02) != 0) {
      DPoint3 loc = startPoint.getLocation();
      out.writeDouble(loc.x);
      out.writeDouble(loc.y);
      out.writeDouble(loc.z);
    }
    
    if ((flags & 0x04) != 0) {
      DPoint3 loc = clickPoint.getLocation();
      out.writeDouble(loc.x);
      out.writeDouble(loc.y);
      out.writeDouble(loc.z);
    }
  }
  
  /**
   * Reads this class level's copy of the layout; the parent's readObject has already consumed its
   * own copy.
   */
  private void readObject(ObjectInputStream in) 
  throws ClassNotFoundException, IOException 
  {
    byte version = in.readByte();
    if (version > 0)
      throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
    
    int flags = in.readInt();
    
    if ((flags & 0x02) != 0) {
      double x = in.readDouble();
      double y = in.readDouble();
      double z = in.readDouble();
      startPoint = new MPoint(x, y, z);
    } else
      startPoint = null;
    
    if ((flags & 0x04) != 0) {
      double x = in.readDouble();
      double y = in.readDouble();
      double z = in.readDouble();
      clickPoint = new MPoint(x, y, z);
    } else
      clickPoint = null;
    
    rrectangle = (MRoundedRectangle)getMObject();
  }
  
} // RoundedRectangleSM
