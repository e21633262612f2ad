/*
 * Lets the user draw a rectangle from two corner points, either with two clicks or with press,
 * drag and release. The first buttonDown stores startPoint. A second buttonDown, or a buttonUp
 * away from the click point, finishes the shape: the end point is squared if needed, setCorners
 * writes four corners into the template rectangle, and a clone is added to the document. History
 * is then recorded, and atoms inside a bracket join its S-group. While startPoint is set,
 * paintTemporaryObject draws the outline, and Shift toggles squareMode through modkeyChange.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectangle;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RectangleSM extends MObjectSM {
  
  private static final long serialVersionUID = 7651042804024754357L;
  
  /**
   * First corner of the rectangle being drawn; null means no drawing is in progress, and every
   * pointer and paint method keys off that.
   */
  protected transient MPoint    startPoint  = null;
  /**
   * Pointer position at the last buttonDown; buttonUp compares against it so that a press and
   * release in place leaves the shape open for a second click.
   */
  protected transient MPoint    clickPoint = null;
  /**
   * Template whose corners setCorners overwrites; only clones of it reach the document, so it can
   * be reused for the next drawing.
   */
  private transient MRectangle  rectangle;
  
  
  /**
   * Set while Shift is held, through modkeyChange; forces equal width and height on the finished
   * shape and on the preview.
   */
  protected boolean  squareMode = false;
  
  // ----------------------------------------------------------------
  
  public RectangleSM() {
    this(new MRectangle());
  }
  // Clone constructor
  public RectangleSM(RectangleSM source) {
    super(source);
    startPoint =  source.startPoint != null ? (MPoint)source.startPoint.clone() : null;
    clickPoint =  source.clickPoint != null ? (MPoint)source.clickPoint.clone() : null;
    // Takes the template from the superclass state instead of sharing source.rectangle.
    rectangle = (MRectangle)getMObject();
  }
  
  protected RectangleSM(MRectangle rect) {
    super(null, rect);
    rectangle = rect;
  }
  
  @Override
  public void initMObject(MObject mo) {
    super.initMObject(mo);
    rectangle = (MRectangle)mo;
  }
  
  // ----------------------------------------------------------------
  
  public void reset() {
    super.reset();
    startPoint = null;
    clickPoint = null;
    squareMode = false;
  }
  
  public MRectangle getRectangle() {
    return rectangle;
  }

  public Object clone() {return new RectangleSM(this);}
  
  // ----------------------------------------------------------------
  
  public int buttonDown(boolean isCancel, int modkeys) {
    int status = 0;
    MolEditor medit = getEditor();
    medit.getDocument();
    MPoint mpoint = medit.getMPointerPos(false);
    clickPoint = mpoint;
    if (isCancel) {
      startPoint = null;
    } else if (startPoint == null) {
      startPoint = mpoint;
    } else {
      MPoint endp = getEndPoint();
      // An end point equal to the start would give a zero-size shape, so the press is ignored and
      // the start point is kept.
      if (!endp.equals(startPoint)) {
        if (squareMode) {
          MolPainter painter = medit.getPainter();
          CTransform3D ct = painter.getTransformMatrix();
          DPoint3 p0 = startPoint.getLocation(ct);
          DPoint3 p1 = endp.getLocation(ct);
          // Squaring works on coordinates mapped through the painter's transform, and setLocation
          // maps the result back into endp.
          calcSquareEndPoint(p0, p1);
          endp.setLocation(p1, ct);
        }
        setCorners(startPoint, endp);
        addObject(newRectangle());
        startPoint = null;
        medit.historize();
        updateStructure(medit);
        status = 2;
      }
    }
    return (status);
  } // buttonDown

  public int buttonUp(int modifiers, boolean b3d) {
    MolEditor medit = getEditor();
    MPoint mpoint = medit.getMPointerPos(false);
    // A release with no drawing in progress, or at the exact position of the press, returns 0 so a
    // plain click waits for the second corner.
    if (startPoint == null || clickPoint == null ||
        mpoint.equals(clickPoint)) return 0;
    MPoint endp = getEndPoint();
    // Uses the start point's raw x and y; for example, start (0,0) and end (0.6,0.8) are 1.0 apart
    // and are ignored as a jitter.
    if (endp.distanceFrom(startPoint.getLocation().x,
                          startPoint.getLocation().y) <= 1) {
      return (0);
    }
    if (squareMode) {
      MolPainter painter = medit.getPainter();
      CTransform3D ct = painter.getTransformMatrix();
      DPoint3 p0 = startPoint.getLocation(ct);
      DPoint3 p1 = endp.getLocation(ct);
      calcSquareEndPoint(p0, p1);
      endp.setLocation(p1, ct);
    }
    setCorners(startPoint, endp);
    addObject(newRectangle());
    startPoint = null;
    medit.historize();
    updateStructure(medit);
    return (2);
  }
  
  // adds the atoms enclosed by a new bracket to its S-group
  private void updateStructure(MolEditor medit) {
    Molecule mol = medit.getMol();
    // Only a bracket template is handled, and the test uses the template's corners, which match
    // the clone just added.
    if (rectangle instanceof MBracket) {
      Sgroup sg = medit.findContainingSgroup((MBracket)rectangle);
      for (int i = 0, atcount = mol.getAtomCount(); i < atcount; ++i) {
        MolAtom atom = mol.getAtom(i);
        // Skipping atoms already present stops duplicates when the bracket is drawn over an
        // existing group.
        if (rectangle.containsAtom(atom) && sg.indexOf(atom) == -1) {
          sg.add(atom);
        }
      }
    }
  }
  
  protected void addObject(MObject mobj) {
    getEditor().getDocument().addObject(mobj);
  }
  
  protected MRectangle newRectangle() {
    // Cloning keeps the template free for the next drawing.
    MRectangle rect = (MRectangle)rectangle.clone();
    // When bit 1 of the clone's TOption is set, the clone is turned into a 2D object before it is
    // stored.
    if ((rect.getTOption() & 1) != 0) {
      rect.transformTo2D();
    }
    return rect;
  }
  
  
  /**
   * Takes the min and max in the painter's rotated space, builds the corners in order (xmin,ymax),
   * (xmax,ymax), (xmax,ymin), (xmin,ymin), then maps them back; for points (3,1) and (1,4) this
   * gives (1,4), (3,4), (3,1), (1,1).
   */
  protected void setCorners(MPoint p0, MPoint p1) {
    MolPainter painter = getEditor().getPainter();
    CTransform3D ct = painter.getRTransform();
    DPoint3 v0 = p0.getLocation();
    DPoint3 v1 = p1.getLocation();
    ct.transform(v0);
    ct.transform(v1);
    double     x0 = v0.x;
    double     y0 = v0.y;
    double     x1 = v1.x;
    double     y1 = v1.y;
    // Both corners may sit at different depths, so every corner gets their mean z, keeping the
    // rectangle flat in the rotated space.
    double     z  = .5*(v0.z + v1.z);
    
    double     xmin, xmax, ymin, ymax;
    if (x0 < x1) {xmin = x0;  xmax = x1;}
    else         {xmin = x1;  xmax = x0;}
    if (y0 < y1) {ymin = y0;  ymax = y1;}
    else         {ymin = y1;  ymax = y0;}
    v0.x = xmin;  v0.y = ymax;  v0.z = z;
    v1.x = xmax;  v1.y = ymax;  v1.z = z;
    DPoint3   v2 = new DPoint3(xmax, ymin, z);
    DPoint3   v3 = new DPoint3(xmin, ymin, z);
    
    MPoint[]   p = new MPoint[4];
    p[0] = new MPoint(v0);
    p[1] = new MPoint(v1);
    p[2] = new MPoint(v2);
    p[3] = new MPoint(v3);
    
    // ct is refilled by getInvRTransform before each corner is transformed, taking the corners out
    // of the rotated space used above.
    painter.getInvRTransform(ct);
    for (int i = 0; i < p.length; ++i) {
      p[i].transform(ct, 0,
                     painter.getRTransformRef());
    }
    rectangle.setPoints(p);
    
  }  // setCorners
  
  // ================================================================
  
  public boolean pointerMove(int modkeys) {
    return (startPoint != null);
  }
  public boolean pointerDrag(int modkeys) {
    return (startPoint != null);
  }
  public boolean pointerCopyDrag(int modkeys) {
    return (true);
  }
  public boolean isTemporaryObjectPaintingNeeded() {
    return startPoint != null;
  }
  
  /**
   * Squares in model coordinates before calcGP turns both points into screen points; the four
   * lines join whichever corners result, so p0 need not be the minimum.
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
    int xmin = (int)Math.round(p0.x);
    int ymin = (int)Math.round(p0.y);
    int xmax = (int)Math.round(p1.x);
    int ymax = (int)Math.round(p1.y);
    g.setColor(painter.getColors().getForeground());
    g.drawLine(xmin, ymin, xmax, ymin);
    g.drawLine(xmax, ymin, xmax, ymax);
    g.drawLine(xmax, ymax, xmin, ymax);
    g.drawLine(xmin, ymax, xmin, ymin);
  }

  /**
   * When an MPoint is under the pointer the corner snaps to that object, otherwise the raw pointer
   * position is used.
   */
  protected MPoint getEndPoint() {
    MolEditor medit = getEditor();
    Object pobj = medit.getObjectAtPointer();
    MObject mobj = (pobj != null && pobj instanceof MObject)?(MObject)pobj:null;
    if (mobj == null || !(mobj instanceof MPoint)) {
      return (medit.getMPointerPos(false));
    }
    return (MPoint)mobj;
  }
  
  /**
   * Returns 1 only on a Shift press or release compared with the editor's stored modifiers, so
   * other key changes leave squareMode and the return value at 0.
   */
  public int modkeyChange(int modkeys) {
    MolEditor medit = getEditor();
    int oldmods = medit.getModifiers();
    if ((modkeys & MolEditor.MOD_SHIFT) == 0 &&
        (oldmods & MolEditor.MOD_SHIFT) != 0) {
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
   * Shortens the longer side of the box to the shorter one by moving only the end point: start
   * (0,0), end (4,10) gives dx 4, dy 10, so end.y becomes 10-6=4; start (0,0), end (10,-3) gives
   * end.x 10+(3-10)=3. Equal sides are left alone.
   */
  protected void calcSquareEndPoint(DPoint3 start, DPoint3 end) {
    double dx = Math.abs(start.x - end.x);
    double dy = Math.abs(start.y - end.y);
    if (dx < dy) {
      if (start.y < end.y) {
        end.y = end.y - (dy - dx);
      } else {
        end.y = end.y + (dy - dx);
      }
    } else if (dx > dy) {
      if (start.x < end.x) {
        end.x = end.x + (dy - dx);
      } else {
        end.x = end.x - (dy - dx);
      }
    } 
  }


  /**
   * Writes a version byte of 0, a flag word with 0x02 for startPoint and 0x04 for clickPoint, then
   * three doubles for each point that is present.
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
  
  private void readObject(ObjectInputStream in) 
  throws ClassNotFoundException, IOException 
  {
    // Streams with a version above 0 are rejected; version 0 follows the layout written above.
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
    
    // The template is transient, so it is reattached from the superclass object once the stream
    // has been read.
    rectangle = (MRectangle)getMObject();
  }
  
  
} // RectangleSM
