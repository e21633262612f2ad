/*
 * Connects mouse input, keyboard-completion display and image export to one molecule editor that
 * draws the structure on a Swing canvas. The constructor builds a painter at the panel's scale,
 * wraps it in the editor and registers the canvas for the panel's property changes, so later
 * "scale" events reach the painter. Mouse handlers convert screen points to molecule coordinates,
 * pass numbered commands to the editor, then repaint and refresh the panel's scrollbars and
 * controls. Public editing methods follow the same pattern: find the atom's or bond's index in the
 * editor, apply one edit, then refresh through afterAtomAction or resetControls. Structures
 * recently placed are kept in a list shared by every canvas, newest first.
 */
package beldetia.marvin.sketch.swing;

import beldetia.license.LicenseException;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.ImageExportUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * SketchCanvas - component in SketchPanel with mouse interaction
 * and painting.
 *
 */
public final class SketchCanvas extends MolCanvas implements MouseListener,
                                                        MouseMotionListener,
                                                        PropertyChangeListener,
                                                        ActionListener,
                                                        StereoConstants,
                                                        CallbackIface {

    /** Maximum number of completions shown at keyin */
    private static final int MAX_COMPLETIONS = 16;

    private static final long serialVersionUID = -6133440285863686988L;

    public static final int DRAW_SINGLEBOND = 1;
    public static final int DRAW_DOUBLEBOND = 2;

    /**
     * Static, so every canvas in the process shares one recent list, newest first. Writers lock on
     * the list itself.
     */
    private static List<Molecule> recentPieces = new ArrayList<Molecule>();

    MolEditor medit;

    /** maximum number of recent moecules to remember */
    int maxRecents = 20;

    /** SketchPanel to which this canvas belongs. */
    private SketchPanel sketchPanel;

    /**
     * Variable used to keep the current popup menu of the scanvas
     * No menu then null.
     */
    private transient JPopupMenu currentPopup = null;

    /**
     * Set when a press only closed an open popup, so the matching release neither opens another
     * popup nor runs an editor command.
     */
    private boolean popdown = false;

    /**
     * Set once a copy-drag has switched the sketch mode; while it stays set, every drag event
     * retries the copy check, and callback("canbeDnDcopy") answers true.
     */
    private boolean ctrlKeyPress = false;

    /** Control if a molecule added from pattern file two times */
    private boolean notCopy = false;

    /**
     * Preferred size of the canvas.
     */
    private Dimension prefsize = new Dimension(430, 350);

    /**
     * Area covered by the keyboard-input text on the last paint; repaintKeyinString never repaints
     * less than this, so earlier and longer text is cleared.
     */
    private Rectangle keyboardInputRect = new Rectangle(0, 0, 0, 0);

    private Object[] nextTimerAction = null;

    /**
     * Creates a new SketchCanvas object and initializes it with
     * sketchPanel.
     *
     * @param sketchPanel Java object, SketchPanel class.
     */
    SketchCanvas(SketchPanel sketchPanel) {
        this.sketchPanel = sketchPanel;
        // The painter starts with zero bounds and takes the panel's current scale; the editor gets
        // this canvas so it can call back through callback().
        MolPainter mp = new MolPainter(sketchPanel.painterCommon, 0, 0, 0, 0);
        mp.setScale(sketchPanel.getScale());
        medit = new MolEditor(mp, this);
        // Lets propertyChange follow the panel's "scale" changes.
        sketchPanel.addPropertyChangeListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    /**
     * Label used to spot duplicates in the recent list: the molecule's name when it is non-empty,
     * the symbol of a lone atom, otherwise the "name" format, and the formula if that conversion
     * throws.
     */
    private static String labelRecent(Molecule m) {
        String nam = m.getName();
        if (nam != null && !nam.equals("")) {
            return nam;
        }
        if (m.isAtom()) {
            return m.getAtom(0).getAtomSymbol(1, -1, null, null);
        }
        try {
            return m.toFormat("name");
        }
        catch (Exception e) {
            return m.getFormula();
        }
    }

    /**
     * Gets the array of recent molecules.
     *
     * @return Array of molecules, searching for recent molecules.
     */
    public synchronized Molecule[] getRecentMolecules() {
        // Returns a new array, so callers can't change the shared list through it.
        return (Molecule[]) recentPieces.toArray(new
                Molecule[recentPieces.size()]);
    }

    private static void removeRecent(int i) {
        recentPieces.remove(i);
    }

    /**
     * Frees scanvas data structure.
     */
    void stop() {
        synchronized(recentPieces) {
            currentPopup = null;
        }
    }

    /**
     * Sets molecule to edit.
     *
     * @param m Molecule
     */
    void setMol(Molecule m) {
        // Loads the molecule first; the document's rotation and saved zoom are then applied on
        // top.
        medit.edit(0, m);
        MDocument doc = m.getDocument();
        Object scale = null;
        if (doc != null) {
            medit.getPainter().setRTransformFromDocument(doc);
            // The zoom stored in the document is used only when the user settings allow loading
            // it; it is cast to Double, so another type there would throw.
            scale = doc.properties().getObject("scale");
        }
        if (sketchPanel != null) {
            UserSettings usettings = sketchPanel.getUserSettings();
            if (scale != null && usettings != null &&
                usettings.getSaveLoadZoomFactorToMRV()) {
                sketchPanel.setScale(((Double) scale).doubleValue());
            }
            sketchPanel.setScrollbars(true);
        }
        repaint();
    }

    public MolEditor getEditor() {
        return medit;
    }

    double getAtomSize() {
        return medit.getAtomSize();
    }

    void setAtomAndBondSizes(double atomSize, double lineSpacing) {
        // Builds a new painter under the panel lock instead of changing the current one, copying
        // over background and scale, so drawing never sees a half-updated painter.
        synchronized (sketchPanel.getMolPanelLock()) {
            MolPainterCommon mpcom = sketchPanel.painterCommon;
            mpcom.setBondSpacing(lineSpacing);
            MolPainter mp = new MolPainter(mpcom, 0, 0, 0, 0);
            mp.setBackground(sketchPanel.getBackground());
            mp.setScale(sketchPanel.getScale());
            mp.setAtomSize(atomSize);
            medit.setPainter(mp);
            medit.edit(10, atomSize);
            medit.edit(11, lineSpacing);
            repaint();
        }
    }

    /**
     * Gets molecule i.e. to save it.
     *
     * @return Molecule
     */
    Molecule getMol() {
        return medit.getMol();
    }

    /**
     * Gets painter of medit.
     *
     * @return MolPainter
     */
    public MolPainter getPainter() {
        return medit.getPainter();
    }

    void selectAll() {
        medit.edit(13);
        repaint();
    }

    /**
     * Maps the atoms.
     */
    void mapAtoms() {
        medit.edit(25);
        repaint();
    }

    /**
     * Runs the given command first, then the plain mapping command, with a repaint.
     */
    void mapAtoms(int cmd) {
        medit.edit(cmd);
        mapAtoms();
    }

    void unmapAtoms() {
        medit.edit(26);
        repaint();
    }

    void setCorner(int x, int y, boolean clear) {
        medit.setCorner(new Point(x, y), clear);
        repaint();
    }

    Point getCorner() {
        return medit.getCorner();
    }

    /**
     * Resets medit i.e. data structure of a MolEditor object, reset
     * members and the MolEditor object i.e. Undoable selectall.
     */
    void reset() {
        // The editor is reset before the keyboard input is cleared and the scrollbars are
        // recomputed for the new state.
        medit.edit(12);
        sketchPanel.clearKeyin();
        repaint();
        if (sketchPanel != null) {
            sketchPanel.setScrollbars(true);
        }
    }

    /**
     * Deletes the selection in medit.
     */
    void delSel() {
        // Without a selection nothing is deleted and no reset or control update takes place.
        if (medit.hasSelection()) {
            medit.edit(20);
            reset();
            sketchPanel.updateControls();
        }
    }

    /**
     * Puts a copy of the editor's current piece at the head of the recent list and removes older
     * entries with the same label. Example with labels [x, y] and a new piece labelled y: after
     * the insert [y, x, y] and n = 3; i=1, j=1 keeps x (j becomes 2); i=2, j=2 removes the old y
     * (n becomes 2); the result is [y, x].
     */
    private void updateRecent() {
        // update recent molecules
        synchronized (sketchPanel.getMolPanelLock()) {
            Molecule p = medit.getPiece();
            // Empty pieces and bare bonds never enter the list.
            if (p == null || p.isEmpty() || p.isBond()) {
                return;
            }
            synchronized (recentPieces) {
                if (maxRecents > 0) {
                    String str = labelRecent(p);
                    int n = recentPieces.size();
                    // compile new recent list
                    recentPieces.add(0, p.cloneMolecule());
                    n++;
                    // i counts the old entries checked and j is the position in the list as it
                    // shrinks; entries are compared only with the new head's label, so the head
                    // itself is never removed.
                    for (int i = 1, j = 1; i < n; i++) {
                        if (labelRecent((Molecule) recentPieces.get(j)).
                            equals(str)) {
                            removeRecent(j);
                            n--;
                            // j not increased!
                        } else {
                            j++;
                        }
                    }
                    // remove old recents
                    while (n > maxRecents) {
                        removeRecent(--n);
                    }
                }
            }
        }
    }

    boolean isUndoEnabled() {
        return medit.isUndoEnabled();
    }

    boolean isRedoEnabled() {
        return medit.isRedoEnabled();
    }

    /**
     * Call undo of MolEditor and update structure according to the
     * undo().
     */
    public void undo() {
        // Only after a successful undo are scale, cleaning dimension and scrollbar positions
        // copied back from the editor's saved state; the controls are refreshed either way.
        if (medit.undo()) {
            double scale = medit.getPainter().getScale();
            sketchPanel.setScale(scale);
            Point cor = medit.getCorner();
            int dim = medit.getMolDim();
            sketchPanel.setCleanDim(dim);
            int[] sbvals = medit.getScrollBarVals();
            sketchPanel.setScrollbarsAfterUndo(cor, sbvals);
        }
        sketchPanel.updateControls();
    }

    /**
     * Call redo of MolEditor and update structure according to the
     * redo().
     */
    void redo() {
        // Same synchronisation as undo, using the state the editor restores on redo.
        if (medit.redo()) {
            double scale = medit.getPainter().getScale();
            sketchPanel.setScale(scale);
            Point cor = medit.getCorner();
            int dim = medit.getMolDim();
            sketchPanel.setCleanDim(dim);
            int[] sbvals = medit.getScrollBarVals();
            sketchPanel.setScrollbarsAfterUndo(cor, sbvals);
        }
        sketchPanel.updateControls();
    }

    /**
     * Gets data structure of medit in the class MolEditor.
     *
     * @return Molecule
     */
    Molecule getPiece() {
        return medit.getPiece();
    }

    /**
     * Call the medit setmode method, and updates if the previous sketch
     * mode was not changed.
     *
     * @param sk    SketchMode
     * @param xmd   Replace mode flag
     */
    void setSketchMode(SketchMode sk, boolean xmd) {
        // set sketch mode
        SketchMode prev = medit.getSketchMode();
        // The replace flag chooses which edit code installs the mode; the result tells whether the
        // selection and the recent list need updating.
        boolean b = medit.edit(xmd ? 1 : 0,
                               sk);
        sketchPanel.backToSketching(false);
        // Compared by identity: the extra edit runs only when the editor now holds a different
        // mode object.
        if (medit.getSketchMode() != prev) {
            // the sketch mode has changed
            medit.edit(10);
        }
        repaint();
        if (b) {
            medit.invokeSelectionChangedEvent();
            sketchPanel.updateControls();
            updateRecent();
        }
        if (sketchPanel != null) {
            sketchPanel.updateControls();
            sketchPanel.setScrollbars();
            // Notifies panel listeners with change code 5 after every mode switch.
            sketchPanel.fireChangeEvent(new SketchChangeEvent(sketchPanel,
                    5));
        }
    }

    /**
     * Call paint() method of medit.
     * @param ig Graphic object.
     */
    public void paint(Graphics ig) {
        paintGraphics((Graphics2D) ig, getSize(), false, 1.0, null);
    }

    /**
     * Paints straight away like paint, without the default clearing step of update.
     */
    public void update(Graphics ig) {
        paintGraphics((Graphics2D) ig, getSize(), false, 1.0, null);
    }

    /**
     * Draws the structure, then any keyboard input with its completions, then a pale veil when the
     * canvas is disabled. old, scale and bg are passed on to the editor; a non-null bg also passes
     * this canvas as the callback.
     */
    public void paintGraphics(Graphics2D g, Dimension size, boolean old,
                              double scale, Color bg) {

        boolean popup = popupVisible();
        MolPainter mp = medit.getPainter();

        try {
            medit.paint(g, size, mp.getCommon().getDispopts(), popup, old,
                        scale, bg, bg != null ? this : null);
        }
        catch (SecurityException se) {
            sketchPanel.getErrorDisplay().firewallError(se, null);
        }
        catch (LicenseException e) {
            sketchPanel.getErrorDisplay().error(e.getMessage(), e);
        }
        /* Display the keyboard input and its possible completions: */
        String keyin = sketchPanel.getKeyinString();
        if (keyin != null && keyin.length() != 0) {
            FontMetrics fmetrics = getFontMetrics(getFont());

            g.setFont(getFont());

            String[] completions = sketchPanel.getKeyinPossibleCompletions();
            int n = completions.length;
            if (n != 0) {
                // The typed part is shown with the first completion's own spelling of those
                // characters.
                keyin = completions[0].substring(0, keyin.length());
            }


            Color color = mp.getColors().getForeground();

            keyboardInputRect.width = keyboardInputRect.height = 0;

            int dots = 0;
            if (n > MAX_COMPLETIONS) {
                // More than 16 completions show 15 rows plus a "..." row, so at most 16 rows are
                // drawn.
                n = MAX_COMPLETIONS - 1;
                dots = 1;
            }

            boolean drawx = true;
            if (n > 0) {
                Color bg2 = mp.getBackground();
                // Completions are drawn halfway between background and foreground; white
                // background with black foreground gives (127, 127, 127).
                g.setColor(new Color((bg2.getRed()   + color.getRed())   / 2,
                                     (bg2.getGreen() + color.getGreen()) / 2,
                                     (bg2.getBlue()  + color.getBlue())  / 2));

                for (int i = 0; i < n; i++) {
                    String completion = completions[i];

                    if (i == 0) {
                        // Row 0 holds the first completion starting with the corrected typed
                        // prefix.
                        completion = keyin.concat(
                                completion.substring(keyin.length()));
                    }

                    displayKeyin(completion, i, g, fmetrics, drawx);
                }

                if (dots != 0) {
                    displayKeyin("...", n, g, fmetrics, drawx);
                }

                // When completions were drawn they already sized keyboardInputRect, so the typed
                // text below is drawn without measuring.
                drawx = false;
            }

            g.setColor(color);
            // The typed text is drawn in full foreground color over row 0, standing out from the
            // greyed completion under it.
            displayKeyin(keyin, 0, g, fmetrics, drawx);
        }

        if (!isEnabled()) {
            Color bg3 = mp.getBackground();
            // Alpha 180 of 255 covers the drawing with mostly opaque background to show the
            // disabled state.
            g.setColor(new Color(bg3.getRed(), bg3.getGreen(), bg3.getBlue(), 180));
            g.fillRect(0, 0, size.width, size.height);
        }
    }

    /**
     * Renders only the structure's bounding box at an absolute scale. The factor is the requested
     * scale over the painter's scale; with 2.0 requested and 1.0 current, a 100x50 box gives a
     * 200x100 image.
     */
    public Image getImage(double scale) {
        synchronized (sketchPanel.getMolPanelLock()) {
            double scale2 = scale / medit.getPainter().getScale();
            Point saveCorner = medit.getCorner();
            // The scroll corner is set to the origin for the measuring and drawing and restored at
            // the end, so the visible view stays as it was.
            medit.setCorner(new Point(0, 0), false);
            Rectangle r = medit.calcMolBoundingRectangle();
            double ddx = r.width * scale2;
            double ddy = r.height * scale2;
            Dimension clip = new Dimension((int) Math.round(ddx),
                                           (int) Math.round(ddy));
            Color molbg = sketchPanel.getMolbg();
            Image image = SaveImageTool.createBackgroundImages(this, clip,
                    molbg.getRGB(), 1)[0];
            if (image != null) {
                Graphics2D g = (Graphics2D) image.getGraphics();
                // Some image graphics come without a clip; the image bounds are set so painting
                // stays inside.
                if (g.getClip() == null) {
                    g.setClip(0, 0, clip.width, clip.height);
                }
                // Shifts drawing so the box's top-left corner falls at the image origin.
                g.translate((int) Math.round(-scale2 * r.x),
                                 (int) Math.round( -scale2 * r.y));
                paintGraphics(g, clip, true, scale2, molbg);
            }
            medit.setCorner(saveCorner, true);
            return image;
        }
    }

    /**
     * Fits the structure into the given size while keeping its aspect ratio. With a 200x100 target
     * and a 100x100 box, scalex is 2 and scaley is 1, so 1 is used; d is 100 and r.x moves left by
     * round(100 / 2) = 50, centring the structure horizontally.
     */
    public Image getImage(Dimension size) {
        synchronized (sketchPanel.getMolPanelLock()) {
            double scale;
            Point saveCorner = medit.getCorner();
            medit.setCorner(new Point(0, 0), false);
            Rectangle r = medit.calcMolBoundingRectangle();
            // A box with zero width or height makes these divisions infinite or NaN.
            double scalex = (double) size.width / r.width;
            double scaley = (double) size.height / r.height;
            int d;
            if (scalex < scaley) {
                scale = scalex;
                d = (int) Math.round(scalex * r.height);
                r.y -= (int) Math.round((size.height - d) / (2.0 * scale));
            } else {
                scale = scaley;
                d = (int) Math.round(scaley * r.width);
                r.x -= (int) Math.round((size.width - d) / (2.0 * scale));
            }
            Color molbg = sketchPanel.getMolbg();
            Image image = SaveImageTool.createBackgroundImages(this, size,
                    molbg.getRGB(), 1)[0];
            if (image != null) {
                Graphics2D g = (Graphics2D) image.getGraphics();
                g.translate((int) Math.round(-scale * r.x),
                                 (int) Math.round( -scale * r.y));
                paintGraphics(g, size, true, scale, molbg);
            }
            medit.setCorner(saveCorner, true);
            return image;
        }
    }

    /**
     * Returns width and height of the structure as the gap between its two bound corners after
     * calcGP, divided by the painter scale, so zoom doesn't change the result.
     */
    public double[] getBoundRectSize() {
        double[] bounds = medit.calcMolBoundsInMolCoords();
        DPoint3 mi = new DPoint3(bounds[0], bounds[1], bounds[2]);
        DPoint3 ma = new DPoint3(bounds[3], bounds[4], bounds[5]);
        MolPainter mpt = medit.getPainter();
        mpt.calcGP(mi);
        mpt.calcGP(ma);
        double scale = mpt.getScale();
        double[] size = new double[2];

        size[0] = (ma.x - mi.x) / scale;
        size[1] = (ma.y - mi.y) / scale;

        return size;
    }

    /**
     * Display the input keyboard string.
     * @param g Graphic object.
     */
    private void displayKeyin(String text, int row, Graphics g,
                              FontMetrics fm, boolean doClear) {
        // Baseline of a row: with ascent 12 and height 15, row 2 is drawn at y = 42.
        int y = fm.getAscent() + row * fm.getHeight();
        g.drawString(text, 0, y);

        // Only measured text widens keyboardInputRect; it grows and is reset only in
        // paintGraphics, at the start of each keyboard-input paint.
        if (doClear) {
            int w = fm.stringWidth(text);
            int h = y + fm.getDescent();

            if (keyboardInputRect.width < w) {
                keyboardInputRect.width = w;
            }
            if (keyboardInputRect.height < h) {
                keyboardInputRect.height = h;
            }
        }
    }

    /**
     * Repaint the input keyboard string's active part.
     * Because only active part is repainted if changes, so the keyin precalc
     * is necessary: (use on key's KeyCode & added char & backspace)
     */
    void repaintKeyinString() {
        // Works out the area the next paint may change and repaints only that.
        FontMetrics fm = getFontMetrics(getFont());
        String[] completions = sketchPanel.getKeyinPossibleCompletions();
        String keyin = sketchPanel.getKeyinString();

        if (completions.length != 0) {
            keyin = completions[0].substring(0, keyin.length());
        }

        int w = fm.stringWidth(keyin);

        for (int i = 0; i < completions.length; i++) {
            String completion = completions[i];

            if (i == 0) {
                completion = keyin.concat(
                        completion.substring(keyin.length()));
            }

            int w2 = fm.stringWidth(completion);

            if (w2 > w) {
                w = w2;
            }
        }

        int h = fm.getHeight();
        if (completions.length != 0) {
            // Height covers at least 16 rows once completions exist, so a shrinking list still
            // clears the rows drawn before.
            h *= completions.length > MAX_COMPLETIONS ? completions.length : MAX_COMPLETIONS;
        }

        // Never smaller than the last painted area, so text that is now shorter is wiped.
        if (w < keyboardInputRect.width) {
            w = keyboardInputRect.width;
        }

        if (h < keyboardInputRect.height) {
            h = keyboardInputRect.height;
        }

        repaint(0, 0, w, h);
    }

    /**
     * Call mousePressed and mouseReleased to simulate mouse clicks
     * even when the mouse is not moved. The event have 'when' (long)
     * time stamp.
     * @param when Time stamp of new event.
     */
    void click(long when) {
        // Stands in for a real click at the current pointer: the pointer position is turned into
        // screen coordinates and a button-1 press and release with that time stamp are sent
        // through the normal event path.
        DPoint3 pm = getPointerPos();
        MolPainter painter = medit.getPainter();
        Point pp = painter.calcGP(pm.x, pm.y, pm.z);

        processEvent(new MouseEvent(this, MouseEvent.MOUSE_PRESSED, when,
                                    MouseEvent.BUTTON1_MASK, pp.x, pp.y, 0,
                                    false));
        processEvent(new MouseEvent(this, MouseEvent.MOUSE_RELEASED, when,
                                    MouseEvent.BUTTON1_MASK, pp.x, pp.y, 0,
                                    false));
    }

    public void mouseClicked(MouseEvent evt) {
        if (!isEnabled()) {
            return;
        }

        int modifiers = evt.getModifiers();
        // In a navigation mode, a plain button-1 click without Shift or Ctrl that is not a popup
        // trigger returns the panel to sketching.
        if (getNavMode() != 0 &&
             (modifiers & MouseEvent.BUTTON1_MASK) != 0 &&
             (modifiers & (MouseEvent.SHIFT_MASK | MouseEvent.CTRL_MASK)) == 0 &&
             !evt.isPopupTrigger()) {
            sketchPanel.backToSketching(true);
        }
    }

    /**
     * Event handler for mouse press:
     * - Finds out is block, because of sketch popup menu.
     * - Set mouse pointer coordinates and parse modifiers.
     * - Handles with the popups.
     * - Executes a command in medit depending on the edit mode, that is
     *   which sketch tool is active.
     * @param evt MouseEvent.
     */
    public void mousePressed(MouseEvent evt) {
        if (!isEnabled()) {
            return;
        }

        // Per-press state is cleared here and read by later drag and release events of the same
        // press.
        popdown = false;
        ctrlKeyPress = false;
        notCopy = false;

        // Focus is requested so keyboard input goes to this canvas after a click.
        requestFocusInWindow();
        //event props
        setScreenPointerPos(evt.getX(), evt.getY());
        // A press while a popup is open only closes it.
        if (popupVisible()) {
            currentPopup.setVisible(false);
            // remember popdown; don't show another popup
            popdown = true;
            return;
        }
        if (evt.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            showPopup(evt);
            return;
        }
        if (!MolPanel.isButton1(evt)) {
            return;
        }
        if (getNavMode() == 0) {
            // double click or single press
            int n = medit.command(evt.getClickCount() > 1
                               ? 6 : 5,
                               evt.getModifiers());
            if (n > 0) {
                sketchPanel.setScrollbars();
                if (n > 1) {
                    updateRecent();
                }
            }
            repaint();
        }
        // here anyway
        initDrag(evt);
    }

    /**
     * Displays popup menu after right-click.
     * @param evt   Mouse event.
     */
    private void showPopup(MouseEvent evt) {
        JPopupMenu ppmenu;
        // The panel builds and shows the menu; a null result leaves the previous popup reference
        // in place.
        ppmenu = sketchPanel.showPopup(evt);
        if (ppmenu != null) {
            currentPopup = ppmenu;
        }
    }

    boolean popupVisible() {
        return currentPopup != null && currentPopup.isVisible();
    }

    /**
     * Get the current coordinates of mouse pointer.
     *
     * @return Coordinate of mouse.
     */
    public DPoint3 getPointerPos() {
        return medit.getPointerPos();
    }

    /**
     * Calculate molecule coordinate from screen coordinate and set it
     * as the pointer position of the editor.
     * @param sx Screen coordinate X.
     * @param sy Screen coordinate Y.
     * @return the result of the editor's setPointerPos
     */
    public boolean setScreenPointerPos(int sx, int sy) {
        // Converts with the painter's current transform; the editor's result tells whether the
        // pointer state changed and a repaint is needed.
        DPoint3 mppoint = medit.getPainter().calcMolP(sx, sy);
        return medit.setPointerPos(mppoint);
    }

    /**
     * Mouse released event handler. Set screen coordinate, parse popup
     * triggers, get pointer position, get pointed object, and repaint.
     *
     * @see beldetia.marvin.sketch.MolEditor#setPointerPos too to get
     * pointed object
     *
     * @param evt Regular mouse event.
     */
    public void mouseReleased(MouseEvent evt) {
        if (!isEnabled()) {
            return;
        }

        setScreenPointerPos(evt.getX(), evt.getY());
        // A release that follows a popup-closing press, or happens while a popup is open, is
        // ignored.
        if (popdown || popupVisible()) {
            return;
        }
        if (evt.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            showPopup(evt);
            return;
        }
        if (!MolPanel.isButton1(evt)) {
            return;
        }
        // actions caused by button1
        if (getNavMode() == 0) {
            // A release result above 1 also updates the recent list; scrollbars, canvas, controls
            // and panel are refreshed in every case.
            int n = medit.command(7, evt.getModifiers());
            if (n > 0) {
                if (n > 1) {
                    updateRecent();
                }
            }
            sketchPanel.setScrollbars(true);
            repaint(); // all cases
            sketchPanel.updateControls();
            // pointer repainting
            sketchPanel.repaint();
        } else {
            // After a navigation drag, the panel takes the painter's scale, which a zoom may have
            // changed.
            sketchPanel.setScrollbars(true);
            sketchPanel.setScale(getPainter().getScale());
        }
    }

    /**
     * Mouse enter event handler.
     * @param evt MouseEvent.
     */
    public void mouseEntered(MouseEvent evt) {
        if (!isEnabled()) {
            return;
        }

        setScreenPointerPos(evt.getX(), evt.getY());
        medit.command(3, evt.getModifiers());
        repaint();
    }

    /**
     * Mouse exit event handler.
     * @param evt MouseEvent.
     */
    public void mouseExited(MouseEvent evt) {
        if (!isEnabled()) {
            return;
        }

        setScreenPointerPos(evt.getX(), evt.getY());
        medit.command(4, evt.getModifiers());
        repaint();
    }

    /**
     * MouseMove event handler, painting point.
     * @param evt MouseEvent.
     */
    public void mouseMoved(MouseEvent evt) {
        if (!isEnabled()) {
            return;
        }

        if (popupVisible()) {
            return;
        }

        Object oldObject = medit.getObjectAtPointer();

        // The non-short-circuit | makes both the pointer update and the editor command run; a
        // repaint follows if either reports a change.
        if (setScreenPointerPos(evt.getX(), evt.getY()) |
            medit.command(1, evt.getModifiers())
            > 0) {
            repaint();
        }

        Object newObject = medit.getObjectAtPointer();

        // Compared by identity; a change of the pointed object notifies listeners and drops
        // keyboard input typed for the previous object.
        if (oldObject != newObject) {
            sketchPanel.changeListeners.firePropertyChange("objectAtPointer",
                    oldObject, newObject);

            //clear keyboard input after mouse move
            sketchPanel.clearKeyin();
        }
    }

    /**
     * Event handler for mouse dragged. Use the modifiers in medit MOUSE
     * command.
     * @param evt MouseEvent.
     */
    public void mouseDragged(MouseEvent evt) {
        if (!isEnabled()) {
            return;
        }

        if (popupVisible()) {
            return;
        }

        // mouse pointer coordinates
        int sx = evt.getX(), sy = evt.getY();
        //get previous and calculate new coordinate paint
        int navMode = getNavMode();
        // In a navigation mode the drag only transforms the view: an identity transform is filled
        // by a helper for the mode, given the centre from calcTransformCenter and applied to the
        // painter.
        if (navMode != 0) {
            MolPainter painter = getPainter();
            DPoint3 p0 = calcTransformCenter(navMode);
            CTransform3D transf = new CTransform3D();
            transf.setIdentity();
            boolean depthFrames = true;
            switch (navMode) {
            case 32:
                zoomRotate(evt, transf, depthFrames);
                transf.setRotationCenter(p0);
                painter.transform(transf, true);
                break;
            case 8:
                zoomRotate(evt, transf, !depthFrames);
                transf.setRotationCenter(p0);
                painter.transform(transf, true);
                break;
            case 16:
                rotZ(evt, transf);
                transf.setRotationCenter(p0);
                painter.transform(transf, !true);
                break;
            case 24:
                rot3D(evt, transf);
                transf.setRotationCenter(p0);
                painter.transform(transf, !true);
                break;
            }

            // Re-sets the current mode so the editor picks up the changed view.
            medit.setSketchMode(medit.getSketchMode(), false);
            // Stores the pointer so the next drag event measures its move from here.
            draggedPointerX = sx;
            draggedPointerY = sy;
            repaint();
            return;
        }

        // Edge scrolling must run first, since it needs the previous drag position before the
        // pointer is updated.
        doDragging(sx, sy);
        boolean setScreenPointerPos = setScreenPointerPos(sx, sy);
        // if copy is switched on
        if ((getEditor().isCopyDrag(evt.getModifiers()) || ctrlKeyPress) &&
            !notCopy) {
            ctrlOptDrag(sx, sy);
        }
        if (!ctrlKeyPress) {
            notCopy = true;
        }
        //here anyway
        boolean validEditorCommand = false;
        if (medit.command(2, evt.getModifiers()) > 0) {
            validEditorCommand = true;
        }
        // The cleaning dimension is taken from the editor on every drag event; scrollbars change
        // only when the command did something.
        sketchPanel.setCleanDim(medit.getMolDim());
        if (validEditorCommand) {
            sketchPanel.setScrollbars();
        }
        if (setScreenPointerPos || validEditorCommand) {
            repaint();
        }
    }

    /**
     * Asks the editor whether this drag should copy; if it returns a mode, that mode is installed
     * in replace mode, the pointed object is cleared and the matching toolbar button is pressed.
     */
    private void ctrlOptDrag(int sx, int sy) {
        MolEditor medit = getEditor();

        try {
            SketchMode sm = medit.ctrlOptDrag(sketchPanel, sx, sy);

            if (sm == null) {
                return;
            }

            ctrlKeyPress = true;
            medit.setPointedObject(null);
            setSketchMode(sm, true);
            sketchPanel.pressButton(sm, false);
        }
        catch (SecurityException se) {
            se.printStackTrace();
            sketchPanel.getErrorDisplay().firewallError(se, null);
        }
    }

    /**
     * Centre of the whole document under the painter's current rotation transform.
     */
    public DPoint3 calcTransformCenter() {
        CTransform3D r = getPainter().getRTransformRef();

        return medit.getDocument().calcCenter(r);
    }

    /**
     * Calculate the border gap, and scroll depend on the direction.
     *
     * @param sx    Pointer coordinate X.
     * @param sy    Pointer coordinate Y.
     */
    public void doDragging(int sx, int sy) {
        Dimension dim = getSize();
        final double BORDERGAP = 0.03125;
        int left   = (int) (BORDERGAP       * dim.width + 0.5);
        int right  = (int) ((1 - BORDERGAP) * dim.width + 0.5);
        int top    = (int) (BORDERGAP       * dim.height + 0.5);
        int bottom = (int) ((1 - BORDERGAP) * dim.height + 0.5);

        int dx = 0;
        boolean nearLeft = (sx >= 0 && sx < left) ||
            (draggedPointerX >= 0 && draggedPointerX < left);
        boolean nearRight = (sx >= right && sx < dim.width) ||
            (draggedPointerX >= right && draggedPointerX < dim.width);
        if (nearLeft || nearRight) {
            // Scrolls five times the pointer move; moving from x 15 to 10 gives dx = -25.
            dx = 5 * (sx - draggedPointerX);
            // Moves away from the edge, toward the centre, produce no scroll.
            if ((nearLeft && dx > 0) || (nearRight && dx < 0)) {
                dx = 0;
            }
        }

        int dy = 0;
        boolean nearTop = (sy >= 0 && sy < top) || (draggedPointerY >= 0 && draggedPointerY < top);
        boolean nearBottom = (sy >= bottom && sy < dim.height) || (draggedPointerY >= bottom && draggedPointerY < dim.height);
        if (nearTop || nearBottom) {
            dy = 5 * (sy - draggedPointerY);
            if ((nearTop && dy > 0) || (nearBottom && dy < 0)) {
                dy = 0;
            }
        }

        if (dx != 0 || dy != 0) {
            sketchPanel.scroll(dx, dy);
        }

        draggedPointerX = sx;
        draggedPointerY = sy;
    }

    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();

        if (source instanceof Timer) {
            if (nextTimerAction == null) {
            }

            return;
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        Object newValue = evt.getNewValue();

        // Only the "scale" property is handled; it must carry a Double.
        if (name.equals("scale")) {
            double scale = ((Double) newValue).doubleValue();

            MolPainter mpainter = medit.getPainter();

            if (mpainter != null) {
                mpainter.setScale(scale);
                repaint();
            }
        }
    }

    void setPrefsize(Dimension dim) {
        prefsize = dim;
    }

    public Dimension getPreferredSize() {
        return prefsize;
    }

    void aromatize(int n) {
        try {
            medit.edit(21, n);
            sketchPanel.repaintMols();
            sketchPanel.updateControls();
        }
        catch (SecurityException se) {
            sketchPanel.getErrorDisplay().firewallError(se, null);
        }
    }

    void dearomatize() {
        try {
            medit.edit(22, -1);
            sketchPanel.repaintMols();
            sketchPanel.updateControls();
        }
        catch (SecurityException se) {
            sketchPanel.getErrorDisplay().firewallError(se, null);
        }
    }

    void hydrogenize(int cmd, boolean with3D) {
        try {
            medit.edit(cmd, with3D);
            sketchPanel.repaintMols();
            sketchPanel.updateControls();
        }
        catch (SecurityException se) {
            sketchPanel.getErrorDisplay().firewallError(se, null);
        }
    }

    /**
     * For a 2D clean of a partial selection, the indices of atoms that are not in the selection
     * document go to partialClean; otherwise the whole document is cleaned. The clean works on a
     * cloned document, and the result is put into the editor on the event thread.
     */
    void clean(final int dim) {
        try {
            int[] indices = null;
            if (dim == 2 && medit.hasSelection() && !medit.isAllSelected()) {
                // numbering of selected atoms begin with 0
                MoleculeGraph selmg =
                        medit.getDocument().getMainMoleculeGraph().
                        getGraphUnion();
                // check removed graph (only off selection atoms)
                MoleculeGraph subselmg = medit.getSelectionDocument().getMainMoleculeGraph();
                // The array is sized by count difference and filled by membership, so the two must
                // agree for every slot to be filled without overflow.
                indices = new int[selmg.getAtomCount() - subselmg.getAtomCount()];
                for (int i = 0, count = 0; i < selmg.getAtomCount(); i++) {
                    if (subselmg.indexOf(selmg.getAtom(i)) == -1) {
                        indices[count++] = i;
                    }
                }
            }
            // m: einfache Kopie einer Molekuel, hoechste Ebene (kein Symm...)
            final Molecule m = (Molecule) medit.getDocument().cloneDocument().
                                getMainMoleculeGraph();
            String opts = sketchPanel.getCleanOpts(dim);
            // The 'H' flag is added only to 2D cleaning options.
            if (dim == 2 && sketchPanel.getCleanHOption()) {
                opts += 'H';
            }
            MDialogProgressMonitor progressMonitor = new MDialogProgressMonitor(sketchPanel, "Cleaning...");
            MolEditor medit = getEditor();
            // A 2D clean of everything starts from the identity rotation, so the new layout isn't
            // shown rotated.
            if (dim == 2 && (medit.isAllSelected() || !medit.hasSelection())) {
                CTransform3D uml = new CTransform3D();
                uml.setIdentity();
                medit.getPainter().setRTransform(uml);
            }
            if (indices != null) {
                m.partialClean(dim, indices, opts);
            } else {
                m.clean(dim, opts, progressMonitor);
            }
            // Loads the cleaned molecule on the event dispatch thread, posting it when called from
            // another thread.
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            clean0(m);
                        }
                    });
            } else {
                clean0(m);
            }
        }
        catch (SecurityException se) {
            sketchPanel.getErrorDisplay().firewallError(se, null);
        }
        catch (Throwable e) {
            sketchPanel.getErrorDisplay().error("Error in module Clean" + dim + "D", e);
        }
    }

    /**
     * Replaces the editor's structure with the cleaned copy, then refreshes the controls.
     */
    private void clean0(Molecule m) {
        medit.edit(1, m);
        sketchPanel.updateControls();
    }

    void saveImage() {
        try {
            final Dimension size = getSize();
            final SaveImageTool sit = sketchPanel.getSaveImageTool();
            final Object[] images =
                    sit.createInitialImages(size, sketchPanel.getMolbg(),
                                            medit.getPainter().getScale(), 1);
            //emf export for windows
            if (sit.getFormat() != null && sit.getFormat().equals("emf") &&
                Environment.MSWINDOWS) {
                int resolution = 0;
                Molecule m = getMol();
                // Global GUI properties are turned on only while the export properties are
                // collected, then the user's choice is put back.
                boolean b = sketchPanel.getSaveGlobalGUIProperties();
                sketchPanel.setSaveGlobalGUIProperties(true);
                Properties prop = ImageExportUtil.mergeProperties(sketchPanel.
                        getUserSettings(),
                        sketchPanel.getGlobalGUIProperties(),
                        new Rectangle(sit.getImageSize()));
                prop.setProperty("isSketcher", "true");
                prop.setProperty("transbg", Boolean.toString(sit.isTransparent()));
                sketchPanel.setSaveGlobalGUIProperties(b);
                String impPar = ImageExportUtil.createImageExporterParameter(
                        prop, "emf", m.getDocument());
                boolean emf = ImageExportUtil.generateEMFToFile(m.toFormat("mrv"),
                        impPar, sit.getImageFile().getAbsolutePath());
                if (emf) {
                    sketchPanel.setSaveCwdToUserSettings(sit.getImageFile());
                    return;
                }
            }
            if (images != null) {
                Color molbg = sit.getBackground();
                final double scale = sit.getMagnification();
                Color bg;
                Graphics2D g2d;
                // A plain Graphics2D target is drawn without a background fill (bg null); export
                // graphics and bitmap images are drawn on the chosen background.
                if (images[0] instanceof Graphics2D) {
                    g2d = (Graphics2D) images[0];
                    bg = null;
                } else if (images[0] instanceof ExportGraphics) {
                    final Object obj = sit.getExportModule();
                    g2d = ((ExportGraphics) images[0]).getGraphics2D((CallbackIface) obj);
                    bg = molbg;
                } else { //image (bit, jpg ...)
                    g2d = (Graphics2D) ((Image) images[0]).getGraphics();
                    bg = molbg;
                }
                // The painter's transparency is switched to the export setting only for this paint
                // and restored afterwards.
                boolean transold = medit.getPainter().isTransparent();
                medit.getPainter().setTransparent(sit.isTransparent());
                paintGraphics(g2d, size, true, scale, bg);
                medit.getPainter().setTransparent(transold);
                sit.exportImage(images);
                sketchPanel.setSaveCwdToUserSettings(sit.getImageFile());
            }
        }
        catch (OutOfMemoryError e) {
            // Large images may run out of memory; the user is told to lower the scale.
            sketchPanel.getErrorDisplay().error("Image size error.\nReduce the scale parameter's value.", e);
        }
    }

    /**
     * <b>Implementation of CallbackIface.</b>
     */
    public Object callback(String op, Object options) {

        if (op.equals("canbeDnDdrag")) {
            if (medit.maybeDnDDrag() && !popupVisible()) {
                return Boolean.TRUE;
            }
        } else if (op.equals("canbeDnDcopy")) {
            if (ctrlKeyPress) {
                return Boolean.TRUE;
            }
        } else if (op.equals("fireMolPropertyChange")) {
            // options must be a two-element array of old and new molecule.
            Molecule[] molArray = (Molecule[]) options;
            PropertyChangeSupport pcs = sketchPanel.changeListeners;

            if (pcs != null) {
                pcs.firePropertyChange("mol", molArray[0],
                                       molArray[1]);
            }
        } else if (op.equals("fireSelectionPropertyChange")) {
            PropertyChangeSupport pcs = sketchPanel.changeListeners;

            if (pcs != null) {
                pcs.firePropertyChange("selectionChanged", null,
                                       options.toString());
                pcs.firePropertyChange("hasSelection", null,
                        Boolean.valueOf(getEditor().hasSelection()));
                pcs.firePropertyChange("selectionEmpty", null,
                        Boolean.valueOf(!getEditor().hasSelection()));
            }
        } else if (op.equals("internalError")) {
            sketchPanel.getErrorDisplay().error("Internal error.", (Throwable) options);
        } else if (op.equals("createMsm")) {
            Molecule m = (Molecule) options;
            return sketchPanel.createSM(m);
        } else if (op.equals("getPanel")) {
            return sketchPanel;
        }
        return null;
    }

    private void writeObject(ObjectOutputStream out) throws
                ClassNotFoundException,
                IOException {
        MolPanel me = sketchPanel;
        // Holds the panel lock while writing; without a panel a new object is locked.
        synchronized (me != null ? me.getMolPanelLock() : new Object()) {
            if (sketchPanel != null) {
                currentPopup = null;
                // The canvas is taken off the panel's listeners during default serialization and
                // added back after it.
                sketchPanel.removePropertyChangeListener(this);
            }
            out.defaultWriteObject();
            if (sketchPanel != null) {
                sketchPanel.addPropertyChangeListener(this);
            }
        }
    }

    /**
     * Whether or not the bond changed, the controls are updated and focus goes back to the panel.
     */
    public void setBondFlags(MolBond b, int flags) {
        int index = medit.indexOf(b);
        if (medit.abEdit(42,
                         index, flags)) {
            repaint();
        }
        sketchPanel.updateControls();
        sketchPanel.requestFocus();
    }

    public void alignToBond(MolBond b, int alignment) {
        int index = medit.indexOf(b);
        // Returns quietly when the editor does not hold the bond.
        if (index < 0) {
            return;
        }

        int command;

        // Only alignments 0 and 1 exist; each maps to its own edit command, and any other value
        // throws.
        if (alignment == 0) {
            command = 13;
        } else if (alignment == 1) {
            command = 14;
        } else {
            throw new IllegalArgumentException("Unknown alignment!");
        }

        medit.edit(command, index);
        repaint();
        sketchPanel.setScrollbars();
        sketchPanel.updateControls();
        sketchPanel.requestFocus();
    }

    /**
     * @param a
     * @param charge    Charge state of the atom a.
     */
    public void setCharge(MolAtom a, int charge) {
        // No edit when the charge is unchanged, so no undo step is added for it.
        if (charge == a.getCharge()) {
            return;
        }

        int index = medit.indexOf(a);
        medit.abEdit(22, index, charge);
        afterAtomAction();
    }

    /**
     * Calls sketcher routine to set atom stereo state.
     *
     * @param a
     * @param stereo
     */
    public void setStereo(MolAtom a, int stereo) {
        int index = medit.indexOf(a);
        medit.abEdit(25,
                     index, stereo);
        afterAtomAction();
    }

    /**
     * Sets atom map number.
     */
    public void setAtomMap(MolAtom a, int amap) {
        int index = medit.indexOf(a);
        medit.abEdit(26, index, amap);
        afterAtomAction();
    }

    public void setEnhancedStereo(MolAtom a, int stereo) {
        int index = medit.indexOf(a);
        medit.abEdit(30, index, stereo);
        afterAtomAction();
    }

    public void toggleAtomAttachmentPoint(MolAtom a) {
        int idx = medit.indexOf(a);
        medit.edit(12, idx);
        resetControls();
    }

    public void setRGroup(MolAtom a, int rSite) {
        int index = medit.indexOf(a);
        medit.abEdit(24, index, rSite);
        afterAtomAction();
    }

    public void setReactionStereo(MolAtom a, int stereo) {
        int index = medit.indexOf(a);
        medit.abEdit(29, index, stereo);
        afterAtomAction();
    }

    /**
     * Like setCharge, an unchanged radical state is skipped.
     */
    public void setRadical(MolAtom a, int radicalState) {
        if (radicalState == a.getRadical()) {
            return;
        }

        int index = medit.indexOf(a);
        medit.abEdit(23, index, radicalState);
        afterAtomAction();
    }

    /**
     * Changes the isotope value of the specified atom.
     *
     * @param a         atom
     * @param isotope   the new isotope value
     */
    public void setIsotope(MolAtom a, int isotope) {
        int index = medit.indexOf(a);
        try {
            medit.abEdit(21, index, isotope);
        } catch (IllegalArgumentException ex) {
            sketchPanel.getErrorDisplay().error(ex.getMessage(), ex);
        }

        sketchPanel.mbuttonfit();
        resetControls();
    }

    public void doBranchAtom(MolAtom a) {
        int index = medit.indexOf(a);
        // Atoms the editor does not hold are skipped, but the controls are reset anyway.
        if (index >= 0) {
            medit.edit(16, index);
            sketchPanel.mbuttonfit();
        }
        resetControls();
    }

    public void setLinkNodeMaxRepetition(MolAtom a, int max) {
        try {
            if (a != null) {
                final int index = medit.indexOf(a);
                medit.abEdit(28, index, max);
            }
            else {
                // Without an atom, the editor is asked to create a link node with index -1 and the
                // given maximum.
                medit.createLinkNode(28, -1, max);
            }
        } catch (IllegalArgumentException ex) {
            sketchPanel.getErrorDisplay().error(ex.getMessage(), ex);
        }

        sketchPanel.mbuttonfit();
        resetControls();
    }

    /**
     * Objects that are only internally selectable are replaced by their container, so ordering and
     * property dialogs act on the whole object.
     */
    private MObject extractObject(MObject mo) {
        MObject extracted = mo;

        if (extracted.isInternalSelectable()) {
            extracted = medit.getContainerMObject(extracted);
        }

        return extracted;
    }

    public void showObjectPropertiesDialog(MObject mo) {
        showObjectPropertiesDialog(new MObject[] {extractObject(mo)});
    }

    public void showObjectPropertiesDialog(MObject[] mos) {
        // The dialog is loaded by module name; if loading gives null, nothing is shown. The panel
        // and objects must be passed before "show".
        CallbackIface mobpd = (CallbackIface)
                MarvinModule.load("sketch.swing.MObjectPropertiesDialog",
                                  sketchPanel);
        if (mobpd == null) {
            return;
        }

        mobpd.callback("setSketchPanel", sketchPanel);
        mobpd.callback("setMObjects", mos);
        mobpd.callback("show", null);
        repaint();
    }

    public void moveObjectToFront(MObject mo) {
        mo = extractObject(mo);
        // The last position in the document's object order puts the object on top; position 0 in
        // moveObjectToBack puts it at the bottom.
        medit.edit(0, mo, medit.getDocument().getObjectCount() - 1);
        repaint();
    }

    public void moveObjectToBack(MObject mo) {
        mo = extractObject(mo);
        medit.edit(0, mo, 0);
        repaint();
    }

    /**
     * Removes the specified object.
     * @param mo    the object to be removed
     */
    public void removeObject(MObject mo) {
        medit.edit(1, mo, 0);
        sketchPanel.updateControls();
    }

    public void removeBond(MolBond b) {
        // This edit runs before the index lookup, so the lookup sees the editor state after it.
        medit.edit(11);

        int idx = medit.indexOf(b);
        if (idx >= 0) {
            medit.edit(11, idx);
            repaint();
        }

        sketchPanel.updateControls();
        sketchPanel.requestFocus();
    }

    public void doRemoveAtoms(MolAtom[] aa) {
        medit.edit(11);

        // Each atom's index is looked up just before its removal, so earlier removals are already
        // counted.
        for (int i = 0; i < aa.length; i++) {
            removeAtomImpl(aa[i]);
        }

        sketchPanel.mbuttonfit();
        resetControls();
    }

    public void doRemoveAtom(MolAtom a) {
        medit.edit(11);
        removeAtomImpl(a);
        sketchPanel.mbuttonfit();
        resetControls();
    }

    private void removeAtomImpl(MolAtom a) {
        final int idx = medit.indexOf(a);
        medit.edit(10, idx);
    }

    /**
     * Also resets the editor and clears keyboard input through reset, unlike afterAtomAction,
     * which refits and keeps the editor state.
     */
    private void resetControls() {
        repaint();
        reset();
        sketchPanel.updateControls();
        sketchPanel.requestFocus();
    }

    private void afterAtomAction() {
        repaint();
        sketchPanel.mbuttonfit();
        sketchPanel.updateControls();
        sketchPanel.requestFocus();
    }
}
