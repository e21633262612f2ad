package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The molecule cell of a viewer: paints the document of one cell with its
 * own painter and reports clicks to the view handler (cell selection).
 */
public class ViewCanvas extends MolCanvas {

    private static final long serialVersionUID = 1L;

    private final ViewPanel viewPanel;
    private MDocument document;
    private MolPainter painter;
    private int cellIndex;
    private boolean selected;
    private MouseAdapter mouseListener;

    /**
     * @param viewPanel the panel, may be null for a stand-alone canvas
     * @param common    the display options shared by the painters
     * @param cellIndex the visible cell index of this canvas
     */
    public ViewCanvas(ViewPanel viewPanel, MolPainterCommon common, int cellIndex) {
        this.viewPanel = viewPanel;
        this.cellIndex = cellIndex;
        // Without shared options the canvas gets its own.
        this.painter = new MolPainter(common != null ? common : new MolPainterCommon());
        setOpaque(true);
        if (viewPanel != null) {
            mouseListener = new MouseAdapter() {
                // The last press or drag point; each drag step is measured from it.
                private java.awt.Point last;

                public void mousePressed(MouseEvent e) {
                    last = e.getPoint();
                    ViewCanvas.this.viewPanel.cellClicked(ViewCanvas.this.cellIndex, e);
                }

                /** With "drag to spin" on, dragging turns the molecule (1 degree a pixel). */
                public void mouseDragged(MouseEvent e) {
                    ViewPanel vp = ViewCanvas.this.viewPanel;
                    // No spin before a press, without a document, or with drag-to-spin off.
                    if (last == null || document == null || !vp.isDragToSpin()) {
                        return;
                    }
                    int dx = e.getX() - last.x, dy = e.getY() - last.y;
                    // Moving the reference point means each event turns only by the motion since
                    // the previous event.
                    last = e.getPoint();
                    double len = Math.hypot(dx, dy);
                    if (len > 0) {
                        // spin takes a record index, not a visible cell index.
                        int rec = vp.getViewHandler().getAbsoluteCellIndex(ViewCanvas.this.cellIndex);
                        // In y-up coordinates the drag is (dx, -dy), so the axis (dy, dx, 0) is
                        // perpendicular to it. One degree a pixel of drag: dx=3, dy=4 gives a 5
                        // pixel drag and a 5 degree turn.
                        vp.spin(rec, dy, dx, 0, Math.toRadians(len));
                    }
                }
            };
            addMouseListener(mouseListener);
            addMouseMotionListener(mouseListener);
        }
    }

    public MDocument getDocument() {
        return document;
    }

    /** Sets the document of the cell and fits it into the cell at the next paint. */
    public void setDocument(MDocument doc) {
        document = doc;
        // the view rotation of the record (kept in its document)
        painter.setRTransform(new beldetia.struc.CTransform3D());
        if (doc != null) {
            painter.setRTransformFromDocument(doc);
            painter.setBoundsFor(doc);
        }
        repaint();
    }

    public MolPainter getPainter() {
        return painter;
    }

    public void setPainter(MolPainter p) {
        painter = p;
        if (document != null) {
            painter.setBoundsFor(document);
        }
        repaint();
    }

    public int getCellIndex() {
        return cellIndex;
    }

    public void setCellIndex(int i) {
        cellIndex = i;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        if (selected != b) {
            selected = b;
            repaint();
        }
    }

    public DPoint3 calcTransformCenter() {
        Molecule m = document != null ? document.getPrimaryMolecule() : null;
        // An empty or missing molecule gives the origin, which also avoids dividing by zero below.
        if (m == null || m.getAtomCount() == 0) {
            return new DPoint3(0, 0, 0);
        }
        double x = 0, y = 0, z = 0;
        int n = m.getAtomCount();
        for (int i = 0; i < n; ++i) {
            DPoint3 p = m.getAtom(i).getLocation();
            x += p.x;
            y += p.y;
            z += p.z;
        }
        // This is the plain mean of the atom coordinates. For example, atoms at x=0 and x=2 give
        // x=1.
        return new DPoint3(x / n, y / n, z / n);
    }

    protected void paintComponent(Graphics g) {
        Dimension d = getSize();
        // Without a molecule the 2D background is used.
        Color bg = viewPanel != null ? viewPanel.getMolbg(document != null && document.getPrimaryMolecule() != null
                                                    ? document.getPrimaryMolecule().getDim() : 2) : getBackground();
        g.setColor(bg != null ? bg : Color.white);
        g.fillRect(0, 0, d.width, d.height);
        paintGraphics(g, d, true, -1, bg, 0);
        if (selected) {
            g.setColor(Color.red);
            // Two nested rectangles make a 2-pixel frame. The width is reduced by 1 and 3 because
            // drawRect covers width+1 pixels.
            g.drawRect(0, 0, d.width - 1, d.height - 1);
            g.drawRect(1, 1, d.width - 3, d.height - 3);
        }
    }

    /**
     * Paints the document of the cell.
     *
     * @param g      the graphics
     * @param d      size of the area
     * @param fit    scale the document to fill the area
     * @param highlightedAtom index of an atom to mark, -1 for none
     * @param bg     background of the molecule, null to keep the painter's
     * @param border margin in pixels
     */
    public void paintGraphics(Graphics g, Dimension d, boolean fit, int highlightedAtom, Color bg, int border) {
        // Nothing is painted when the margin leaves no inner area. For example, a border of 5
        // needs more than 10 pixels in each direction.
        if (document == null || d.width <= 2 * border || d.height <= 2 * border) {
            return;
        }
        // A copy, so the hints, translation and clip do not reach the caller's graphics; it is
        // disposed in the finally block.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.translate(border, border);
            Dimension inner = new Dimension(d.width - 2 * border, d.height - 2 * border);
            g2.clipRect(0, 0, inner.width, inner.height);
            if (bg != null) {
                painter.setBackground(bg);
            }
            painter.setScreen(inner);
            painter.setCentralized(true);
            painter.setBoundsFor(document);
            if (fit) {
                // a margin for the atom labels at the edges
                double s = painter.maxScale(new Dimension((int) (inner.width * 0.85), (int) (inner.height * 0.85)));
                // A zero, infinite or NaN scale is ignored, and the painter keeps its previous
                // scale.
                if (s > 0 && !Double.isInfinite(s) && !Double.isNaN(s)) {
                    painter.setScale(s);
                }
            }
            painter.paintDocument(g2, document, null);
            if (highlightedAtom >= 0) {
                Molecule m = document.getPrimaryMolecule();
                if (m != null && highlightedAtom < m.getAtomCount()) {
                    g2.setColor(Color.magenta);
                    DPoint3 a = m.getAtom(highlightedAtom).getLocation();
                    java.awt.Point sp = painter.calcGP(a.x, a.y, a.z);
                    // A 12-pixel circle centred on the atom's screen point.
                    g2.drawOval(sp.x - 6, sp.y - 6, 12, 12);
                }
            }
        } finally {
            g2.dispose();
        }
    }

    /** Unhooks the canvas from its listeners before it is dropped. */
    public void removeFromListeners() {
        if (mouseListener != null) {
            removeMouseListener(mouseListener);
            removeMouseMotionListener(mouseListener);
            mouseListener = null;
        }
    }
}
