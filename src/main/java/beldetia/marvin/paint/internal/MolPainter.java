package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.PageSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Draws molecules and documents.
 * <p>
 * Molecule coordinates (Angstroms) go to the screen in two steps: the view
 * rotation ({@link #getRTransformRef()}) turns the molecule, then the screen
 * mapping scales it so that a C-C bond is {@link #getScale()} pixels long, flips the y axis
 * and places the bounds either in the middle of the screen ({@link
 * #setCentralized(boolean) centralized}) or with their top left corner at
 * minus {@link #getCorner() the corner}. {@link #getTransformMatrix()} is the
 * product of the two.
 * <p>
 * 2D drawing (wireframe style) shows atom labels with charges, isotopes,
 * radicals and implicit H counts, bonds of every type and stereo flag, S-group
 * brackets and the other graphics objects of the document. The other rendering
 * styles (wire knobs, sticks, ball and stick, spacefill) draw a depth sorted
 * projection of the rotated coordinates.
 */
public class MolPainter implements DispOptConsts, java.io.Serializable {

    /** Carbon-carbon bond length the sizes are relative to. */
    public static final double CC_LENGTH = 1.54;

    /** Largest scale {@link #maxScale(Dimension)} gives (C-C bond length in pixels). */
    public static final double MAX_FIT_SCALE = 90.0;

    private final MolPainterCommon common;
    private final ColorCollection colors = new ColorCollection();
    private double scale = 40.0;
    private double atomSize = 0.4;
    private Dimension screen = new Dimension(0, 0);
    private boolean centralized = false;
    private Point corner = new Point(0, 0);
    private boolean transparent = false;
    private final CTransform3D rtransform = new CTransform3D();
    private CTransform3D invRTransform = null;

    /** Bounds in rotated molecule coordinates: xmin, ymin, xmax, ymax (labels included). */
    private double[] mbox = null;

    /**
     * Transient: after deserialization both fields are null, and the module is loaded again on
     * first use.
     */
    private transient Object spacefillModule = null;
    private transient Method spacefillImage = null;

    /**
     * Creates a painter on shared display settings.
     */
    public MolPainter(MolPainterCommon common) {
        // A null argument gives the painter its own default settings.
        this.common = (common != null) ? common : new MolPainterCommon();
    }

    /**
     * Creates a painter whose bounds are given by their centre and half sizes
     * (see {@link #setBoundsXYRR}).
     */
    public MolPainter(MolPainterCommon common, double x, double y, double rx, double ry) {
        this(common);
        setBoundsXYRR(x, y, rx, ry);
    }

    public MolPainterCommon getCommon() {
        return common;
    }

    public ColorCollection getColors() {
        return colors;
    }

    // ------------------------------------------------------------------ layout

    public void setScreen(Dimension d) {
        // The dimension is copied, so later changes to the caller's object do not move the
        // drawing.
        screen = new Dimension(d);
    }

    public Dimension getScreen() {
        return new Dimension(screen);
    }

    public void setCentralized(boolean c) {
        centralized = c;
    }

    public boolean isCentralized() {
        return centralized;
    }

    /**
     * Returns the scale: the length of a C-C bond (1.54 Angstroms) in pixels.
     */
    public double getScale() {
        return scale;
    }

    /** Pixels per Angstrom. */
    private double ppa() {
        return scale / CC_LENGTH;
    }

    public void setScale(double s) {
        // Zero, negative, infinite and NaN scales are ignored, since NaN fails s > 0.
        if (s > 0 && !Double.isInfinite(s)) {
            scale = s;
        }
    }

    /** Atom label size relative to the C-C bond length. */
    public double getAtomSize() {
        return atomSize;
    }

    public void setAtomSize(double s) {
        atomSize = s;
    }

    public Color getBackground() {
        return colors.getBackground();
    }

    /**
     * Sets the background; the foreground becomes white on a dark and black on
     * a light background.
     */
    public void setBackground(Color bg) {
        colors.setBackground(bg);
        colors.setForeground(colors.isDarkBackground() ? Color.white : Color.black);
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean t) {
        transparent = t;
    }

    public Point getCorner() {
        return new Point(corner);
    }

    public void setCorner(Point p) {
        // The point is copied, so the caller's object can change without moving the view.
        corner = new Point(p);
    }

    /**
     * Fits the bounds to the molecules and objects of a document.
     */
    public void setBoundsFor(MDocument doc) {
        double[] box = emptyBox();
        if (doc != null) {
            List all = doc.getAllObjects();
            for (int i = 0; i < all.size(); ++i) {
                MObject o = (MObject) all.get(i);
                if (o instanceof MChemicalStruct) {
                    addToBox(box, ((MChemicalStruct) o).getMoleculeGraph());
                } else {
                    addObjectToBox(box, o);
                }
            }
            MoleculeGraph main = doc.getMainMoleculeGraph();
            if (main instanceof RxnMolecule) {
                MObject arrow = ((RxnMolecule) main).getReactionArrow(true);
                if (arrow != null) {
                    addObjectToBox(box, arrow);
                }
            }
        }
        mbox = finishBox(box);
    }

    /**
     * Fits the bounds to several molecules.
     */
    public void setBoundsFor(MoleculeGraph[] graphs) {
        double[] box = emptyBox();
        for (int i = 0; graphs != null && i < graphs.length; ++i) {
            addToBox(box, graphs[i]);
        }
        mbox = finishBox(box);
    }

    /**
     * Fits the bounds to a molecule.
     *
     * @param mol       the molecule
     * @param withDoc   also fit the other objects of its document
     * @param selection fit only the selected atoms (all if none is selected)
     */
    public void setBoundsFor(MoleculeGraph mol, boolean withDoc, boolean selection) {
        // With withDoc the whole document is fitted, and the selection flag is ignored.
        if (withDoc && mol.getDocument() != null) {
            setBoundsFor(mol.getDocument());
            return;
        }
        double[] box = emptyBox();
        if (selection) {
            for (int i = 0; i < mol.getAtomCount(); ++i) {
                MolAtom a = mol.getAtom(i);
                if (a.isSelected()) {
                    addPoint(box, a.getLocation());
                }
            }
        }
        // If no atom is selected (or selection is off), the whole molecule is fitted.
        if (box[0] > box[2]) {
            addToBox(box, mol);
        }
        mbox = finishBox(box);
    }

    /**
     * Sets the bounds (in rotated molecule coordinates) by their centre and half
     * width and height; the label margin is added.
     */
    public void setBoundsXYRR(double x, double y, double rx, double ry) {
        mbox = finishBox(new double[] {x - rx, y - ry, x + rx, y + ry});
    }

    /**
     * Returns the screen rectangle of the current bounds at the current scale.
     */
    public Rectangle getBounds() {
        if (mbox == null) {
            return new Rectangle(0, 0, 0, 0);
        }
        return screenRect(mbox, getScreenTransform());
    }

    /**
     * Returns the screen rectangle that the molecules take at a scale.
     */
    public Rectangle getBoundsFor(MoleculeGraph[] graphs, double s) {
        double[] box = emptyBox();
        for (int i = 0; graphs != null && i < graphs.length; ++i) {
            addToBox(box, graphs[i]);
        }
        // The screen transform reads the scale field, so the field is swapped for this call and
        // restored.
        double old = scale;
        scale = s;
        Rectangle r = screenRect(finishBox(box), getScreenTransform());
        scale = old;
        return r;
    }

    /**
     * Returns the screen rectangle that the molecules and objects of a document take at a scale.
     */
    public Rectangle getBoundsFor(MDocument doc, double s) {
        // setBoundsFor replaces mbox, so the painter's own bounds are saved around it.
        double[] old = mbox;
        setBoundsFor(doc);
        double[] box = mbox;
        mbox = old;
        double oldScale = scale;
        scale = s;
        Rectangle r = screenRect(box, getScreenTransform());
        scale = oldScale;
        return r;
    }

    /**
     * Returns the largest scale at which the bounds fit into a size; it is at
     * most {@link #MAX_FIT_SCALE}, so that small molecules are not blown up.
     */
    public double maxScale(Dimension d) {
        if (mbox == null || d.width <= 0 || d.height <= 0) {
            return scale;
        }
        double w = mbox[2] - mbox[0];
        double h = mbox[3] - mbox[1];
        // w and h are in Angstroms, so the minimum is in pixels per Angstrom, and times CC_LENGTH
        // it becomes the C-C length in pixels. For a 10 x 5 box in 400 x 300: min(40, 60) * 1.54 =
        // 61.6. finishBox always adds a margin, so w and h are never 0.
        double s = Math.min(d.width / w, d.height / h) * CC_LENGTH;
        return Math.min(s, MAX_FIT_SCALE);
    }

    /**
     * The box starts inverted, so the first point sets all four sides; box[0] > box[2] means
     * nothing was added.
     */
    private static double[] emptyBox() {
        return new double[] {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    }

    private void addPoint(double[] box, DPoint3 p) {
        // The rotation is applied to p itself, so the caller holds the rotated point afterwards.
        rtransform.transform(p);
        box[0] = Math.min(box[0], p.x);
        box[1] = Math.min(box[1], p.y);
        box[2] = Math.max(box[2], p.x);
        box[3] = Math.max(box[3], p.y);
    }

    private void addToBox(double[] box, MoleculeGraph g) {
        if (g == null) {
            return;
        }
        // Font size in Angstroms; a label half width in font units times this is in Angstroms.
        // With atomSize 0.4 the font is 0.616, and "OH" (1.5 units) spans 0.924 on each side.
        double font = atomSize * CC_LENGTH;
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom a = g.getAtom(i);
            DPoint3 p = a.getLocation();
            addPoint(box, p);
            double hw = labelHalfWidth(a) * font;
            if (hw > 0) {
                // p is rotated now; the label stays horizontal on the screen
                box[0] = Math.min(box[0], p.x - hw);
                box[2] = Math.max(box[2], p.x + hw);
            }
        }
        // R-group members are added just as paintGraph draws them, so the bounds cover what is
        // painted.
        if (g instanceof RgMolecule && common.isRgDefinitionVisible()) {
            RgMolecule rg = (RgMolecule) g;
            for (int r = 0; r < rg.getRgroupCount(); ++r) {
                for (int m = 0; m < rg.getRgroupMemberCount(r); ++m) {
                    addToBox(box, rg.getRgroupMember(r, m));
                }
            }
        }
    }

    private void addObjectToBox(double[] box, MObject o) {
        try {
            double[] b = emptyBox();
            o.updateBoundingRect(b, rtransform);
            // An object's own rectangle is merged only if it is not empty; its points are added
            // either way.
            if (b[0] <= b[2]) {
                box[0] = Math.min(box[0], b[0]);
                box[1] = Math.min(box[1], b[1]);
                box[2] = Math.max(box[2], b[2]);
                box[3] = Math.max(box[3], b[3]);
            }
            for (int i = 0; i < o.getPointCount(); ++i) {
                addPoint(box, o.getPoint(i).getLocation());
            }
        } catch (RuntimeException e) {
            // an object without usable points does not widen the bounds
        }
    }

    /**
     * Estimates half the width of an atom label in units of the font size, 0 for
     * atoms that usually have no label.
     */
    private static double labelHalfWidth(MolAtom a) {
        // A carbon with exactly one bond and no charge or mass number counts as a possible CH3
        // label. A carbon with more bonds counts as none. Charged, isotopic and unbonded carbons
        // fall through to the general estimate.
        if (a.getAtno() == 6 && a.getCharge() == 0 && a.getMassno() == 0 && a.getBondCount() > 0
                && a.getBondCount() < 2) {
            return 1.5; // a terminal carbon may be written CH3
        }
        if (a.getAtno() == 6 && a.getCharge() == 0 && a.getMassno() == 0 && a.getBondCount() > 0) {
            return 0;
        }
        String sym = a.getAliasstr() != null ? a.getAliasstr() : a.getSymbol();
        int h = a.getImplicitHcount();
        // Characters: the symbol, 1 for H, 1.7 for H with a count, 0.8 for a charge and 1.2 for a
        // mass number. NH2 with a charge: 1 + 1.7 + 0.8 = 3.5 chars gives 3.5 * 0.6 - 0.3 = 1.8.
        // The result is at least 0.3.
        double chars = sym.length() + (h > 0 ? (h > 1 ? 1.7 : 1) : 0)
                + (a.getCharge() != 0 ? 0.8 : 0) + (a.getMassno() > 0 ? 1.2 : 0);
        // the H may go to either side, so the whole label is counted on both
        return Math.max(0.3, chars * 0.6 - 0.3);
    }

    /** Adds the label margin; an empty box becomes one around the origin. */
    private double[] finishBox(double[] box) {
        if (box[0] > box[2]) {
            box[0] = box[1] = box[2] = box[3] = 0;
        }
        // The margin is never less than 0.2 * 1.54 * 0.8 = 0.246 Angstrom per side; at atomSize
        // 0.4 it is 0.4928.
        double m = Math.max(atomSize, 0.2) * CC_LENGTH * 0.8;
        return new double[] {box[0] - m, box[1] - m, box[2] + m, box[3] + m};
    }

    /** Screen rectangle of a box of rotated coordinates under the screen mapping t. */
    private static Rectangle screenRect(double[] box, CTransform3D t) {
        // Because y flips, (xmin, ymax) becomes the top left on the screen and (xmax, ymin) the
        // bottom right. The min and abs below keep this correct under any sign.
        DPoint3 p1 = new DPoint3(box[0], box[3], 0);
        DPoint3 p2 = new DPoint3(box[2], box[1], 0);
        t.transform(p1);
        t.transform(p2);
        // Floor of the start and ceil of the extent give whole pixels.
        int x = (int) Math.floor(Math.min(p1.x, p2.x));
        int y = (int) Math.floor(Math.min(p1.y, p2.y));
        int w = (int) Math.ceil(Math.abs(p2.x - p1.x));
        int h = (int) Math.ceil(Math.abs(p2.y - p1.y));
        return new Rectangle(x, y, w, h);
    }

    // --------------------------------------------------------------- transforms

    /**
     * Returns the screen mapping (scale, y flip and placement) without the
     * view rotation.
     */
    public CTransform3D getScreenTransform() {
        // Without bounds the mapping is placed as if they were a point at the origin.
        double[] box = (mbox != null) ? mbox : new double[] {0, 0, 0, 0};
        double tx;
        double ty;
        double ppa = ppa();
        if (centralized) {
            // Centralized: the centre of the bounds goes to the centre of the screen. The y term
            // is added because y is flipped.
            tx = screen.width / 2.0 - ppa * (box[0] + box[2]) / 2;
            ty = screen.height / 2.0 + ppa * (box[1] + box[3]) / 2;
        } else {
            // Otherwise (xmin, ymax), the top left of the bounds, maps to (-corner.x, -corner.y).
            // Check: ppa*xmin - ppa*xmin - corner.x = -corner.x.
            tx = -ppa * box[0] - corner.x;
            ty = ppa * box[3] - corner.y;
        }
        CTransform3D s = new CTransform3D();
        s.m00 = ppa;
        // The negative y factor flips molecule y (up) into screen y (down); z keeps a positive
        // factor so paint3D can sort by it.
        s.m11 = -ppa;
        s.m22 = ppa;
        s.m03 = tx;
        s.m13 = ty;
        return s;
    }

    /**
     * Returns the transform from molecule to screen coordinates.
     */
    public CTransform3D getTransformMatrix() {
        CTransform3D t = getScreenTransform();
        t.mul(rtransform);
        return t;
    }

    /** The view rotation itself (changes to it change the view). */
    public CTransform3D getRTransformRef() {
        return rtransform;
    }

    /** A copy of the view rotation. */
    public CTransform3D getRTransform() {
        return new CTransform3D(rtransform);
    }

    public void setRTransform(CTransform3D t) {
        rtransform.set(t);
        invRTransform = null;
    }

    /**
     * Puts the inverse of the view rotation into t (a new transform if t is
     * null) and returns it.
     */
    public CTransform3D getInvRTransform(CTransform3D t) {
        CTransform3D r = (t != null) ? t : new CTransform3D();
        r.set(getInvRTransformRef());
        return r;
    }

    public CTransform3D getInvRTransform() {
        return getInvRTransform(null);
    }

    /** The inverse of the view rotation, kept up to date with it. */
    public CTransform3D getInvRTransformRef() {
        // The inverse is recomputed on every call and written into the same object until the
        // rotation is changed, which drops that object.
        CTransform3D inv = new CTransform3D(rtransform);
        try {
            inv.invert();
        } catch (ArithmeticException e) {
            // A rotation that cannot be inverted gives the identity instead of an exception.
            inv.setIdentity();
        }
        if (invRTransform == null) {
            invRTransform = inv;
        } else {
            invRTransform.set(inv);
        }
        return invRTransform;
    }

    /**
     * Turns the view further.
     *
     * @param t     the transform applied after the current rotation
     * @param reset true to replace the current rotation with t instead
     */
    public void transform(CTransform3D t, boolean reset) {
        if (reset) {
            rtransform.set(t);
        } else {
            // The product is built in a copy, so the caller's t is not changed.
            CTransform3D n = new CTransform3D(t);
            n.mul(rtransform);
            rtransform.set(n);
        }
        // Drops the inverse built for the old rotation.
        invRTransform = null;
    }

    /** Reads the view rotation kept in the GUI properties of a document. */
    public void setRTransformFromDocument(MDocument doc) {
        MPropertyContainer c = (doc != null) ? doc.getGUIPropertyContainer() : null;
        Object o = (c != null) ? c.getObject("rtransform") : null;
        if (o instanceof CTransform3D) {
            setRTransform((CTransform3D) o);
        }
    }

    /** Keeps the view rotation in the GUI properties of a document. */
    public void storeRTransformInDocument(MDocument doc) {
        if (doc != null) {
            MPropertyContainer c = doc.getGUIPropertyContainer();
            if (c == null) {
                c = new MPropertyContainer();
                doc.setGUIPropertyContainer(c);
            }
            // A copy is stored, so turning the view later does not change the document's value.
            c.setObject("rtransform", new CTransform3D(rtransform));
        }
    }

    /**
     * Turns molecule coordinates into screen coordinates in place.
     */
    public void calcGP(DPoint3 p) {
        getTransformMatrix().transform(p);
    }

    /**
     * Returns the screen point (rounded) of molecule coordinates.
     */
    public Point calcGP(double x, double y, double z) {
        DPoint3 p = new DPoint3(x, y, z);
        calcGP(p);
        return new Point((int) Math.round(p.x), (int) Math.round(p.y));
    }

    /**
     * Returns the molecule coordinates (z = 0 on the screen plane) of a screen
     * point.
     */
    public DPoint3 calcMolP(int x, int y) {
        CTransform3D t = getTransformMatrix();
        // The screen z of the molecule origin puts the result on the plane through the origin that
        // is parallel to the screen.
        DPoint3 origin = new DPoint3(0, 0, 0);
        t.transform(origin);
        DPoint3 p = new DPoint3(x, y, origin.z);
        try {
            // t is a fresh matrix from getTransformMatrix, so inverting it in place leaves the
            // view rotation unchanged. A singular mapping gives the origin.
            t.invert();
        } catch (ArithmeticException e) {
            return new DPoint3(0, 0, 0);
        }
        t.transform(p);
        return p;
    }

    // ------------------------------------------------------------------ colors

    /**
     * Returns the color of an atom by the color scheme and the set colors.
     */
    public Color getColor(MolAtom a, MDocument doc) {
        int opts = common.getDispopts();
        int set = a.getSetSeq();
        // Set colors win over the scheme only when the set scheme flag is on and the atom belongs
        // to a set (seq > 0).
        if (set > 0 && (opts & SET_SCHEME_FLAG) != 0) {
            Color c = setColor(set, doc, true);
            if (c != null) {
                return c;
            }
        }
        switch (opts & COLORS_MASK) {
        case CPK_SCHEME:
            // query atoms, R-groups, pseudo atoms and contracted groups have no element color
            return (a.getAtno() >= MolAtom.LIST) ? colors.getForeground()
                    : ColorCollection.getColor(a.getAtno(), colors.isDarkBackground());
        case SHAPELY_SCHEME:
            return residueColor(a.getResidueType());
        case GROUP_SCHEME:
            return residueColor(a.getResidueSeq());
        default:
            return colors.getForeground();
        }
    }

    private Color setColor(int set, MDocument doc, boolean atom) {
        if (doc != null) {
            int rgb = atom ? doc.getAtomSetRGB(set) : doc.getBondSetRGB(set);
            // -1 means the document has no color for the set; Color(int) ignores the alpha bits.
            if (rgb != -1) {
                return new Color(rgb);
            }
        }
        Color c = atom ? common.getAtomSetColor(set) : common.getBondSetColor(set);
        // The order is the document's color, then the shared settings' color, then the default for
        // the set on this background.
        return (c != null) ? c : MolPainterCommon.getDefaultSetColor(set, colors.getBackground());
    }

    private Color residueColor(int i) {
        if (i <= 0) {
            return colors.getForeground();
        }
        // Successive indices get spread out hues: 1 gives 0.618, 2 gives 0.236, 3 gives 0.854.
        // Index 0 and negatives use the foreground.
        float hue = (float) ((i * 0.618034) % 1.0);
        return Color.getHSBColor(hue, 0.8f, colors.isDarkBackground() ? 1.0f : 0.7f);
    }

    private Color bondColor(MolBond b, MDocument doc) {
        int set = b.getSetSeq();
        if (set > 0 && (common.getDispopts() & SET_SCHEME_FLAG) != 0) {
            return setColor(set, doc, false);
        }
        // Null tells the callers to use the atom colors.
        return null;
    }

    // ----------------------------------------------------------------- drawing

    /**
     * Draws a document: its molecules, reaction arrow, brackets and other
     * graphics objects.
     *
     * @param g   the graphics
     * @param doc the document
     * @param sel objects and atoms selected in the editor (may be null); they are
     *            drawn in the selection color
     */
    public void paintDocument(Graphics2D g, MDocument doc, MDocument sel) {
        if (doc == null) {
            return;
        }
        // Bounds are fitted only once; later drawings keep them until they are set again.
        if (mbox == null) {
            setBoundsFor(doc);
        }
        common.setAntialiasing(g, true);
        CTransform3D t = getTransformMatrix();
        List all = doc.getAllObjects();
        MoleculeGraph main = doc.getMainMoleculeGraph();
        for (int i = 0; i < all.size(); ++i) {
            MObject o = (MObject) all.get(i);
            if (o instanceof MChemicalStruct) {
                paintGraph(g, ((MChemicalStruct) o).getMoleculeGraph(), doc);
            } else {
                paintObject(g, o, t, sel, doc);
            }
        }
        if (main instanceof RxnMolecule) {
            MObject arrow = ((RxnMolecule) main).getReactionArrow(true);
            // The arrow is drawn here only if it is not one of the document's objects, so it is
            // never drawn twice.
            if (arrow != null && !all.contains(arrow)) {
                paintObject(g, arrow, t, sel, doc);
            }
        }
    }

    /**
     * Draws a molecule (with its document's set colors, but without the other
     * objects of the document).
     */
    public void paintMolecule(Graphics2D g, MoleculeGraph mol) {
        if (mol == null) {
            return;
        }
        if (mbox == null) {
            setBoundsFor(mol, false, false);
        }
        common.setAntialiasing(g, true);
        paintGraph(g, mol, mol.getDocument());
        if (mol instanceof RxnMolecule) {
            MObject arrow = ((RxnMolecule) mol).getReactionArrow(true);
            if (arrow != null) {
                paintObject(g, arrow, getTransformMatrix(), null, mol.getDocument());
            }
        }
    }

    /**
     * Lets an object draw itself: in its own color or the foreground, in the
     * selection color if selected, with its handles in the highlight color if the
     * document highlights it.
     */
    private void paintObject(Graphics2D g, MObject o, CTransform3D t, MDocument sel, MDocument doc) {
        Color fg = (o.hasColor() && o.getColor() != null) ? o.getColor() : colors.getForeground();
        // An object counts as selected by its own flag or by being in the editor's selection
        // document.
        boolean selected = o.isSelected() || (sel != null && sel.indexOf(o) >= 0);
        if (selected) {
            fg = colors.getSelectionColor();
        }
        Color hilite = (doc != null && doc.isHighlighted(o)) ? colors.getHighlightColor() : null;
        Color oldC = g.getColor();
        Stroke oldS = g.getStroke();
        try {
            g.setColor(fg);
            g.setStroke(new BasicStroke(lineWidth()));
            // The object gets a copy of the transform, so it cannot change t for the objects after
            // it.
            o.paint(g, new CTransform3D(t), common.getDispQuality() > 0 ? 1 : 0, fg,
                    colors.getSelectionColor(), hilite);
        } catch (RuntimeException e) {
            // an object that cannot paint itself is left out of the picture
        } finally {
            g.setColor(oldC);
            g.setStroke(oldS);
        }
    }

    /** Width of the 2D bond lines in pixels. */
    private float lineWidth() {
        // Wire thickness 0.1 at scale 40 gives 2 px; the width is never below 1 px.
        return (float) Math.max(1.0, common.getWireThickness() * scale * 0.5);
    }

    /** Font size of the atom labels in pixels. */
    private float fontSize() {
        // At atomSize 0.4 and scale 40 the font is 16 px; it is never below 4 px.
        return (float) Math.max(4.0, atomSize * scale);
    }

    private void paintGraph(Graphics2D g, MoleculeGraph mol, MDocument doc) {
        if (mol == null) {
            return;
        }
        int style = common.getRenderingStyle();
        if (style == WIREFRAME || style == WIREKNOBS) {
            paint2D(g, mol, doc, style == WIREKNOBS);
        } else {
            paint3D(g, mol, doc, style);
        }
        if (mol instanceof RgMolecule && common.isRgDefinitionVisible()) {
            RgMolecule rg = (RgMolecule) mol;
            for (int r = 0; r < rg.getRgroupCount(); ++r) {
                for (int m = 0; m < rg.getRgroupMemberCount(r); ++m) {
                    paintGraph(g, rg.getRgroupMember(r, m), doc);
                }
            }
        }
    }

    // ---------------------------------------------------------------------- 2D

    private static final class AtomView {
        MolAtom atom;
        DPoint3 p;
        boolean labelled;
        double halfW;    // half size of the written symbol (px); bond lines stop at its edge
        double halfH;
        boolean hLeft;   // the H count is written left of the symbol
        Color color;
    }

    private void paint2D(Graphics2D g, MoleculeGraph mol, MDocument doc, boolean knobs) {
        CTransform3D t = getTransformMatrix();
        int n = mol.getAtomCount();
        Font font = common.getBaseFont().deriveFont(fontSize());
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics(font);
        AtomLabeller labeller = new AtomLabeller(common);
        labeller.setMol(mol);
        AtomView[] views = new AtomView[n];
        // Keyed by identity, so two atoms that are equal by equals() still get their own views.
        java.util.IdentityHashMap<MolAtom, AtomView> byAtom = new java.util.IdentityHashMap<MolAtom, AtomView>();
        for (int i = 0; i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            AtomView v = new AtomView();
            v.atom = a;
            v.p = a.getLocation();
            t.transform(v.p);
            v.color = a.isSelected() ? colors.getSelectionColor() : getColor(a, doc);
            v.labelled = isSetVisible(a) && isSymbolShown(a, labeller);
            if (v.labelled) {
                String sym = labelSymbol(a);
                // For a long label only the first character counts, because a group name starts at
                // the atom rather than being centred on it.
                v.halfW = (isLongLabel(sym) ? fm.charWidth(sym.charAt(0)) : fm.stringWidth(sym)) / 2.0
                        + fm.getAscent() * 0.12;
                v.halfH = fm.getAscent() * 0.55;
            }
            views[i] = v;
            byAtom.put(a, v);
        }
        Stroke oldS = g.getStroke();
        g.setStroke(new BasicStroke(lineWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        LinePainter lp = new LinePainter(common, colors, lineWidth(), Math.round(lineWidth()));
        Shades shades = common.getShades(null, null, colors);
        // Bonds are drawn before the labels, so the labels cover them.
        for (int i = 0; i < mol.getBondCount(); ++i) {
            MolBond b = mol.getBond(i);
            AtomView v1 = byAtom.get(b.getAtom1());
            AtomView v2 = byAtom.get(b.getAtom2());
            // A bond is left out if either end atom is not in this graph or its set is hidden.
            if (v1 == null || v2 == null || !isSetVisible(b.getAtom1()) || !isSetVisible(b.getAtom2())) {
                continue;
            }
            paintBond2D(g, mol, b, v1, v2, doc, lp, shades, byAtom);
        }
        for (int i = 0; i < n; ++i) {
            AtomView v = views[i];
            if (!isSetVisible(v.atom)) {
                continue;
            }
            if (v.labelled) {
                paintAtomLabel(g, mol, v, fm, labeller);
            } else {
                paintExtraLabels(g, v, fm, labeller);
                // A dot marks knob style, atoms with no bonds (which nothing else would show) and
                // selected unlabelled atoms.
                if (knobs || v.atom.getBondCount() == 0 || v.atom.isSelected()) {
                    double r = Math.max(2.0, lineWidth() * 1.5);
                    g.setColor(v.color);
                    g.fill(new Ellipse2D.Double(v.p.x - r, v.p.y - r, 2 * r, 2 * r));
                }
            }
        }
        paintStereoLabels(g, mol, views, fm);
        if (mol instanceof Molecule) {
            paintBrackets(g, (Molecule) mol, t);
            paintDataLabels(g, (Molecule) mol, t);
        }
        g.setStroke(oldS);
    }

    /**
     * Writes the CIP labels (R), (S) of the stereo centres the chirality support
     * option asks for, and "Abs" beside a molecule of absolute stereo.
     */
    private void paintStereoLabels(Graphics2D g, MoleculeGraph mol, AtomView[] views, FontMetrics fm) {
        int rs = common.getChiralitySupport();
        Font small = fm.getFont().deriveFont(fm.getFont().getSize2D() * 0.65f);
        Font old = g.getFont();
        g.setFont(small);
        // Chirality support 1 labels only selected atoms, any other nonzero value labels all.
        // Molecules without coordinates (dimension 0) get no labels.
        if (rs != 0 && mol.getDim() > 0) {
            for (int i = 0; i < views.length; ++i) {
                AtomView v = views[i];
                if (rs == 1 && !v.atom.isSelected()) {
                    continue;
                }
                int c;
                try {
                    // Index i matches the atom index because views were filled in atom order.
                    c = mol.getChirality(i);
                } catch (RuntimeException e) {
                    continue;
                }
                String lbl = (c == MolAtom.CHIRALITY_R) ? "(R)" : (c == MolAtom.CHIRALITY_S) ? "(S)" : null;
                if (lbl != null) {
                    g.setColor(labelColor(v.atom));
                    g.drawString(lbl, (float) (v.p.x + fm.getAscent() * 0.4),
                            (float) (v.p.y - fm.getAscent() * 0.5));
                }
            }
        }
        if (common.isAbsLabelVisible() && views.length > 0) {
            boolean abs;
            try {
                abs = mol.isAbsStereo();
            } catch (RuntimeException e) {
                abs = false;
            }
            if (abs) {
                // "Abs" goes right of the rightmost atom, at the height of the topmost (smallest
                // screen y).
                double x = -Double.MAX_VALUE, y = Double.MAX_VALUE;
                for (AtomView v : views) {
                    x = Math.max(x, v.p.x);
                    y = Math.min(y, v.p.y);
                }
                g.setColor(colors.getForeground());
                g.drawString("Abs", (float) (x + fm.getAscent()), (float) y);
            }
        }
        g.setFont(old);
    }

    private boolean isSetVisible(MolAtom a) {
        return common.isSetVisible(a.getSetSeq());
    }

    /** Whether the atom's symbol is written (carbons in a chain are not). */
    private boolean isSymbolShown(MolAtom a, AtomLabeller labeller) {
        int opts = common.getDispopts();
        if ((opts & ATSYM_FLAG) == 0) {
            return false;
        }
        // labelFlags is 0 for an atom without bonds, when all carbons are shown, or for a linear
        // carbon in a chain when in-chain carbons are shown; it is 1 otherwise.
        int labelFlags = 1;
        int cv = opts & CARBON_VIS_MASK;
        if (a.getBondCount() == 0 || cv == CARBON_VIS_ON
                || (cv == CARBON_VIS_INCHAIN && isLinear(a))) {
            labelFlags = 0;
        }
        int vis = labeller.getLabelVisibility(a, labelFlags, 2);
        return (vis & AtomLabeller.SYMBOL_VISIBLE) != 0;
    }

    /** A carbon with two nearly opposite bonds, which would not show as a corner. */
    private static boolean isLinear(MolAtom a) {
        if (a.getBondCount() != 2 || a.getAtno() != 6) {
            return false;
        }
        DPoint3 p = a.getLocation();
        DPoint3 q1 = a.getLigand(0).getLocation();
        DPoint3 q2 = a.getLigand(1).getLocation();
        double ax = q1.x - p.x, ay = q1.y - p.y, bx = q2.x - p.x, by = q2.y - p.y;
        double la = Math.hypot(ax, ay), lb = Math.hypot(bx, by);
        // A cosine below -0.97 means the two bonds are more than about 166 degrees apart.
        // Unrotated 2D coordinates are used.
        return la > 0 && lb > 0 && (ax * bx + ay * by) / (la * lb) < -0.97;
    }

    private void paintBond2D(Graphics2D g, MoleculeGraph mol, MolBond b, AtomView v1, AtomView v2,
                             MDocument doc, LinePainter lp, Shades shades,
                             java.util.Map<MolAtom, AtomView> byAtom) {
        double dx = v2.p.x - v1.p.x;
        double dy = v2.p.y - v1.p.y;
        double len = Math.hypot(dx, dy);
        // Coincident ends give no direction, so the bond is skipped.
        if (len < 1e-6) {
            return;
        }
        double ux = dx / len, uy = dy / len;
        double nx = -uy, ny = ux;
        // A label trims at most 40% of the bond from each end, so at least 20% stays visible
        // between two labels.
        double r1 = Math.min(edgeDistance(v1, ux, uy), len * 0.4);
        double r2 = Math.min(edgeDistance(v2, ux, uy), len * 0.4);
        double x1 = v1.p.x + ux * r1, y1 = v1.p.y + uy * r1;
        double x2 = v2.p.x - ux * r2, y2 = v2.p.y - uy * r2;
        // A bond is drawn selected only when both of its atoms are.
        boolean selected = b.getAtom1().isSelected() && b.getAtom2().isSelected();
        Color setC = bondColor(b, doc);
        Color c1, c2;
        if (selected) {
            c1 = c2 = colors.getSelectionColor();
        } else if (setC != null) {
            c1 = c2 = setC;
        } else {
            c1 = v1.color;
            c2 = v2.color;
        }
        int flags = b.getFlags();
        int type = b.getType();
        int stereo1 = flags & MolBond.STEREO1_MASK;
        double spacing = common.getBondSpacing() * scale;
        boolean daylight = (common.getDispopts() & DAYLIGHT_DOWNWEDGE_FLAG) != 0;

        // Single bonds with a stereo flag are drawn entirely by the wedge code and return here.
        if (type == MolBond.SINGLE && stereo1 != 0) {
            double hw = spacing * 0.6;
            DPoint3 start = new DPoint3(x1, y1, 0);
            g.setColor(c1);
            // End colors are cleared first and again after the up wedge, so no later LinePainter
            // call inherits them.
            lp.setEndColors(null, null);
            if (stereo1 == MolBond.UP) {
                lp.setEndColors(c1, c2);
                lp.paintBondUp(g, start, x2 + nx * hw, y2 + ny * hw, x2 - nx * hw, y2 - ny * hw);
                lp.setEndColors(null, null);
            } else if (stereo1 == MolBond.DOWN) {
                Stroke s = g.getStroke();
                g.setStroke(new BasicStroke(Math.max(1f, lineWidth() * 0.8f)));
                lp.paintBondDown(g, lp, shades, false, WIREFRAME, daylight, start,
                        x2 - x1, y2 - y1, Math.hypot(x2 - x1, y2 - y1), nx * hw, ny * hw);
                g.setStroke(s);
            } else {
                lp.paintBondEither(g, lp, shades, false, WIREFRAME, start, fontSize() * 0.5,
                        x2 - x1, y2 - y1, Math.hypot(x2 - x1, y2 - y1), nx * hw * 0.7, ny * hw * 0.7);
            }
            return;
        }
        // A bold single bond is finished here; for other types the normal lines are drawn over the
        // bold band.
        if (b.isBold() || (flags & MolBond.BOLD) != 0) {
            double hw = spacing * 0.35;
            g.setColor(c1);
            lp.setEndColors(c1, c2);
            lp.paintBoldBond(g, x1 + nx * hw, y1 + ny * hw, x1 - nx * hw, y1 - ny * hw,
                    x2 + nx * hw, y2 + ny * hw, x2 - nx * hw, y2 - ny * hw);
            lp.setEndColors(null, null);
            if (type == MolBond.SINGLE) {
                return;
            }
        }
        switch (type) {
        case MolBond.SINGLE:
            line(g, x1, y1, x2, y2, c1, c2, false);
            break;
        case MolBond.DOUBLE: {
            // A crossed double bond is drawn as two lines that swap sides along the bond.
            if ((flags & MolBond.STEREO2_MASK) == MolBond.CT_CROSSED) {
                double o = spacing / 2;
                line(g, x1 + nx * o, y1 + ny * o, x2 - nx * o, y2 - ny * o, c1, c2, false);
                line(g, x1 - nx * o, y1 - ny * o, x2 + nx * o, y2 + ny * o, c1, c2, false);
                break;
            }
            int side = innerSide(mol, b, v1, v2, nx, ny, byAtom);
            // Read as side == 0 || (both labelled): the lines are symmetric if there is no
            // preferred side, or if labels are at both ends.
            if (side == 0 || v1.labelled && v2.labelled) {
                double o = spacing / 2;
                line(g, x1 + nx * o, y1 + ny * o, x2 + nx * o, y2 + ny * o, c1, c2, false);
                line(g, x1 - nx * o, y1 - ny * o, x2 - nx * o, y2 - ny * o, c1, c2, false);
            } else {
                line(g, x1, y1, x2, y2, c1, c2, false);
                innerLine(g, x1, y1, x2, y2, v1, v2, ux, uy, nx * side, ny * side, spacing, c1, c2, false);
            }
            break;
        }
        case MolBond.TRIPLE:
            line(g, x1, y1, x2, y2, c1, c2, false);
            innerLine(g, x1, y1, x2, y2, v1, v2, ux, uy, nx, ny, spacing, c1, c2, false);
            innerLine(g, x1, y1, x2, y2, v1, v2, ux, uy, -nx, -ny, spacing, c1, c2, false);
            break;
        case MolBond.AROMATIC:
        case MolBond.SINGLE_OR_AROMATIC:
        case MolBond.DOUBLE_OR_AROMATIC:
        case MolBond.SINGLE_OR_DOUBLE: {
            int side = innerSide(mol, b, v1, v2, nx, ny, byAtom);
            // Aromatic and query bonds always need a side, so +1 (along the normal) is used when
            // there is no preference.
            if (side == 0) {
                side = 1;
            }
            boolean mainDashed = type == MolBond.SINGLE_OR_AROMATIC || type == MolBond.DOUBLE_OR_AROMATIC
                    || type == MolBond.SINGLE_OR_DOUBLE;
            // The main line is dashed for SINGLE_OR_AROMATIC and DOUBLE_OR_AROMATIC but not for
            // SINGLE_OR_DOUBLE; the inner line is always dashed.
            line(g, x1, y1, x2, y2, c1, c2, mainDashed && type != MolBond.SINGLE_OR_DOUBLE);
            innerLine(g, x1, y1, x2, y2, v1, v2, ux, uy, nx * side, ny * side, spacing, c1, c2, true);
            break;
        }
        case MolBond.COORDINATION: {
            line(g, x1, y1, x2, y2, c1, c2, false);
            g.setColor(c2);
            double[] px = new double[4];
            double[] py = new double[4];
            // The arrow head sits at the atom2 end and points away from atom1.
            LinePainter.drawArrowHead(g, new DPoint3(x2, y2, 0), new DPoint3(x1, y1, 0),
                    spacing * 0.6, px, py, 0);
            break;
        }
        default: {
            int any = common.getDispopts() & ANYBOND_MASK;
            // Other types are dashed if the any-bond option says dashed, or if it says auto and
            // the bond is of type ANY.
            boolean dashed = any == ANYBOND_DASHED
                    || (any == ANYBOND_AUTO && type == MolBond.ANY);
            line(g, x1, y1, x2, y2, c1, c2, dashed);
            break;
        }
        }
    }

    /**
     * Returns on which side of the bond (+1 along the normal, -1 against it) the
     * second line of a double or aromatic bond goes: toward the ring, or toward
     * the side with more neighbours; 0 for a symmetric drawing.
     */
    private int innerSide(MoleculeGraph mol, MolBond b, AtomView v1, AtomView v2,
                          double nx, double ny, java.util.Map<MolAtom, AtomView> byAtom) {
        double sum = 0;
        int count = 0;
        MolAtom[] ends = {b.getAtom1(), b.getAtom2()};
        for (int e = 0; e < 2; ++e) {
            MolAtom a = ends[e];
            AtomView va = (e == 0) ? v1 : v2;
            for (int j = 0; j < a.getBondCount(); ++j) {
                MolAtom l = a.getLigand(j);
                if (l == ends[1 - e]) {
                    continue;
                }
                AtomView vl = byAtom.get(l);
                if (vl == null) {
                    continue;
                }
                // The sign of the neighbour's offset along the normal, measured from its own end
                // of the bond.
                double side = (vl.p.x - va.p.x) * nx + (vl.p.y - va.p.y) * ny;
                // ring neighbours weigh more, so the line goes inside the ring
                double w = isInSameRing(mol, b, l) ? 3 : 1;
                sum += Math.signum(side) * w;
                count++;
            }
        }
        // no neighbours, or as many on each side (=C< at a terminal atom): symmetric
        if (count == 0 || Math.abs(sum) < 1e-9) {
            return 0;
        }
        return (int) Math.signum(sum);
    }

    private static boolean isInSameRing(MoleculeGraph mol, MolBond b, MolAtom l) {
        int[][] sssr;
        try {
            sssr = mol.getSSSR();
        } catch (RuntimeException e) {
            return false;
        }
        if (sssr == null) {
            return false;
        }
        // Only a ring that holds both bond atoms and the neighbour counts; rings come as index
        // arrays from getSSSR.
        int i1 = mol.indexOf(b.getAtom1());
        int i2 = mol.indexOf(b.getAtom2());
        int il = mol.indexOf(l);
        for (int[] ring : sssr) {
            boolean h1 = false, h2 = false, hl = false;
            for (int k : ring) {
                h1 |= k == i1;
                h2 |= k == i2;
                hl |= k == il;
            }
            if (h1 && h2 && hl) {
                return true;
            }
        }
        return false;
    }

    /** The second line of a double bond, shortened at unlabelled ends. */
    private void innerLine(Graphics2D g, double x1, double y1, double x2, double y2,
                           AtomView v1, AtomView v2, double ux, double uy, double ox, double oy,
                           double spacing, Color c1, Color c2, boolean dashed) {
        // At unlabelled ends the inner line is shortened by 0.9 spacing so it stays inside the
        // corner; labelled ends are already trimmed at the label.
        double s1 = v1.labelled ? 0 : spacing * 0.9;
        double s2 = v2.labelled ? 0 : spacing * 0.9;
        // ox, oy is the unit normal picked for the side, so the line is offset by one spacing; the
        // triple bond uses both signs.
        line(g, x1 + ox * spacing + ux * s1, y1 + oy * spacing + uy * s1,
                x2 + ox * spacing - ux * s2, y2 + oy * spacing - uy * s2, c1, c2, dashed);
    }

    /** A line in two colors (one half each). */
    private void line(Graphics2D g, double x1, double y1, double x2, double y2,
                      Color c1, Color c2, boolean dashed) {
        Stroke old = g.getStroke();
        if (dashed) {
            float w = lineWidth();
            // Dashes and gaps are 3w + 1 px each: 7 px at width 2.
            g.setStroke(new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f,
                    new float[] {3 * w + 1, 3 * w + 1}, 0f));
        }
        // One color gives one line; two colors split the line at its midpoint.
        if (c1.equals(c2)) {
            g.setColor(c1);
            g.draw(new Line2D.Double(x1, y1, x2, y2));
        } else {
            double mx = (x1 + x2) / 2, my = (y1 + y2) / 2;
            g.setColor(c1);
            g.draw(new Line2D.Double(x1, y1, mx, my));
            g.setColor(c2);
            g.draw(new Line2D.Double(mx, my, x2, y2));
        }
        g.setStroke(old);
    }

    /**
     * The text written for an atom: its alias, the abbreviation of a contracted
     * group (on the side its bonds leave free) or its symbol.
     */
    private String labelSymbol(MolAtom a) {
        String sym = a.getAtomSymbol(0, 0, null, getTransformMatrix());
        // A null or empty result from getAtomSymbol falls back to the element symbol.
        return (sym == null || sym.length() == 0) ? a.getSymbol() : sym;
    }

    /** Labels longer than an element symbol: aliases and group names. */
    private static boolean isLongLabel(String sym) {
        return sym.length() > 2;
    }

    /** Distance from an atom to the edge of its written symbol in a direction. */
    private static double edgeDistance(AtomView v, double ux, double uy) {
        if (!v.labelled) {
            return 0;
        }
        double ax = Math.abs(ux), ay = Math.abs(uy);
        // Distance along the direction to the edge of the label box. halfW 8, halfH 6, direction
        // (0.6, 0.8): min(13.3, 7.5) = 7.5. An axis direction uses only one of the sizes.
        double tx = ax > 1e-9 ? v.halfW / ax : Double.MAX_VALUE;
        double ty = ay > 1e-9 ? v.halfH / ay : Double.MAX_VALUE;
        return Math.min(tx, ty);
    }

    /**
     * Writes an atom label: isotope, symbol, H count, charge and radical, then
     * the labels of the atom labellers.
     */
    private void paintAtomLabel(Graphics2D g, MoleculeGraph mol, AtomView v, FontMetrics fm,
                                AtomLabeller labeller) {
        MolAtom a = v.atom;
        int vis = labeller.getLabelVisibility(a, 1, 2);
        String sym = labelSymbol(a);
        if (a.getAtno() == MolAtom.LIST || a.getAtno() == MolAtom.NOTLIST) {
            String q = a.getQuerystr();
            sym = (q != null && q.length() > 0) ? q : sym;
        }
        // Explicit H atoms are added to the count only when they are not drawn themselves.
        int h = ((vis & AtomLabeller.H_VISIBLE) != 0) ? a.getImplicitHcount()
                + (common.isExplicitHVisible() ? 0 : a.getExplicitHcount()) : 0;
        // The H goes left only if the label direction is 1, the atom has bonds and those bonds
        // point right on the screen.
        boolean hLeft = h > 0 && a.getPreferredLabelDir(null, 0) == 1 && a.getBondCount() > 0
                && preferLeft(v, mol);
        v.hLeft = hLeft;
        Font f = fm.getFont();
        Font small = f.deriveFont(f.getSize2D() * 0.7f);
        FontMetrics sfm = g.getFontMetrics(small);
        int symW = fm.stringWidth(sym);
        double x0 = v.p.x - symW / 2.0;
        // With direction 1 the name ends at the atom, its last character centred there; otherwise
        // its first character is centred on the atom.
        if (isLongLabel(sym) && a.getBondCount() > 0) {
            // a group name starts (or, with its bonds on the right, ends) at the atom
            x0 = a.getPreferredLabelDir(getTransformMatrix(), 0) == 1
                    ? v.p.x - symW + fm.charWidth(sym.charAt(sym.length() - 1)) / 2.0
                    : v.p.x - fm.charWidth(sym.charAt(0)) / 2.0;
        }
        // The baseline is 0.36 ascent below the atom, so the letters sit about centred on it.
        double base = v.p.y + fm.getAscent() * 0.36;
        g.setColor(v.color);
        g.setFont(f);
        g.drawString(sym, (float) x0, (float) base);
        double rightX = x0 + symW;
        double leftX = x0;
        if (h > 0) {
            String hs = "H";
            String cnt = h > 1 ? Integer.toString(h) : "";
            int hw = fm.stringWidth(hs) + (cnt.isEmpty() ? 0 : sfm.stringWidth(cnt));
            // A left H is placed before the symbol and moves the left edge, so the mass number
            // goes left of it.
            double hx = hLeft ? leftX - hw : rightX;
            g.setFont(f);
            g.drawString(hs, (float) hx, (float) base);
            if (!cnt.isEmpty()) {
                g.setFont(small);
                // The H count is a subscript 0.3 ascent below the baseline.
                g.drawString(cnt, (float) (hx + fm.stringWidth(hs)), (float) (base + fm.getAscent() * 0.3));
            }
            if (hLeft) {
                leftX -= hw;
            } else {
                rightX += hw;
            }
        }
        int massno = a.getMassno();
        if (massno > 0) {
            String m = Integer.toString(massno);
            g.setFont(small);
            // The mass number is a superscript left of the whole label, and the charge a
            // superscript right of it.
            g.drawString(m, (float) (leftX - sfm.stringWidth(m)), (float) (base - fm.getAscent() * 0.55));
        }
        int charge = a.getCharge();
        if (charge != 0) {
            String c = chargeString(charge);
            g.setFont(small);
            g.drawString(c, (float) rightX, (float) (base - fm.getAscent() * 0.55));
        }
        // Radical dots use the label color that is still set.
        paintRadical(g, a, v, fm);
        if (common.areLonePairsVisible()) {
            paintLonePairs(g, v, fm, h);
        }
        g.setFont(f);
        paintExtraLabels(g, v, fm, labeller);
        if (isValenceErrorShown(a)) {
            g.setColor(Color.red);
            double r = fm.getAscent() * 0.8;
            Stroke s = g.getStroke();
            g.setStroke(new BasicStroke(1f));
            // A valence error is shown as a red line under the label, whatever the atom color.
            g.draw(new Line2D.Double(v.p.x - r, v.p.y + r * 0.9, v.p.x + r, v.p.y + r * 0.9));
            g.setStroke(s);
        }
    }

    private boolean isValenceErrorShown(MolAtom a) {
        return ((common.isValenceErrorVisible() && common.isErrorVisible())
                || common.isValenceErrorVisibleInView()) && a.hasValenceError();
    }

    /** Whether the bonds of an atom point right, so its H goes to the left. */
    private boolean preferLeft(AtomView v, MoleculeGraph mol) {
        MolAtom a = v.atom;
        double sx = 0;
        for (int i = 0; i < a.getBondCount(); ++i) {
            DPoint3 q = a.getLigand(i).getLocation();
            getTransformMatrix().transform(q);
            sx += q.x - v.p.x;
        }
        // The sum of the screen x offsets of the neighbours must be positive, beyond a small
        // tolerance.
        return sx > 1e-3;
    }

    /** "+", "2+", "−", "3−". */
    static String chargeString(int charge) {
        // A minus sign character, not a hyphen.
        String sign = charge > 0 ? "+" : "\u2212";
        int abs = Math.abs(charge);
        // The count goes before the sign: 2 gives "2+", -3 gives "3" plus the minus sign, and +1
        // gives "+".
        return (abs > 1 ? Integer.toString(abs) : "") + sign;
    }

    private void paintRadical(Graphics2D g, MolAtom a, AtomView v, FontMetrics fm) {
        int rad = a.getRadical();
        if (rad == MolAtom.RAD_OFF) {
            return;
        }
        // RAD1 gives one dot, singlet or triplet diradicals two, and any other radical value
        // three.
        int dots = (rad == MolAtom.RAD1) ? 1 : (rad == MolAtom.RAD2_SINGLET || rad == MolAtom.RAD2_TRIPLET) ? 2 : 3;
        double r = Math.max(1.5, fm.getAscent() * 0.09);
        double y = v.p.y - fm.getAscent() * 0.75;
        double step = r * 3;
        // The dots are centred on the atom: three dots 3r apart start 3r left of it.
        double x = v.p.x - step * (dots - 1) / 2;
        for (int i = 0; i < dots; ++i) {
            g.fill(new Ellipse2D.Double(x + i * step - r, y - r, 2 * r, 2 * r));
        }
    }

    /**
     * Number of lone pairs of a main group atom: the valence electrons left
     * after the bonds, the H atoms, the charge and the radical, halved.
     */
    static int lonePairCount(MolAtom a, int hCount) {
        int atno = a.getAtno();
        // Only elements beyond He in group 14 or higher get lone pairs; query and special atoms
        // (LIST and up) get none.
        if (atno <= 2 || atno >= MolAtom.LIST || PeriodicSystem.getGroup(atno) < 14) {
            return 0;
        }
        double bonds = 0;
        for (int i = 0; i < a.getBondCount(); ++i) {
            int t = a.getBond(i).getType();
            // Aromatic bonds count 1.5 and the sum is rounded: two aromatic bonds count 3.
            bonds += (t == MolBond.DOUBLE) ? 2 : (t == MolBond.TRIPLE) ? 3 : (t == MolBond.AROMATIC) ? 1.5 : 1;
        }
        int rad = a.getRadical();
        int radE = (rad == MolAtom.RAD1) ? 1 : (rad == MolAtom.RAD2_SINGLET || rad == MolAtom.RAD2_TRIPLET) ? 2
                : (rad == 0) ? 0 : 3;
        // A neutral O with two single bonds has 6 - 2 = 4 left, so 2 pairs. A pyridine N has 5 - 3
        // = 2, so 1 pair. NH4+ has 5 - 1 - 0 - 4 = 0.
        int free = PeriodicSystem.getValenceElectronCount(atno) - a.getCharge() - (int) Math.round(bonds)
                - hCount - radE;
        // Integer halving drops an odd electron; the result is kept within 0 to 4.
        return Math.max(0, Math.min(4, free / 2));
    }

    /** Draws the lone pairs as dot pairs in the directions farthest from the bonds and the H. */
    private void paintLonePairs(Graphics2D g, AtomView v, FontMetrics fm, int hCount) {
        int n = lonePairCount(v.atom, hCount);
        if (n == 0) {
            return;
        }
        List<Double> taken = new ArrayList<Double>();
        CTransform3D t = getTransformMatrix();
        for (int i = 0; i < v.atom.getBondCount(); ++i) {
            DPoint3 q = v.atom.getLigand(i).getLocation();
            t.transform(q);
            taken.add(Math.atan2(q.y - v.p.y, q.x - v.p.x));
        }
        if (hCount > 0) {
            // The H is taken to point straight left or straight right on the screen.
            taken.add(v.hLeft ? Math.PI : 0.0);
        }
        double r = fm.getAscent() * 0.8;
        double dot = Math.max(1.2, fm.getAscent() * 0.08);
        for (int k = 0; k < n; ++k) {
            double best = 0;
            double bestGap = -1;
            for (int c = 0; c < 8; ++c) {
                // Eight directions 45 degrees apart, starting straight up on the screen (y grows
                // downward).
                double ang = c * Math.PI / 4 - Math.PI / 2;
                // The gap starts at pi, the largest possible, so an atom with nothing taken gets
                // its first pair straight up.
                double gap = Math.PI;
                for (double tk : taken) {
                    // The remainder gives the difference within -pi..pi, so the absolute value is
                    // the angle between the two directions.
                    double d = Math.abs(Math.IEEEremainder(ang - tk, 2 * Math.PI));
                    gap = Math.min(gap, d);
                }
                // Only a clearly larger gap wins, so on ties the earlier direction is kept.
                if (gap > bestGap + 1e-9) {
                    bestGap = gap;
                    best = ang;
                }
            }
            // Each pair's direction is taken, so the next pair avoids it.
            taken.add(best);
            double cx = v.p.x + r * Math.cos(best);
            double cy = v.p.y + r * Math.sin(best);
            // The two dots sit 1.8 dot radii to each side, at right angles to the pair's
            // direction.
            double px = -Math.sin(best) * dot * 1.8;
            double py = Math.cos(best) * dot * 1.8;
            g.fill(new Ellipse2D.Double(cx + px - dot, cy + py - dot, 2 * dot, 2 * dot));
            g.fill(new Ellipse2D.Double(cx - px - dot, cy - py - dot, 2 * dot, 2 * dot));
        }
    }

    /** Atom numbers, maps, stereo groups and query labels, small, lower right. */
    private void paintExtraLabels(Graphics2D g, AtomView v, FontMetrics fm, AtomLabeller labeller) {
        String s = labeller.getLabels(v.atom, 1);
        // A label wrapped as "_{...}" is written without the wrapper; "_{}" itself is left as it
        // is.
        if (s.length() > 3 && s.startsWith("_{") && s.endsWith("}")) {
            s = s.substring(2, s.length() - 1);
        }
        // the symbol of a special atom (A, Q, R, a group name) is written already; only a
        // query string or an atom list is repeated as a label
        MolAtom a = v.atom;
        String q = a.getQueryLabel();
        // A leading query label, and a comma after it, are removed from the labels; query strings
        // and atom lists keep theirs.
        if (q != null && a.getQuerystr() == null && a.getAtno() != MolAtom.LIST
                && a.getAtno() != MolAtom.NOTLIST && s.startsWith(q)) {
            s = s.substring(q.length());
            if (s.startsWith(",")) {
                s = s.substring(1);
            }
        }
        if (s.length() == 0) {
            return;
        }
        Font f = fm.getFont();
        Font small = f.deriveFont(f.getSize2D() * 0.65f);
        Font old = g.getFont();
        g.setFont(small);
        g.setColor(v.atom.isSelected() ? colors.getSelectionColor() : labelColor(v.atom));
        // beside a written symbol the label goes below on the side without the H count
        double x;
        if (!v.labelled) {
            x = v.p.x + 2;
        } else if (v.hLeft) {
            x = v.p.x + fm.getAscent() * 0.55;
        } else {
            // Without a left H the label goes to the left, ending 0.55 ascent left of the atom.
            x = v.p.x - fm.getAscent() * 0.55 - g.getFontMetrics(small).stringWidth(s);
        }
        g.drawString(s, (float) x, (float) (v.p.y + fm.getAscent() * 0.75));
        g.setFont(old);
    }

    private Color labelColor(MolAtom a) {
        // The color depends only on the background, not on the atom.
        return (colors.isDarkBackground()) ? new Color(0x80c0ff) : new Color(0x0000c0);
    }

    /**
     * Brackets of the S-groups of a molecule: their bracket objects (which a
     * document draws itself), or brackets around their atoms if they have none.
     */
    private void paintBrackets(Graphics2D g, Molecule mol, CTransform3D t) {
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            Sgroup sg = mol.getSgroup(i);
            List br = sg.getBrackets();
            if (br != null && !br.isEmpty()) {
                // Bracket objects are drawn here only for a molecule without a document, because a
                // document draws them among its own objects.
                for (int k = 0; mol.getDocument() == null && k < br.size(); ++k) {
                    paintObject(g, (MObject) br.get(k), t, null, null);
                }
                continue;
            }
            if (!sg.hasBrackets() || sg.getAtomArray().length == 0) {
                continue;
            }
            // Each side reads the x and y of its two end points at indices 0, 1 and 3, 4.
            double[][] c = DrawingUtil.getBracketCoords(sg);
            g.setColor(colors.getForeground());
            double tick = 0.3;
            for (int side = 0; side < 2; ++side) {
                DPoint3 p1 = new DPoint3(c[side][0], c[side][1], 0);
                DPoint3 p2 = new DPoint3(c[side][3], c[side][4], 0);
                // The ticks are 0.3 long in molecule coordinates: to -x on the first bracket and
                // to +x on the second, before the transform.
                double dir = (side == 0) ? -tick : tick;
                DPoint3 q1 = new DPoint3(p1.x + dir, p1.y, 0);
                DPoint3 q2 = new DPoint3(p2.x + dir, p2.y, 0);
                t.transform(p1);
                t.transform(p2);
                t.transform(q1);
                t.transform(q2);
                Path2D.Double path = new Path2D.Double();
                path.moveTo(q1.x, q1.y);
                path.lineTo(p1.x, p1.y);
                path.lineTo(p2.x, p2.y);
                path.lineTo(q2.x, q2.y);
                g.draw(path);
                // The subscript is written right of the lower end (larger screen y) of the first
                // bracket.
                if (side == 0 && sg.getSubscript() != null) {
                    g.setFont(g.getFont().deriveFont(fontSize() * 0.7f));
                    g.drawString(sg.getSubscript(), (float) (Math.max(p1.x, p2.x) + 2),
                            (float) Math.max(p1.y, p2.y));
                }
            }
        }
    }

    // ---------------------------------------------------------------------- 3D

    private void paint3D(Graphics2D g, MoleculeGraph mol, MDocument doc, int style) {
        CTransform3D t = getTransformMatrix();
        int n = mol.getAtomCount();
        final DPoint3[] sp = new DPoint3[n];
        java.util.IdentityHashMap<MolAtom, Integer> index = new java.util.IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            sp[i] = a.getLocation();
            t.transform(sp[i]);
            index.put(a, i);
        }
        Color bg = colors.getBackground() != null ? colors.getBackground() : Color.white;
        if (style == SPACEFILL) {
            // Atoms are painted in increasing screen z, so each later atom covers the earlier
            // ones.
            Integer[] order = depthOrder(sp);
            boolean module = initSpacefill(bg);
            for (Integer i : order) {
                MolAtom a = mol.getAtom(i);
                if (!isSetVisible(a)) {
                    continue;
                }
                double r = PeriodicSystem.getCovalentRadius(a.getAtno());
                // The negated test also catches NaN and falls back to a radius of 0.77 before
                // scaling to pixels.
                if (!(r > 0)) {
                    r = 0.77;
                }
                r *= ppa();
                Image img = module ? spacefillImage(a, mol) : null;
                if (img != null) {
                    // The image is centred on the atom, taking half its width as the radius.
                    int ir = img.getWidth(null) / 2;
                    g.drawImage(img, (int) Math.round(sp[i].x) - ir, (int) Math.round(sp[i].y) - ir, null);
                } else {
                    ball(g, sp[i].x, sp[i].y, r, getColor(a, doc));
                }
            }
            return;
        }
        double stick = (style == WIREKNOBS) ? lineWidth()
                : Math.max(1.5, common.getStickThickness() * scale);
        // draw from the back: bonds at their middle depth, atoms at theirs
        List<Object[]> items = new ArrayList<Object[]>();
        for (int i = 0; i < mol.getBondCount(); ++i) {
            MolBond b = mol.getBond(i);
            Integer i1 = index.get(b.getAtom1());
            Integer i2 = index.get(b.getAtom2());
            if (i1 == null || i2 == null) {
                continue;
            }
            // A bond is sorted at the mean depth of its two atoms.
            items.add(new Object[] {(sp[i1].z + sp[i2].z) / 2, b, i1, i2});
        }
        if (style == BALLSTICK) {
            for (int i = 0; i < n; ++i) {
                // The small offset sorts an atom after a bond of equal depth, so the ball covers
                // the bond's end.
                items.add(new Object[] {sp[i].z + 1e-3, mol.getAtom(i), i});
            }
        }
        // List.sort is stable, so items of equal depth keep the order they were added in.
        items.sort(new Comparator<Object[]>() {
            public int compare(Object[] o1, Object[] o2) {
                return Double.compare((Double) o1[0], (Double) o2[0]);
            }
        });
        Stroke oldS = g.getStroke();
        g.setStroke(new BasicStroke((float) stick, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (Object[] it : items) {
            if (it[1] instanceof MolBond) {
                MolBond b = (MolBond) it[1];
                DPoint3 p1 = sp[(Integer) it[2]];
                DPoint3 p2 = sp[(Integer) it[3]];
                if (!isSetVisible(b.getAtom1()) || !isSetVisible(b.getAtom2())) {
                    continue;
                }
                Color setC = bondColor(b, doc);
                Color c1 = setC != null ? setC : getColor(b.getAtom1(), doc);
                Color c2 = setC != null ? setC : getColor(b.getAtom2(), doc);
                line(g, p1.x, p1.y, p2.x, p2.y, c1, c2, false);
            } else {
                MolAtom a = (MolAtom) it[1];
                if (!isSetVisible(a)) {
                    continue;
                }
                DPoint3 p = sp[(Integer) it[2]];
                double r = PeriodicSystem.getCovalentRadius(a.getAtno());
                if (!(r > 0)) {
                    r = 0.77;
                }
                // A ball is never thinner than 0.6 of the stick width, so the stick ends stay
                // covered.
                r = Math.max(stick * 0.6, r * common.getBallRadius() * ppa());
                ball(g, p.x, p.y, r, a.isSelected() ? colors.getSelectionColor() : getColor(a, doc));
            }
        }
        // An atom without bonds would not show at all in these styles, so it gets a ball of the
        // stick's size.
        if (style == WIREKNOBS || style == STICKS) {
            for (int i = 0; i < n; ++i) {
                MolAtom a = mol.getAtom(i);
                if (a.getBondCount() == 0 && isSetVisible(a)) {
                    ball(g, sp[i].x, sp[i].y, stick, getColor(a, doc));
                }
            }
        }
        g.setStroke(oldS);
    }

    private static Integer[] depthOrder(final DPoint3[] sp) {
        Integer[] order = new Integer[sp.length];
        for (int i = 0; i < order.length; ++i) {
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Double.compare(sp[a].z, sp[b].z);
            }
        });
        return order;
    }

    /** A shaded ball lit from the upper left. */
    private void ball(Graphics2D g, double x, double y, double r, Color c) {
        if (r <= 0) {
            return;
        }
        Shades sh = common.getShades(null, c, colors);
        // The light color adds 120 to each channel, capped at 255. The gradient centre is r/3 up
        // and left, with radius 1.3r.
        Color light = new Color(Math.min(255, c.getRed() + 120), Math.min(255, c.getGreen() + 120),
                Math.min(255, c.getBlue() + 120));
        RadialGradientPaint paint = new RadialGradientPaint(
                new java.awt.geom.Point2D.Double(x - r / 3, y - r / 3), (float) (r * 1.3),
                new float[] {0f, 0.6f, 1f}, new Color[] {light, c, sh.getColor(0.45)});
        java.awt.Paint old = g.getPaint();
        g.setPaint(paint);
        g.fill(new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r));
        g.setPaint(old);
    }

    /** Hands the display settings to the Spacefill module; false if it is missing. */
    private boolean initSpacefill(Color bg) {
        if (spacefillModule == null) {
            try {
                // A failed load leaves the field null, so the next spacefill drawing tries to load
                // the module again.
                spacefillModule = MarvinModule.load("Spacefill", null);
                if (spacefillModule != null) {
                    // The method is looked up once with a single Object parameter and reused for
                    // every atom; if it is missing, spacefillImage stays null and the module is
                    // not used.
                    spacefillImage = spacefillModule.getClass().getMethod("getSomething", Object.class);
                }
            } catch (Exception e) {
                spacefillModule = null;
            }
        }
        // Drawing falls back to shaded balls unless the loaded module is a MarvinModule and the
        // method was found.
        if (!(spacefillModule instanceof MarvinModule) || spacefillImage == null) {
            return false;
        }
        ((MarvinModule) spacefillModule).modfunc(new Object[] {bg, colors.getForeground(), this,
            Double.valueOf(ppa())});
        return true;
    }

    private Image spacefillImage(MolAtom a, MoleculeGraph mol) {
        try {
            // The outer array is the reflective argument list, and the inner array is the one
            // Object argument the looked-up method takes, holding the atom and its molecule.
            return (Image) spacefillImage.invoke(spacefillModule, new Object[] {new Object[] {a, mol}});
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------- editor aids

    /** Resets the view rotation. */
    public void setIdentityTransform() {
        rtransform.setIdentity();
        invRTransform = null;
    }

    /**
     * Returns the bounds of a molecule in rotated molecule coordinates with the
     * label margin, {xmin, ymin, xmax, ymax}, without changing the painter's bounds.
     */
    public double[] preCalcBounds(MoleculeGraph mol) {
        double[] box = emptyBox();
        addToBox(box, mol);
        return finishBox(box);
    }

    /** Font metrics of the atom labels at the current scale. */
    public FontMetrics getNormalFontMetrics() {
        // A 1x1 image only supplies a Graphics2D for the metrics; it is disposed before returning.
        BufferedImage tmp = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = tmp.createGraphics();
        try {
            return g.getFontMetrics(common.getBaseFont().deriveFont(fontSize()));
        } finally {
            g.dispose();
        }
    }

    /**
     * Returns the pixel rectangle of the label of a data S-group relative to its
     * placement point (y grows downward, the first line's baseline is at 0).
     */
    public static Rectangle getDataLabelBounds(DataSgroup sg, FontMetrics fm) {
        // A data S-group without lines still takes one line.
        int lines = Math.max(1, sg.getDataLineCount());
        int w = 0;
        for (int i = 0; i < lines; ++i) {
            w = Math.max(w, fm.stringWidth(dataLine(sg, i)));
        }
        // y starts at -ascent, so the first baseline is at 0.
        return new Rectangle(0, -fm.getAscent(), w, lines * fm.getHeight());
    }

    private static String dataLine(DataSgroup sg, int i) {
        String s = sg.getLineOnScreen(i);
        // Units are added only to the last line, and only when they are displayed and not empty.
        if (i == sg.getDataLineCount() - 1 && sg.isUnitDisplayed() && sg.getUnits() != null
                && sg.getUnits().length() > 0) {
            s = s + " " + sg.getUnits();
        }
        return s;
    }

    /** Writes the data S-group labels of a molecule. */
    private void paintDataLabels(Graphics2D g, Molecule mol, CTransform3D t) {
        FontMetrics fm = null;
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            Sgroup s = mol.getSgroup(i);
            if (!(s instanceof DataSgroup)) {
                continue;
            }
            DataSgroup ds = (DataSgroup) s;
            if (fm == null) {
                // The font is set up once, at the first data S-group.
                g.setFont(common.getBaseFont().deriveFont(fontSize() * 0.8f));
                fm = g.getFontMetrics();
            }
            List<DPoint3> at = new ArrayList<DPoint3>();
            if (ds.isDataDetached() || ds.getAtomCount() == 0) {
                at.add(ds.getAbsoluteXY());
            } else {
                for (int k = 0; k < ds.getAtomCount(); ++k) {
                    DPoint3 p = ds.getAtom(k).getLocation();
                    // An attached label is placed 0.3 right of and 0.3 below each atom in molecule
                    // coordinates (y up), before the transform.
                    p.x += 0.3;
                    p.y -= 0.3;
                    at.add(p);
                }
            }
            g.setColor(colors.getForeground());
            for (DPoint3 p : at) {
                t.transform(p);
                // Each further line goes one font height lower.
                for (int l = 0; l < Math.max(1, ds.getDataLineCount()); ++l) {
                    g.drawString(dataLine(ds, l), (float) p.x, (float) (p.y + l * fm.getHeight()));
                }
            }
        }
    }

    /** Writes a text at a point given in molecule coordinates. */
    public void drawText(Graphics2D g, DPoint3 p, String text) {
        DPoint3 q = new DPoint3(p);
        calcGP(q);
        g.setFont(common.getBaseFont().deriveFont(fontSize()));
        g.setColor(colors.getForeground());
        g.drawString(text, (float) q.x, (float) q.y);
    }

    /**
     * Highlights an atom with a circle in the highlight color.
     *
     * @param r radius in molecule coordinates
     */
    public void hilitAtom(MolAtom a, double r, Graphics2D g) {
        DPoint3 p = a.getLocation();
        calcGP(p);
        // The radius is half of r in pixels, at least 3 px.
        double rr = Math.max(3, r * ppa() * 0.5);
        Stroke old = g.getStroke();
        g.setStroke(new BasicStroke(Math.max(1.5f, lineWidth())));
        g.setColor(colors.getHighlightColor());
        g.draw(new Ellipse2D.Double(p.x - rr, p.y - rr, 2 * rr, 2 * rr));
        g.setStroke(old);
    }

    /**
     * Highlights a bond with a broad line in the highlight color.
     *
     * @param r width in molecule coordinates
     */
    public void hilitBond(MoleculeGraph mol, MolBond b, double r, Graphics2D g) {
        DPoint3 p1 = b.getAtom1().getLocation();
        DPoint3 p2 = b.getAtom2().getLocation();
        calcGP(p1);
        calcGP(p2);
        Stroke old = g.getStroke();
        g.setStroke(new BasicStroke((float) Math.max(3, r * ppa() * 0.4), BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));
        Color c = colors.getHighlightColor();
        // The highlight color at alpha 128, so the bond stays visible through it.
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 128));
        g.draw(new Line2D.Double(p1.x, p1.y, p2.x, p2.y));
        g.setStroke(old);
    }

    /** Highlights an S-group with a rectangle around its atoms. */
    public void hilitSgroup(Molecule mol, Sgroup sg, Graphics2D g) {
        double[] box = emptyBox();
        MolAtom[] atoms = sg.getAtomArray();
        for (MolAtom a : atoms) {
            DPoint3 p = a.getLocation();
            calcGP(p);
            box[0] = Math.min(box[0], p.x);
            box[1] = Math.min(box[1], p.y);
            box[2] = Math.max(box[2], p.x);
            box[3] = Math.max(box[3], p.y);
        }
        if (box[0] > box[2]) {
            return;
        }
        // The margin is 0.6 of the label font size around the atom points.
        double m = fontSize() * 0.6;
        g.setColor(colors.getHighlightColor());
        g.draw(new java.awt.geom.Rectangle2D.Double(box[0] - m, box[1] - m, box[2] - box[0] + 2 * m,
                box[3] - box[1] + 2 * m));
    }

    /**
     * Draws the move sign (a cross with arrow heads) of a fragment.
     *
     * @param o the fragment's centre in molecule coordinates
     * @param r the fragment's radius in molecule coordinates
     */
    public void movPic(DPoint3 o, double r, Graphics2D g) {
        DPoint3 c = new DPoint3(o);
        calcGP(c);
        // The arms are 0.3 of the radius in pixels, kept within 8 to 20 px.
        double len = Math.max(8, Math.min(r * ppa() * 0.3, 20));
        g.setColor(colors.getHighlightColor());
        double[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        double[] px = new double[4];
        double[] py = new double[4];
        for (double[] d : dirs) {
            DPoint3 tip = new DPoint3(c.x + d[0] * len, c.y + d[1] * len, 0);
            g.draw(new Line2D.Double(c.x, c.y, tip.x, tip.y));
            LinePainter.drawArrowHead(g, tip, new DPoint3(c.x, c.y, 0), len * 0.3, px, py, 0);
        }
    }

    /**
     * Draws the 2D rotation sign of a fragment: a circle around it with a mark
     * at the angle it has been turned by.
     */
    public void rot2dPic(DPoint3 o, double r, double phi, Graphics2D g) {
        DPoint3 c = new DPoint3(o);
        calcGP(c);
        double rr = Math.max(6, r * ppa());
        g.setColor(colors.getHighlightColor());
        g.draw(new Ellipse2D.Double(c.x - rr, c.y - rr, 2 * rr, 2 * rr));
        // sin is subtracted because screen y grows downward, so a positive phi turns
        // counterclockwise on the screen.
        g.draw(new Line2D.Double(c.x, c.y, c.x + rr * Math.cos(phi), c.y - rr * Math.sin(phi)));
    }

    /**
     * Draws the 3D rotation sign of a fragment: the circle around it turned by
     * the rotation about the x and y axes.
     */
    public void rot3dPic(DPoint3 o, double r, double phiX, double phiY, double phi, Graphics2D g) {
        DPoint3 c = new DPoint3(o);
        calcGP(c);
        double rr = Math.max(6, r * ppa());
        g.setColor(colors.getHighlightColor());
        // The circle is squeezed by the cosine of each turn; the unturned circle is drawn too.
        double w = rr * Math.abs(Math.cos(phiY));
        double h = rr * Math.abs(Math.cos(phiX));
        g.draw(new Ellipse2D.Double(c.x - w, c.y - h, 2 * w, 2 * h));
        g.draw(new Ellipse2D.Double(c.x - rr, c.y - rr, 2 * rr, 2 * rr));
    }

    /**
     * Returns the crossing point (in molecule coordinates, 2D) of two bonds that
     * share no atom, or null if they do not cross.
     */
    public static DPoint3 crossing(MoleculeGraph mol, MolBond b1, MolBond b2) {
        MolAtom a1 = b1.getAtom1(), a2 = b1.getAtom2(), a3 = b2.getAtom1(), a4 = b2.getAtom2();
        if (a1 == a3 || a1 == a4 || a2 == a3 || a2 == a4) {
            return null;
        }
        double x1 = a1.getX(), y1 = a1.getY(), x2 = a2.getX(), y2 = a2.getY();
        double x3 = a3.getX(), y3 = a3.getY(), x4 = a4.getX(), y4 = a4.getY();
        double d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
        // Parallel or collinear bonds (determinant near 0) never cross.
        if (Math.abs(d) < 1e-12) {
            return null;
        }
        double t = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
        double u = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) / d;
        // t and u are the positions along each bond from 0 to 1. The strict limits mean bonds that
        // only touch at an end do not cross. Example: (0,0)-(2,0) and (1,-1)-(1,1) give t = u =
        // 0.5, so the crossing is (1,0).
        if (t <= 0 || t >= 1 || u <= 0 || u >= 1) {
            return null;
        }
        return new DPoint3(x1 + t * (x2 - x1), y1 + t * (y2 - y1), 0);
    }

    /**
     * Places the name box of a molecule centred below it.
     */
    public void alignNameBox(Graphics2D g, MoleculeGraph mol, MRectangle box) {
        double[] b = preCalcBounds(mol);
        double w = 0;
        double h = atomSize * CC_LENGTH;
        if (box.getPointCount() >= 3) {
            DPoint3 p0 = box.getPoint(0).getLocation();
            DPoint3 p2 = box.getPoint(2).getLocation();
            w = Math.abs(p2.x - p0.x);
            h = Math.max(h, Math.abs(p2.y - p0.y));
        }
        if (box instanceof MTextBox) {
            // wide enough for the text in the box's font (molecule units of a font unit as in MTextBox.paint)
            MTextBox tb = (MTextBox) box;
            FontMetrics fm = g.getFontMetrics(tb.getTextDocument().getDefaultFont().getAWTFont());
            double unit = 0.616 * tb.getFontScale() / 100;
            w = Math.max(w, (fm.stringWidth(tb.getText()) + 2) * unit);
            h = Math.max(h, (fm.getHeight() + 1) * unit);
        }
        double cx = (b[0] + b[2]) / 2;
        // The box hangs down from ymin of the bounds, centred on their middle, in rotated
        // coordinates.
        double top = b[1];
        DPoint3 ul = new DPoint3(cx - w / 2, top, 0);
        DPoint3 lr = new DPoint3(cx + w / 2, top - h, 0);
        // The corners are turned back by the inverse rotation, so they are stored in molecule
        // coordinates.
        CTransform3D inv = getInvRTransformRef();
        inv.transform(ul);
        inv.transform(lr);
        box.setCorners(new MPoint(ul), new MPoint(lr));
    }

    // --------------------------------------------------------------- multipage

    private Dimension pageGrid = null;

    /** Keeps the drawing area the pages are laid out for. */
    public void updateMultipage(PageSettings ps, Dimension size) {
        pageGrid = (size != null) ? new Dimension(size) : null;
    }

    /** The scale at which one page fills the height of the canvas. */
    public double getHeightFitScale(Dimension canvas, MDocument doc) {
        PageSettings ps = doc.getPageSettings();
        // Pixels over page height in Angstroms, times 1.54: 800 px for a 20 Angstrom page gives
        // 61.6. A page height of 0 or less keeps the current scale.
        return (ps.getHeight() > 0) ? canvas.height * CC_LENGTH / ps.getHeight() : scale;
    }

    /** The scale at which one page fills the width of the canvas. */
    public double getWidthFitScale(Dimension canvas, MDocument doc) {
        PageSettings ps = doc.getPageSettings();
        return (ps.getWidth() > 0) ? canvas.width * CC_LENGTH / ps.getWidth() : scale;
    }

    /** Upper left corner (molecule coordinates) of the selected page. */
    public DPoint3 getSelectedMultipageCell(PageSettings ps) {
        int cols = Math.max(1, ps.getColumnCount());
        int page = ps.getSelectedPage();
        DPoint3 ul = ps.getUpperLeftPoint();
        // Pages are numbered row by row. With 3 columns, page 4 is at column 1 and row 1, one page
        // lower (y decreases downward).
        return new DPoint3(ul.x + (page % cols) * ps.getWidth(), ul.y - (page / cols) * ps.getHeight(), 0);
    }

    /** Size of one page in pixels at the current scale. */
    public Dimension getMultipageCellBounds(PageSettings ps) {
        return new Dimension((int) Math.round(ps.getWidth() * ppa()), (int) Math.round(ps.getHeight() * ppa()));
    }

    /** Draws the page grid of a multipage document. */
    public void paintMultipage(Graphics2D g, MDocument doc) {
        PageSettings ps = doc.getPageSettings();
        if (!ps.isMultiPageEnabled()) {
            return;
        }
        // The screen mapping is used without the rotation, so the page grid does not turn with the
        // view.
        CTransform3D t = getScreenTransform();
        DPoint3 ul = ps.getUpperLeftPoint();
        Stroke old = g.getStroke();
        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                new float[] {4f, 4f}, 0f));
        g.setColor(Color.gray);
        for (int r = 0; r < ps.getRowCount(); ++r) {
            for (int c = 0; c < ps.getColumnCount(); ++c) {
                DPoint3 a = new DPoint3(ul.x + c * ps.getWidth(), ul.y - r * ps.getHeight(), 0);
                DPoint3 b = new DPoint3(a.x + ps.getWidth(), a.y - ps.getHeight(), 0);
                t.transform(a);
                t.transform(b);
                g.draw(new java.awt.geom.Rectangle2D.Double(Math.min(a.x, b.x), Math.min(a.y, b.y),
                        Math.abs(b.x - a.x), Math.abs(b.y - a.y)));
            }
        }
        g.setStroke(old);
    }

    /** Writes the page numbers of a multipage document in the page corners. */
    public void paintMultipageHeader(Graphics2D g, MDocument doc) {
        PageSettings ps = doc.getPageSettings();
        if (!ps.isMultiPageEnabled()) {
            return;
        }
        CTransform3D t = getScreenTransform();
        DPoint3 ul = ps.getUpperLeftPoint();
        g.setColor(Color.gray);
        g.setFont(common.getBaseFont().deriveFont(Math.max(9f, fontSize() * 0.7f)));
        int n = 0;
        for (int r = 0; r < ps.getRowCount(); ++r) {
            for (int c = 0; c < ps.getColumnCount(); ++c) {
                DPoint3 a = new DPoint3(ul.x + c * ps.getWidth(), ul.y - r * ps.getHeight(), 0);
                t.transform(a);
                // Page numbers start at 1 and run row by row, written just inside each page's
                // upper left corner.
                g.drawString(Integer.toString(++n), (float) a.x + 3, (float) a.y + g.getFontMetrics().getAscent());
            }
        }
    }

    // ---------------------------------------------------------- sketch geometry

    /**
     * Returns the 2D directions (radians, -pi..pi) of the given bonds of an atom,
     * measured from the atom.
     */
    public static double[] bondAngles(MolAtom a, int[] bondIndices) {
        double[] r = new double[bondIndices.length];
        for (int i = 0; i < r.length; ++i) {
            MolBond b = a.getBond(bondIndices[i]);
            MolAtom o = b.getOtherAtom(a);
            r[i] = Math.atan2(o.getY() - a.getY(), o.getX() - a.getX());
        }
        return r;
    }

    /**
     * Sorts angles in increasing order, moving the entries of the two index
     * arrays (either may be null) along with them.
     */
    public static void sortAngles(double[] angles, int[] idx, int[] idx2) {
        for (int i = 1; i < angles.length; ++i) {
            // Insertion sort, so equal angles keep their order. An index array shorter than the
            // angles is swapped only within its length.
            for (int j = i; j > 0 && angles[j - 1] > angles[j]; --j) {
                double t = angles[j];
                angles[j] = angles[j - 1];
                angles[j - 1] = t;
                if (idx != null && j < idx.length) {
                    int k = idx[j];
                    idx[j] = idx[j - 1];
                    idx[j - 1] = k;
                }
                if (idx2 != null && j < idx2.length) {
                    int k = idx2[j];
                    idx2[j] = idx2[j - 1];
                    idx2[j - 1] = k;
                }
            }
        }
    }

    /**
     * Sorts the angles (see {@link #sortAngles}) and returns the gap from each
     * angle to the next one counterclockwise (the last one wraps around).
     */
    public static double[] calcAngleDiffs(double[] angles, int[] idx, int[] idx2) {
        sortAngles(angles, idx, idx2);
        int n = angles.length;
        double[] d = new double[n];
        for (int i = 0; i < n; ++i) {
            // The last gap wraps through 2 pi: angles -2, 0, 2 give gaps 2, 2 and 2 pi - 4, about
            // 2.28.
            d[i] = (i + 1 < n) ? angles[i + 1] - angles[i] : angles[0] + 2 * Math.PI - angles[i];
        }
        return d;
    }

    /**
     * Returns the largest free angle between the bonds of an atom in 2D:
     * {start direction, size} in radians; a full circle for an atom without bonds.
     */
    public static double[] getLargestBondAngle2D(MolAtom a) {
        int n = a.getBondCount();
        if (n == 0) {
            return new double[] {0, 2 * Math.PI};
        }
        int[] idx = new int[n];
        for (int i = 0; i < n; ++i) {
            idx[i] = i;
        }
        double[] angles = bondAngles(a, idx);
        double[] diffs = calcAngleDiffs(angles, idx, null);
        int best = 0;
        for (int i = 1; i < n; ++i) {
            // On equal gaps the first in angle order wins.
            if (diffs[i] > diffs[best]) {
                best = i;
            }
        }
        // The angles are sorted by now, so angles[best] is where the largest gap starts.
        return new double[] {angles[best], diffs[best]};
    }
}
