/*
 * Draws straight lines, or chained polyline segments when the POLYLINE flag is set, into the
 * editor document from pointer events. The first button press stores a start point, and a later
 * press ends a segment at the pointer: it either adds a new line or replaces the last document
 * object with a longer polyline. In single-line mode, buttonUp also finishes a line drawn by
 * press, drag and release. While a start point is pending, paintTemporaryObject draws a preview to
 * the pointer. With no start point, pointerDrag moves the pointed graphic object instead. Each new
 * line copies its properties from the template polyline held by the mode.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectanglePoint;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Sketcher module of line drawing.
 */
public class LineSM extends MObjectSM {

    private static final long serialVersionUID = -3027378722557760362L;

    /**
     * Bits combined in flags: POLYLINE chains segments, while RECT8_START and RECT8_END require
     * the start or end point to be an MRectanglePoint.
     */
    public static final int POLYLINE = 1;
    public static final int RECT8_START = 2;
    public static final int RECT8_END = 4;

    /**
     * Transient, but writeObject stores it explicitly, so it survives serialization while the
     * other drawing state does not.
     */
    private transient int flags;
    protected transient MPoint startPoint = null;
    /**
     * True once the first segment of the current polyline is in the document, so that later
     * segments replace that last object instead of adding new ones.
     */
    private transient boolean polylineAdded = false;
    /**
     * Pointer position at the last button press; buttonUp compares it with the release position.
     */
    private transient MPoint clickPoint = null;
    protected transient MPolyline polyline = null;
    protected transient boolean cursorMoved = false;
    /**
     * Graphic object being moved by pointerDrag; while it is non-null, the canPointTo methods
     * return false.
     */
    protected transient MObject draggedObject = null;

    public LineSM() {
        this(new MPolyline(), 0);
    }

    public LineSM(String type) {
        this(new MPolyline(), 0);
        // Only the exact string "RECT8_ONLY" sets both RECT8 bits; any other string leaves flags
        // at 0.
        if (type.equals("RECT8_ONLY")) {
            setFlags(RECT8_START | RECT8_END, RECT8_START | RECT8_END);
        }
    }

    protected LineSM(MPolyline pl, int flags) {
        // The template polyline becomes this mode's MObject, and its properties are copied onto
        // every line created.
        super(null, pl);
        polyline = pl;
        this.flags = flags;
    }

    public LineSM(int flags) {
        this(new MPolyline(), flags);
    }

    public LineSM(LineSM m) {
        super(m);
        this.flags = m.flags;
        this.startPoint = m.startPoint == null ? null : (MPoint)m.startPoint.clone();
        this.clickPoint = m.clickPoint == null ? null : (MPoint)m.clickPoint.clone();
        this.cursorMoved = m.cursorMoved;
        this.polylineAdded = m.polylineAdded;
        // Takes the polyline from the MObject set up by the super copy constructor, not from
        // m.polyline.
        this.polyline = (MPolyline)getMObject();
    }

    public void initMObject(MObject o) {
        super.initMObject(o);
        polyline = (MPolyline)o;
    }

    public void setFlag(int flag) {
        flags |= flag;
    }

    /**
     * Changes only the bits in mask, e.g. flags 1 with setFlags(6, 6) gives (1 & ~6) | 6 = 7.
     */
    public void setFlags(int flags, int mask) {
        this.flags &= ~mask;
        this.flags |= flags & mask;
    }

    public void reset() {
        super.reset();
        setStartPoint(null);
        clickPoint = null;
        polylineAdded = false;
        cursorMoved = false;
        draggedObject = null;
    }

    public MPolyline getPolyline() {
        return polyline;
    }

    public Object clone() {
        return new LineSM(this);
    }

    public boolean canPointToAtom() {
        return draggedObject == null;
    }

    public boolean canPointToBond() {
        return draggedObject == null;
    }

    public boolean canPointToMObject() {
        return draggedObject == null;
    }

