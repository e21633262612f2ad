package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * Rectangle selection of a selection or eraser mode. The rectangle is kept in view coordinates
 * (the editor's pointer coordinates) from the press point to the pointer.
 */
public class SelectUtil implements Serializable {
    private static final long serialVersionUID = 1L;

    private final SketchMode mode;
    /** The rectangle being dragged, in view coordinates; null when no selection is going on. */
    public Rectangle2D.Double selRect = null;
    private double x0, y0;
    /** The last finished rectangle in molecule coordinates {x, y, width, height}. */
    private double[] molSelRect = null;

    public SelectUtil(SketchMode mode) {
        this.mode = mode;
    }

    /** Begins a rectangle selection at the pointer. */
    public void begRS() {
        DPoint3 p = mode.getEditor().getScreenPointerPos();
        x0 = p.x;
        y0 = p.y;
        selRect = new Rectangle2D.Double(x0, y0, 0, 0);
    }

    /** Begins a rectangle selection at the pointer. */
    public void beginRectangleSelection() {
        begRS();
    }

    public boolean isSelecting() {
        return selRect != null;
    }

    /** Stretches the rectangle to the pointer. */
    public void dragRS() {
        if (selRect != null) {
            DPoint3 p = mode.getEditor().getScreenPointerPos();
            // The frame is normalized, so dragging up or left still gives a non-negative size:
            // press (5, 5) and pointer (2, 8) give x 2, y 5, width 3, height 3.
            selRect.setFrameFromDiagonal(x0, y0, p.x, p.y);
        }
    }

    /**
     * Ends the rectangle selection: the atoms inside it are selected (added to the current
     * selection).
     * @return the number of atoms selected
     */
    public int endRS() {
        if (selRect == null) {
            return 0;
        }
        // Takes in the release position before the rectangle is measured.
        dragRS();
        MolEditor editor = mode.getEditor();
        CTransform3D tr = editor.getPainter().getRTransformRef();
        CTransform3D inv = editor.getPainter().getInvRTransformRef();
        DPoint3 a = new DPoint3(selRect.getMinX(), selRect.getMinY(), 0);
        DPoint3 b = new DPoint3(selRect.getMaxX(), selRect.getMaxY(), 0);
        inv.transform(a);
        inv.transform(b);
        // The inverse transform may swap the corners' order, so min and abs keep the origin at the
        // smallest corner and the size non-negative.
        molSelRect = new double[] {Math.min(a.x, b.x), Math.min(a.y, b.y),
                Math.abs(b.x - a.x), Math.abs(b.y - a.y)};
        int n = 0;
        Molecule mol = editor.getMol();
        MoleculeGraph sel = editor.getSelectionMolecule();
        synchronized (mol.getLock()) {
            MolAtom[] atoms = mode.getPointableAtoms(mol);
            for (MolAtom at : atoms) {
                DPoint3 p = at.getLocation();
                tr.transform(p);
                // Rectangle2D.contains excludes the max-x and max-y edges, so a click with no drag
                // (zero size) selects nothing.
                if (selRect.contains(p.x, p.y)) {
                    MolEditor.selectAtom(at, sel);
                    at.setSelected(true);
                    ++n;
                }
            }
        }
        // Ends the selection; molSelRect keeps the finished rectangle.
        selRect = null;
        return n;
    }

    /** The last finished selection rectangle in molecule coordinates, or null. */
    public double[] getMolSelRect() {
        return molSelRect;
    }

    /** Draws the rectangle being dragged (view coordinates mapped to pixels by the painter). */
    public void paint(Graphics2D g) {
        // Read once so the null check and the drawing use the same rectangle.
        Rectangle2D.Double r = selRect;
        if (r == null) {
            return;
        }
        CTransform3D st = mode.getEditor().getPainter().getScreenTransform();
        DPoint3 p = new DPoint3(r.getMinX(), r.getMinY(), 0);
        DPoint3 q = new DPoint3(r.getMaxX(), r.getMaxY(), 0);
        st.transform(p);
        st.transform(q);
        g.setColor(Color.gray);
        g.drawRect((int) Math.min(p.x, q.x), (int) Math.min(p.y, q.y),
                (int) Math.abs(q.x - p.x), (int) Math.abs(q.y - p.y));
    }
}