    /**
     * Returns 2 when a segment was added and historized, otherwise 0.
     */
    public int buttonDown(boolean doubl, int modifiers) {
        int ret = 0;
        MolEditor medit = getEditor();
        MPoint pointerPos = medit.getMPointerPos(false);
        clickPoint = pointerPos;

        MDocument doc = medit.getDocument();
        PointedObject po = medit.getPointedObject();
        // When the pointer is not on an atom and the root is a reaction with an MRArrow reaction
        // arrow, nothing happens if the current mode is an ArrowSM other than Regular or
        // TwoHeaded.
        if( (po == null || !(po instanceof AtomPO)) &&
            doc.getMainMoleculeGraph() instanceof RgMolecule ) {
            Molecule mol=((RgMolecule)doc.getMainMoleculeGraph()).getRoot();
            if( mol instanceof RxnMolecule ) {
                MObject obj = ((RxnMolecule)mol).getReactionArrow(false);
                SketchMode mode = medit.getSketchMode();
                if( obj!=null && obj instanceof MRArrow &&
                    mode instanceof ArrowSM &&
                    !(mode instanceof ArrowSM.Regular) &&
                    !(mode instanceof ArrowSM.TwoHeaded) ) {
                    return ret;
                }
            }
        }

        // A double click ends the current polyline without adding a segment.
        if (doubl) {
            setStartPoint(null);
            polylineAdded = false;
        } else {
            if (startPoint == null) {
                if (isValidStartPoint(pointerPos)) {
                    setStartPoint(pointerPos);
                }
            } else {
                MPoint p = getEndPoint();
                // Zero-length or invalid segments are ignored and the start point is kept.
                if (!p.equals(startPoint) && isValidEndPoint(p)) {
                    if ((flags & POLYLINE) != 0) {
                        if (polylineAdded) {
                            // Assumes the last document object is the polyline this mode added,
                            // and swaps it for a copy extended to p.
                            int idx = doc.getObjectCount() - 1;
                            doc.setObject(createPolyline((MPolyline)doc.getObject(idx), p), idx);
                        } else {
                            addObject(createLine(startPoint, p));
                            polylineAdded = true;
                        }
                        // The end point becomes the next start point, so the segments chain.
                        if (isValidStartPoint(p)) {
                            setStartPoint(p);
                        }
                    } else {
                        addObject(createLine(startPoint, p));
                        setStartPoint(null);
                    }
                    medit.historize();
                    ret = 2;
                }
            }
        }
        return ret;
    }

    public int buttonUp(int modifiers, boolean doubl) {
        MolEditor medit = getEditor();
        MPoint pointerPos = medit.getMPointerPos(false);
        int ret = 0;
        if (startPoint != null && clickPoint != null) {
            // If the pointer moved after the start point was set but the release happens exactly
            // where the press was, the whole drawing state is dropped.
            if (cursorMoved && pointerPos.equals(clickPoint)) {
                reset();
                return ret;
            }
            // Only single-line mode finishes on release; after a plain click p equals startPoint,
            // so the start point stays for a second click.
            if ((flags & POLYLINE) == 0) {
                MPoint p = getEndPoint();
                if (!p.equals(startPoint) && isValidEndPoint(p)) {
                    MPolyline newLine = createLine(startPoint, p);
                    // A null or MRArrow result is not added, yet the start point is still cleared
                    // and the step historized.
                    if (newLine != null && !(newLine instanceof MRArrow)) {
                        addObject(newLine);
                    }
                    setStartPoint(null);
                    ret = 2;
                    medit.historize();
                }
            }
        } else if (draggedObject != null) {
            draggedObject = null;
            ret = 2;
            medit.historize();
        }
        return ret;
    }

    private void addObject(MPolyline po) {
        MolEditor medit = getEditor();
        if (po == null) {
            return;
        }
        // Atoms referenced by MAtomSetPoint endpoints get their Sgroup ungrouped before the line
        // is attached.
        for (int i = 0; i < po.getPointCount(); i++) {
            MPoint p = po.getPoint(i);
            if (p instanceof MAtomSetPoint) {
                MolAtom[] atoms = ((MAtomSetPoint)p).getAtoms();
                for (int j = 0; j < atoms.length; j++) {
                    medit.ungroupSgroupOf(atoms[j], true);
                }
            }
        }
        medit.getDocument().addObject(po);
    }

    protected MPoint getStartPoint() {
        return startPoint;
    }

    protected void setStartPoint(MPoint p) {
        // Clearing cursorMoved makes movement tracking start again from each new start point.
        cursorMoved = false;
        startPoint = p;
    }

    public boolean pointerMove(int modifiers) {
        cursorMoved = true;
        return startPoint != null;
    }

    /**
     * With a start point, a drag only marks movement. Otherwise the first drag picks up the
     * pointed MObjectPO's object, and each drag event translates it by the pointer position
     * difference.
     */
    public boolean pointerDrag(int modifiers) {
        cursorMoved = true;
        if (startPoint != null) {
            return true;
        }
        MolEditor medit = getEditor();
        if (draggedObject == null) {
            PointedObject po = medit.getPointedObject();
            if (po != null && po instanceof MObjectPO) {
                draggedObject = ((MObjectPO)po).getMObject();
            }
        }
        if (draggedObject != null) {
            DPoint3 diff = medit.getPointerPosDiff();
            CTransform3D m = new CTransform3D();
            m.setTranslation(diff);
            draggedObject.transform(m, 1, medit.getPainter().getRTransformRef());
            return true;
        } else {
            return false;
        }
    }

    public boolean pointerCopyDrag(int modifiers) {
        return true;
    }

    public boolean isTemporaryObjectPaintingNeeded() {
        return startPoint != null;
    }

    /**
     * Needs a non-null startPoint, which isTemporaryObjectPaintingNeeded ensures. The preview is a
     * new two-point polyline built from locations, styled like the template and painted in the
     * foreground colour.
     */
    public void paintTemporaryObject(Graphics2D g2) {
        MolEditor medit = getEditor();
        MolPainter p = medit.getPainter();
        DPoint3 s = startPoint.getLocation();
        DPoint3 e = getEndPoint().getLocation();
        CTransform3D m = p.getTransformMatrix();
        MPolyline pl = new MPolyline(new MPoint(s), new MPoint(e));
        if (polyline != null) {
            polyline.copyProperties(pl);
        }
        pl.paint(g2, m, 0, p.getColors().getForeground(), null, null);
    }

    /**
     * The current pointer position; subclasses can override this and the create methods below.
     */
    protected MPoint getEndPoint() {
        return getEditor().getMPointerPos(false);
    }

    protected MPolyline createPolyline(MPolyline old, MPoint endPoint) {
        return new MPolyline(old, endPoint);
    }

    protected MPolyline createLine(MPoint p1, MPoint p2) {
        MPolyline line = new MPolyline(p1, p2);
        initLine(line);
        return line;
    }

    protected void initLine(MPolyline line) {
        if (this.polyline != null) {
            this.polyline.copyProperties(line);
        }
    }

    /**
     * With RECT8_START set, only rectangle points qualify; otherwise isValidStartOrEndPoint
     * accepts every point.
     */
    protected boolean isValidStartPoint(MPoint p) {
        if ((flags & RECT8_START) != 0) {
            return (Object)p instanceof MRectanglePoint;
        } else {
            return isValidStartOrEndPoint(p);
        }
    }

    protected boolean isValidEndPoint(MPoint p) {
        if ((flags & RECT8_END) != 0) {
            return (Object)p instanceof MRectanglePoint;
        } else {
            return isValidStartOrEndPoint(p);
        }
    }

    private static boolean isValidStartOrEndPoint(MPoint p) {
        return true;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Format: version byte 0, then flags; readObject rejects any higher version.
        out.writeByte(0);
        out.writeInt(flags);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        flags = in.readInt();
        // Relinks the transient polyline to the deserialized MObject.
        polyline = (MPolyline)getMObject();
    }

}
