/*
 * Swing canvas that draws one molecule document through a MolEditor and turns mouse input into
 * editor commands, then asks the owning SketchPanel to refresh its scrollbars, controls and
 * listeners. Most mouse handlers first map the screen position into molecule space with
 * setScreenPointerPos and then call medit.command. In mousePressed and mouseReleased, a command
 * result above 1 also copies the editor's current piece into a static list of recent pieces that
 * every canvas shares. Painting goes through paintGraphics, which draws the molecule and then an
 * overlay of typed text with its completions. Image export moves the editor corner to the origin
 * under the panel lock and restores it afterwards.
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
import java.awt.event.InputEvent;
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
 * The canvas registers itself as its own mouse, motion and property listener, and the editor calls
 * back into it through callback().
 */
public final class SketchCanvas extends MolCanvas implements MouseListener, MouseMotionListener, PropertyChangeListener, ActionListener, StereoConstants, CallbackIface {

    private static final long serialVersionUID = -6133440285863686988L;
    /**
     * Cap on drawn completion lines: with more than 16 completions, 15 are drawn followed by a
     * "..." line in row 15.
     */
    private static final int MAX_COMPLETIONS = 16;
    public static final int DRAW_SINGLEBOND = 1;
    public static final int DRAW_DOUBLEBOND = 2;
    /**
     * Owns the molecule, painter, pointer, selection and undo state; nearly every method here
     * delegates to it.
     */
    MolEditor medit;
    private SketchPanel sketchPanel;
    /**
     * Static, so all canvases share one list; the newest entry is at index 0 and entries are
     * clones taken when they are recorded; updateRecent locks on the list itself while changing
     * it.
     */
    private static List<Molecule> recentPieces = new ArrayList<Molecule>();
    /**
     * Length cap applied in updateRecent; 0 or less turns recording off. It is per instance while
     * the list is shared, so the canvas that records last trims the list to its own cap.
     */
    int maxRecents = 20;
    /**
     * Transient, so default serialization skips it; writeObject also clears it.
     */
    private transient JPopupMenu currentPopup = null;
    /**
     * Set when a press only closed an open popup, so that mouseReleased ignores the matching
     * release.
     */
    private boolean popdown = false;
    /**
     * Reset on each press and set by ctrlOptDrag once a copy drag has switched the sketch mode;
     * callback("canbeDnDcopy") reports it.
     */
    private boolean ctrlKeyPress = false;
    /**
     * Reset on each press and set after a drag event that did not switch into copy mode, so a copy
     * drag can only start on the first drag event of a gesture.
     */
    private boolean notCopy = false;
    /**
     * Returned as is by getPreferredSize until setPrefsize replaces it.
     */
    private Dimension prefsize = new Dimension(430, 350);
    /**
     * Size of the typed-text overlay as last painted; displayKeyin grows it during the measuring
     * pass, and repaintKeyinString repaints at least this area so shrinking text is erased.
     */
    private Rectangle keyboardInputRect = new Rectangle(0, 0, 0, 0);
    private Object[] nextTimerAction = null;

    /**
     * The painter shares the panel's MolPainterCommon, starts with zero bounds and copies the
     * panel scale. Registering on the panel is what lets propertyChange follow later "scale"
     * changes.
     */
    SketchCanvas(SketchPanel p) {
        this.sketchPanel = p;
        MolPainter painter = new MolPainter(p.painterCommon, 0, 0, 0, 0);

        painter.setScale(p.getScale());
        this.medit = new MolEditor(painter, this);
        p.addPropertyChangeListener(this);
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
    }

    /**
     * Label used to detect duplicate recent pieces. It is the name when non-empty, otherwise the
     * symbol of the single atom, otherwise the "name" format, with the formula as the fallback if
     * that conversion throws. Two unnamed pieces that fall back to the same formula therefore
     * count as duplicates.
     */
    private static String labelRecent(Molecule rm) {
        String s = rm.getName();
        if (s != null && !s.equals("")) {
            return s;
        } else if (rm.isAtom()) {
            return rm.getAtom(0).getAtomSymbol(1, -1, null, null);
        } else {
            try {
                return rm.toFormat("name");
            } catch (Exception e) {
                return rm.getFormula();
            }
        }
    }

    /**
     * Returns a new array each call, but the elements are the stored clone objects themselves.
     */
    public synchronized Molecule[] getRecentMolecules() {
        return recentPieces.toArray(new Molecule[recentPieces.size()]);
    }

    /**
     * Callers hold the lock on recentPieces.
     */
    private static void removeRecent(int j) {
        recentPieces.remove(j);
    }

    void stop() {
        synchronized (recentPieces) {
            this.currentPopup = null;
        }
    }

    /**
     * SETMOL runs first so that the painter transform and the stored "scale" property are read
     * from the new molecule's document. The zoom is applied only when the user setting asks for
     * it, and the property is cast to Double.
     */
    void setMol(Molecule mol) {
        medit.edit(MolEditor.SETMOL, mol);

        Object scale = null;
        MDocument doc = mol.getDocument();
        if (doc != null) {
            this.medit.getPainter().setRTransformFromDocument(doc);
            scale = doc.properties().getObject("scale");
        }
        if (sketchPanel != null) {
            UserSettings us = sketchPanel.getUserSettings();
            if (scale != null && us != null && us.getSaveLoadZoomFactorToMRV()) {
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

    /**
     * Bond spacing is written to the shared MolPainterCommon, which the panel also hands to other
     * painters. A fresh painter is built with the panel's background and scale and swapped into
     * the editor. The two edit calls pass the sizes to the editor as well, all under the panel
     * lock.
     */
    void setAtomAndBondSizes(double a, double b) {
        synchronized (sketchPanel.getMolPanelLock()) {
            MolPainterCommon painterCommon = sketchPanel.painterCommon;
            painterCommon.setBondSpacing(b);
            MolPainter painter = new MolPainter(painterCommon, 0, 0, 0, 0);
            painter.setBackground(sketchPanel.getBackground());
            painter.setScale(sketchPanel.getScale());
            painter.setAtomSize(a);
            medit.setPainter(painter);
            medit.edit(MolEditor.SETATOMSIZE, a);
            medit.edit(MolEditor.SETBONDSPACING, b);

            repaint();
        }
    }

    Molecule getMol() {
        return medit.getMol();
    }

    public MolPainter getPainter() {
        return medit.getPainter();
    }

    void selectAll() {
        medit.edit(MolEditor.SELECTALL);
        repaint();
    }

    void mapAtoms() {
        medit.edit(MolEditor.MAPATOMS);
        repaint();
    }

    /**
     * Runs the given editor command first, then the plain MAPATOMS command and a repaint.
     */
    void mapAtoms(int type) {
        medit.edit(type);
        mapAtoms();
    }

    void unmapAtoms() {
        medit.edit(MolEditor.UNMAPATOMS);
        repaint();
    }

    void setCorner(int x, int y, boolean calc) {
        medit.setCorner(new Point(x, y), calc);
        repaint();
    }

    Point getCorner() {
        return medit.getCorner();
    }

    /**
     * Clears editor transient state and the typed text, repaints, then refreshes the scrollbars.
     */
    void reset() {
        medit.edit(MolEditor.RESET);
        sketchPanel.clearKeyin();
        repaint();
        if (sketchPanel != null) {
            sketchPanel.setScrollbars(true);
        }
    }

    /**
     * Does nothing without a selection; after the deletion, reset clears the pointer state and
     * typed text before the controls are updated.
     */
    void delSel() {
        if (medit.hasSelection()) {
            medit.edit(MolEditor.DELSEL);
            reset();
            sketchPanel.updateControls();
        }
    }

    /**
     * Bonds and empty pieces are skipped. The clone goes in at the front, then older entries with
     * the same label are removed. Example: [A,B,C] with new N labelled like B gives [N,A,B,C] and
     * j=4; the loop keeps A, removes B (j=3), keeps C, leaving [N,A,C]. Finally the tail is
     * trimmed while j exceeds maxRecents. The panel lock is taken before the list lock.
     */
    private void updateRecent() {
        synchronized (sketchPanel.getMolPanelLock()) {
            Molecule rm = medit.getPiece();
            if (rm != null && !rm.isEmpty() && !rm.isBond()) {
                synchronized (recentPieces) {
                    if (this.maxRecents > 0) {
                        String label = labelRecent(rm);
                        int j = recentPieces.size();
                        recentPieces.add(0, rm.cloneMolecule());
                        ++j;
                        int i = 1;
                        // k only counts the old entries (j-1 of them), while i walks the list and
                        // advances only when nothing was removed at that position.
                        for (int k = 1; k < j; ++k) {
                            if (labelRecent(recentPieces.get(i)).equals(label)) {
                                removeRecent(i);
                                --j;
                            } else {
                                ++i;
                            }
                        }
                        while (j > this.maxRecents) {
                            --j;
                            removeRecent(j);
                        }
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
     * Invoked when the undo button presses.
     */
    public void undo() {
        // After a successful undo, the panel's zoom, clean dimension and scroll positions are
        // restored from the values the editor kept; the controls refresh even when there was
        // nothing to undo.
        if (medit.undo()) {
            double scale = medit.getPainter().getScale();

            sketchPanel.setScale(scale);

            Point p = medit.getCorner();
            int molDim = medit.getMolDim();

            sketchPanel.setCleanDim(molDim);
            sketchPanel.setScrollbarsAfterUndo(p, medit.getScrollBarVals());
        }
        sketchPanel.updateControls();
    }

    void redo() {
        // Mirrors undo: panel scale, clean dimension and scrollbars follow the editor's restored
        // state.
        if (medit.redo()) {
            double scale = medit.getPainter().getScale();

            sketchPanel.setScale(scale);

            Point p = medit.getCorner();
            int molDim = medit.getMolDim();

            sketchPanel.setCleanDim(molDim);
            sketchPanel.setScrollbarsAfterUndo(p, medit.getScrollBarVals());
        }
        sketchPanel.updateControls();
    }

    Molecule getPiece() {
        return medit.getPiece();
    }

    /**
     * The mode is read before the edit so a real change can be detected and followed by RESET0.
     * isBasic chooses SELSETSKETCHOBJ over SETSKETCHOBJ. When the edit reports true, a selection
     * event is fired and the new piece is recorded among the recents. The mode-change event goes
     * to panel listeners last.
     */
    void setSketchMode(SketchMode sm, boolean isBasic) {
        SketchMode sketchMode = medit.getSketchMode();
        final boolean edit = medit.edit(isBasic ? MolEditor.SELSETSKETCHOBJ : MolEditor.SETSKETCHOBJ, sm);
        sketchPanel.backToSketching(false);
        if (medit.getSketchMode() != sketchMode) {
            medit.edit(MolEditor.RESET0);
        }
        repaint();
        if (edit) {
            medit.invokeSelectionChangedEvent();
            sketchPanel.updateControls();
            updateRecent();
        }
        if (sketchPanel != null) {
            sketchPanel.updateControls();
            sketchPanel.setScrollbars();
            sketchPanel.fireChangeEvent(new SketchChangeEvent(sketchPanel, SketchChangeEvent.SKETCH_MODE_CHANGED));
        }
    }

    @Override
    public void paint(Graphics g) {
        paintGraphics((Graphics2D) g, getSize(), false, 1.0, null);
    }

    @Override
    public void update(Graphics g) {
        // Paints exactly as paint does: current size, not for export, magnification 1 and no
        // explicit background.
        paintGraphics((Graphics2D) g, getSize(), false, 1.0, null);
    }

    /**
     * Draws the molecule first, then the typed-text overlay, then a wash when disabled. A
     * SecurityException or LicenseException from the editor is reported and painting goes on with
     * the overlay. A non-null backgroundColor, used by exports, also passes this canvas to the
     * editor.
     */
    public void paintGraphics(Graphics2D g, Dimension size, boolean forExport, double magnification, Color backgroundColor) {
        int i;
        int completionsLength;
        boolean popupVisible = this.popupVisible();
        MolPainter painter = this.medit.getPainter();
        try {
            medit.paint(g, size, painter.getCommon().getDispopts(), popupVisible, forExport, magnification, backgroundColor, backgroundColor != null ? this : null);
        } catch (SecurityException ex) {
            sketchPanel.getErrorDisplay().firewallError(ex, null);
        } catch (LicenseException ex) {
            sketchPanel.getErrorDisplay().error(ex.getMessage(), ex);
        }

        String keyinString = sketchPanel.getKeyinString();

        if (keyinString != null && keyinString.length() != 0) {
            final FontMetrics fontMetrics = this.getFontMetrics(this.getFont());
            g.setFont(this.getFont());
            final String[] completions = sketchPanel.getKeyinPossibleCompletions();
            completionsLength = completions.length;

            if (completionsLength != 0) {
                // Shows the typed string with the first completion's characters: typing "ab" with
                // first completion "Abc" displays "Ab".
                keyinString = completions[0].substring(0, keyinString.length());
            }

            Color foregroundColor = painter.getColors().getForeground();

            // Reset on every paint so the rectangle reflects only the overlay drawn now.
            keyboardInputRect.width = 0;
            keyboardInputRect.height = 0;
            boolean ellipsis = false;
            // Example: 20 completions gives 15 drawn lines plus "..." on row 15.
            if (completionsLength > MAX_COMPLETIONS) {
                completionsLength = MAX_COMPLETIONS - 1;
                ellipsis = true;
            }

            boolean preScan = true;
            if (completionsLength > 0) {
                Color bgColor = painter.getBackground();
                // Completion lines use the mid colour between background and foreground, e.g. 255
                // and 0 per channel give 127.
                g.setColor(new Color((bgColor.getRed() + foregroundColor.getRed()) / 2,
                        (bgColor.getGreen() + foregroundColor.getGreen()) / 2, (bgColor.getBlue() + foregroundColor.getBlue()) / 2));

                for (i = 0; i < completionsLength; ++i) {
                    String text = completions[i];

                    if (i == 0) {
                        text = keyinString.concat(text.substring(keyinString.length()));
                    }

                    displayKeyin(text, i, g, fontMetrics, preScan);
                }

                if (ellipsis) {
                    displayKeyin("...", completionsLength, g, fontMetrics, preScan);
                }
                // When completions were measured, the typed string is redrawn on row 0 over the
                // first completion without measuring again; with no completions it is the only
                // line and is measured.
                preScan = false;
            }

            g.setColor(foregroundColor);
            displayKeyin(keyinString, 0, g, fontMetrics, preScan);
        }
        if (!this.isEnabled()) {
            Color bgColor = painter.getBackground();
            // A background colour with alpha 180 over the whole area dims the drawing while the
            // canvas is disabled.
            g.setColor(new Color(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), 180));
            g.fillRect(0, 0, size.width, size.height);
        }
    }

    /**
     * Renders only the molecule's bounding area. The rectangle is measured at the painter's
     * current scale, so dividing by that scale makes the size independent of on-screen zoom.
     * Example: a 200x100 rectangle at scale 20 with iMagnification 10 gives a 100x50 image.
     */
    public Image getImage(double iMagnification) {


        synchronized (sketchPanel.getMolPanelLock()) {


            //0- calculations
            double magnification = iMagnification / this.medit.getPainter().getScale();


            Point figurePos = this.medit.getCorner(); // zero-point of the figure (original coordinates !!)
            // With the corner at the origin, calcMolBoundingRectangle is measured in figure
            // coordinates; the saved corner is put back at the end with calc=true.
            this.medit.setCorner(new Point(0, 0), false);

            Rectangle boundingRectangleWithOutGUIElemets = medit.calcMolBoundingRectangle();
            double imageSizeX = (double) (boundingRectangleWithOutGUIElemets.width) * magnification;
            double imageSizeY = (double) (boundingRectangleWithOutGUIElemets.height) * magnification;

            Dimension imageSize = new Dimension((int) Math.round(imageSizeX), (int) Math.round(imageSizeY));

            //1-initialize image
            Color bgColor = sketchPanel.getMolbg();
            // If no image can be created, i is null, painting is skipped and the corner is still
            // restored before returning null.
            Image i = SaveImageTool.createBackgroundImages(this, imageSize, bgColor.getRGB(), 1)[0];

            //2-image painting
            if (i != null) {
                Graphics2D g = (Graphics2D) i.getGraphics();
                // Gives the painter a clip equal to the image when the new graphics has none.
                if (null == g.getClip()) {
                    g.setClip(0, 0, imageSize.width, imageSize.height);
                }

                // Shifts the drawing so the rectangle's scaled top-left lands at image pixel
                // (0,0).
                g.translate((int) Math.round(-magnification * boundingRectangleWithOutGUIElemets.x), (int) Math.round(-magnification * boundingRectangleWithOutGUIElemets.y));

                this.paintGraphics(g, imageSize, true, magnification, bgColor);
            }

            //3-clean up
            this.medit.setCorner(new Point(figurePos.x, figurePos.y), true);

            return i;
        }

    }

    /**
     * Returns a molecule image rendered to the specified 
     * <code>requiredImageSize</code>. The rendered image is scaled to fill
     * the largest possible area of <code>requiredImageSize</code>.
     * 
     * @param requiredImageSize the size of the image
     * @return the rendered image, or null if it could not be created
     */
    public Image getImage(Dimension requiredImageSize) {

        synchronized (sketchPanel.getMolPanelLock()) {

            Point figurePos = this.medit.getCorner(); // zero-point of the figure (original coordinates !!)
            this.medit.setCorner(new Point(0, 0), false);

            Rectangle boundingRectangleWithOutGUIElemets = medit.calcMolBoundingRectangle();

            // The width ratio is tried first; the smaller of the two ratios wins so the whole
            // rectangle fits, and the leftover along the other axis is split evenly. Example:
            // rectangle 100x50 into 400x400 gives ratios 4 and 8, so magnification 4, drawn height
            // 200 and d=(400-200)/(2*4)=25; moving y up 25 units centres it.
            double magnification = (double) requiredImageSize.width / boundingRectangleWithOutGUIElemets.width;

            if (magnification < (double) requiredImageSize.height / boundingRectangleWithOutGUIElemets.height) {
                int imageSizeY = (int) Math.round(boundingRectangleWithOutGUIElemets.height * magnification);
                int d = (int) Math.round((double) (requiredImageSize.height - imageSizeY) / (2 * magnification));
                boundingRectangleWithOutGUIElemets.y -= d;
            } else {
                // Height limits here: a height ratio not above the width ratio becomes the
                // magnification and the x origin moves left to centre horizontally.
                magnification = (double) requiredImageSize.height / boundingRectangleWithOutGUIElemets.height;
                int imageSizeX = (int) Math.round(boundingRectangleWithOutGUIElemets.width * magnification);
                int d = (int) Math.round((double) (requiredImageSize.width - imageSizeX) / (2 * magnification));
                boundingRectangleWithOutGUIElemets.x -= d;
            }

            //1-initialize image
            Color bgColor = sketchPanel.getMolbg();
            // Unlike the other getImage, the graphics gets no clip check before painting.
            Image i = SaveImageTool.createBackgroundImages(this, requiredImageSize, bgColor.getRGB(), 1)[0];

            //2-image painting
            if (i != null) {
                Graphics2D g = (Graphics2D) i.getGraphics();

                g.translate((int) Math.round(-magnification * boundingRectangleWithOutGUIElemets.x), (int) Math.round(-magnification * boundingRectangleWithOutGUIElemets.y));

                this.paintGraphics(g, requiredImageSize, true, magnification, bgColor);
            }

            //3-clean up
            this.medit.setCorner(new Point(figurePos.x, figurePos.y), true);

            return i;
        }
    }

    /**
     * Returns the bounding rectangle size of the drawn molecule in Angstrom.
     */
    public double[] getBoundRectSize() {


        // The bounds array holds the corner drawn top left at 0..2 and the one drawn bottom right
        // at 3..5. Both corners go through calcGP, and the difference is divided by the scale, so
        // the result is the width and height in C-C bond lengths.
        double[] boundsInMol = medit.calcMolBoundsInMolCoords();
        // The calcGP calls are relied on to overwrite these points in place, since their results
        // are not kept.
        DPoint3 minPoint = new DPoint3(boundsInMol[0], boundsInMol[1], boundsInMol[2]);
        DPoint3 maxPoint = new DPoint3(boundsInMol[3], boundsInMol[4], boundsInMol[5]);


        MolPainter painter = this.medit.getPainter();


        painter.calcGP(minPoint);
        painter.calcGP(maxPoint);
        double scale = painter.getScale();

        double[] result = new double[2];
        result[0] = (maxPoint.x - minPoint.x) / scale;
        result[1] = (maxPoint.y - minPoint.y) / scale;

        return result;
    }

    /**
     * Row l has its baseline at ascent + l*height: ascent 12 and line height 15 put row 2 at y=42.
     * In the measuring pass the rectangle grows to the widest string and to the lowest row's
     * baseline plus descent.
     */
    private void displayKeyin(String key, int l, Graphics g, FontMetrics fontMetrics, boolean preScan) {
        int y;

        g.drawString(key, 0,
                y = fontMetrics.getAscent() + l * fontMetrics.getHeight());

        if (preScan) {
            int bw;
            int bh;

            if (keyboardInputRect.width < (bw = fontMetrics.stringWidth(key))) {
                keyboardInputRect.width = bw;
            }
            if (keyboardInputRect.height < (bh = y + fontMetrics.getDescent())) {
                keyboardInputRect.height = bh;
            }
        }
    }

    /**
     * Works out the area to repaint when the typed text changes: the width of the widest line, and
     * a height of one line, or at least 16 lines when completions exist. With 5 completions and
     * line height 15 that is 240 pixels. The result is then grown to the last painted rectangle so
     * old text is cleared.
     */
    void repaintKeyinString() {
        FontMetrics fontMetrics = this.getFontMetrics(this.getFont());
        String[] completions = sketchPanel.getKeyinPossibleCompletions();
        String keyinString = sketchPanel.getKeyinString();

        if (completions.length != 0) {
            keyinString = completions[0].substring(0, keyinString.length());
        }

        int width = fontMetrics.stringWidth(keyinString);

        for (int i = 0; i < completions.length; ++i) {
            String keyinText = completions[i];

            if (i == 0) {
                keyinText = keyinString.concat(keyinText.substring(keyinString.length()));
            }

            int charStringWidth = fontMetrics.stringWidth(keyinText);

            if (charStringWidth > width) {
                width = charStringWidth;
            }
        }

        int height = fontMetrics.getHeight();

        if (completions.length != 0) {
            // Uses the full count when it exceeds MAX_COMPLETIONS, otherwise 16 rows.
            height *= completions.length > MAX_COMPLETIONS ? completions.length : MAX_COMPLETIONS;
        }

        if (width < keyboardInputRect.width) {
            width = keyboardInputRect.width;
        }
        if (height < keyboardInputRect.height) {
            height = keyboardInputRect.height;
        }
        this.repaint(0, 0, width, height);
    }

    /**
     * Converts the current molecule-space pointer back to screen coordinates and feeds a button-1
     * press and release through processEvent, so the handlers below see a normal click.
     */
    void click(long when) {
        DPoint3 pointerPos = getPointerPos();
        Point result = medit.getPainter().calcGP(pointerPos.x, pointerPos.y, pointerPos.z);
        processEvent(new MouseEvent(this, MouseEvent.MOUSE_PRESSED, when, InputEvent.BUTTON1_MASK,
                result.x, result.y, 0, false));
        processEvent(new MouseEvent(this, MouseEvent.MOUSE_RELEASED, when, InputEvent.BUTTON1_MASK,
                result.x, result.y, 0, false));
    }

    public void mouseClicked(MouseEvent e) {
        if (!this.isEnabled()) {
            return;
        }
        int nav = getNavMode();
        int modifiers = e.getModifiers();

        // In a navigation mode, a plain left click with no Shift or Ctrl that is not a popup
        // trigger returns the panel to sketching.
        if (nav != 0 && ((modifiers & InputEvent.BUTTON1_MASK) != 0) && (modifiers & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK)) == 0 && !e.isPopupTrigger()) {
            sketchPanel.backToSketching(true);
        }
    }

    public void mousePressed(MouseEvent e) {
        if (!this.isEnabled()) {
            return;
        }

        // Per-gesture flags start fresh at each press.
        popdown = false;
        ctrlKeyPress = false;
        notCopy = false;

        // Takes keyboard focus so typed input reaches this canvas.
        this.requestFocusInWindow();
        setScreenPointerPos(e.getX(), e.getY());
        // A press while a popup is open only closes it; popdown makes the matching release be
        // ignored.
        if (popupVisible()) {
            currentPopup.setVisible(false);
            popdown = true;
            return;
        }

        if (e.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            showPopup(e);
            return;
        }

        if (!MolPanel.isButton1(e)) {
            return;
        }

        if (getNavMode() == 0) {
            // Double clicks send BUTTONDOWN2. Any positive result refreshes the scrollbars, and a
            // result above 1 also records the piece as recent.
            int command = medit.command(e.getClickCount() > 1 ? MolEditor.BUTTONDOWN2 : MolEditor.BUTTONDOWN, e.getModifiers());

            if (command > 0) {
                sketchPanel.setScrollbars();
                if (command > 1) {
                    updateRecent();
                }
            }

            this.repaint();
        }
        // Runs after the command and also in navigation modes, so drags always start from this
        // press.
        this.initDrag(e);
    }

    private void showPopup(MouseEvent e) {
        // Keeps the previous popup reference if the panel returns none.
        JPopupMenu popup = sketchPanel.showPopup(e);

        if (null != popup) {
            currentPopup = popup;
        }
    }

    boolean popupVisible() {
        return currentPopup != null && currentPopup.isVisible();
    }

    public DPoint3 getPointerPos() {
        return medit.getPointerPos();
    }

    /**
     * Returns what the editor reports from setPointerPos; mouseMoved and mouseDragged repaint when
     * it is true.
     */
    public boolean setScreenPointerPos(int x, int y) {
        DPoint3 mp = medit.getPainter().calcMolP(x, y);
        return medit.setPointerPos(mp);
    }

    public void mouseReleased(MouseEvent e) {
        if (!this.isEnabled()) {
            return;
        }
        // The pointer is updated before the popup checks, so the editor always holds the release
        // position.
        setScreenPointerPos(e.getX(), e.getY());
        if (popdown || popupVisible()) {
            return;
        }
        if (e.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            showPopup(e);
            return;
        }

        if (!MolPanel.isButton1(e)) {
            return;
        }
        if (getNavMode() == 0) {
            int command = medit.command(MolEditor.BUTTONUP, e.getModifiers());
            // Only results above 1 record a recent piece.
            if (command > 0 && command > 1) {
                updateRecent();
            }

            sketchPanel.setScrollbars(true);
            this.repaint();
            sketchPanel.updateControls();
            sketchPanel.repaint();
        } else {
            // After a navigation drag, the panel takes over the painter's scale and refreshes its
            // scrollbars.
            sketchPanel.setScrollbars(true);
            sketchPanel.setScale(this.getPainter().getScale());
        }
    }

    public void mouseEntered(MouseEvent e) {
        if (!this.isEnabled()) {
            return;
        }
        setScreenPointerPos(e.getX(), e.getY());
        // The pointer position is set first so POINTERENTER is handled at the entry point.
        medit.command(MolEditor.POINTERENTER, e.getModifiers());
        this.repaint();
    }

    public void mouseExited(MouseEvent e) {
        if (!this.isEnabled()) {
            return;
        }
        setScreenPointerPos(e.getX(), e.getY());
        // As on entry, the exit command runs with the pointer already at the exit position.
        medit.command(MolEditor.POINTEREXIT, e.getModifiers());
        this.repaint();
    }

    public void mouseMoved(MouseEvent e) {
        if (!this.isEnabled()) {
            return;
        }
        if (popupVisible()) {
            return;
        }
        // The object under the pointer is read before and after the move to detect a change by
        // identity.
        Object pointedObject = medit.getObjectAtPointer();

        // The non-short-circuit | makes both the pointer update and POINTERMOVE always run; either
        // one reporting a change causes a repaint.
        if (setScreenPointerPos(e.getX(), e.getY()) | medit.command(MolEditor.POINTERMOVE, e.getModifiers()) > 0) {
            this.repaint();
        }

        Object pointedObjectNew = medit.getObjectAtPointer();
        // Listeners get "objectAtPointer" only when a different object, or null, is now under the
        // pointer, and the typed text is cleared then.
        if (pointedObject != pointedObjectNew) {
            sketchPanel.changeListeners.firePropertyChange("objectAtPointer", pointedObject, pointedObjectNew);
            sketchPanel.clearKeyin();
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (!this.isEnabled()) {
            return;
        }
        if (popupVisible()) {
            return;
        }
        int x, y;
        x = e.getX();
        y = e.getY();

        // Navigation mode: each branch fills an identity transform with its helper, centres it
        // with calcTransformCenter and applies it to the painter. Re-applying the current sketch
        // mode then refreshes the editor, and the position is stored as the base for the next
        // delta.
        int i = getNavMode();
        if (i != 0) {
            MolPainter painter = getPainter();
            DPoint3 center = calcTransformCenter(i);
            CTransform3D trans = new CTransform3D();
            trans.setIdentity();
            if (i == 32) {
                zoomRotate(e, trans, true);
                trans.setRotationCenter(center);
                painter.transform(trans, true);
            } else if (i == 8) {
                zoomRotate(e, trans, false);
                trans.setRotationCenter(center);
                painter.transform(trans, true);
            } else if (i == 16) {
                rotZ(e, trans);
                trans.setRotationCenter(center);
                painter.transform(trans, false);
            } else if (i == 24) {
                rot3D(e, trans);
                trans.setRotationCenter(center);
                painter.transform(trans, false);
            }
            medit.setSketchMode(medit.getSketchMode(), false);
            draggedPointerX = x;
            draggedPointerY = y;
            repaint();
            return;
        }


        // Edge autoscroll runs before the pointer update and reads the previous drag position.
        doDragging(x, y);

        boolean pox = setScreenPointerPos(x, y);
        // Copy mode starts only if the first drag event qualifies, then keeps being re-applied
        // while ctrlKeyPress holds; otherwise notCopy blocks it for the rest of the gesture.
        if (getEditor().isCopyDrag(e.getModifiers()) || ctrlKeyPress) {
            if (!notCopy) {
                ctrlOptDrag(x, y);
            }
        }
        if (!ctrlKeyPress) {
            notCopy = true;
        }
        boolean rend = medit.command(MolEditor.POINTERDRAG, e.getModifiers()) > 0;
        // The panel's clean dimension is refreshed on every drag event; scrollbars only when the
        // drag command changed something.
        sketchPanel.setCleanDim(medit.getMolDim());
        if (rend) {
            sketchPanel.setScrollbars();
        }
        if (pox || rend) {
            repaint();
        }
    }

    /**
     * The editor returns null when no copy drag should start. Otherwise the pointed object is
     * cleared, the returned mode is set with isBasic=true, and the panel's matching button is
     * pressed. A SecurityException is printed and reported.
     */
    private void ctrlOptDrag(int x, int y) {
        MolEditor editor = getEditor();
        try {
            SketchMode newSketchMode = editor.ctrlOptDrag(sketchPanel, x, y);
            if (newSketchMode == null) {
                return;
            }
            ctrlKeyPress = true;

            editor.setPointedObject(null);
            setSketchMode(newSketchMode, true);
            sketchPanel.pressButton(newSketchMode, false);
        } catch (SecurityException s) {
            s.printStackTrace();
            sketchPanel.getErrorDisplay().firewallError(s, null);
        }
    }

    /**
     * Centre of the whole document under the painter's current rotation transform.
     */
    public DPoint3 calcTransformCenter() {
        CTransform3D trans = getPainter().getRTransformRef();
        return medit.getDocument().calcCenter(trans);
    }

    /**
     * Scrolls while dragging near an edge. The border band is 1/32 of the size, rounded: width 640
     * gives smallX=20 and bigX=620. If the new or previous x is in a band, the scroll is five
     * times the step, zeroed when it points away from that edge. Example: sx=15 and x=10 give
     * dsx=-25. The same applies vertically, and the position is stored for the next call.
     */
    public void doDragging(int x, int y) {
        Dimension sz = getSize();

        double scrBorder = 0.03125;
        int smallX = (int) (scrBorder * sz.width + 0.5);
        int bigX = (int) ((1 - scrBorder) * sz.width + 0.5);
        int smallY = (int) (scrBorder * sz.height + 0.5);
        int bigY = (int) ((1 - scrBorder) * sz.height + 0.5);
        int sx = draggedPointerX;
        int sy = draggedPointerY;

        boolean b1 = x >= 0 && x < smallX || sx >= 0 && sx < smallX;
        boolean b2 = x >= bigX && x < sz.width || sx >= bigX && sx < sz.width;
        int dsx = 0;
        if (b1 || b2) {
            dsx = 5 * (x - sx);
            if (b1 && dsx > 0 || b2 && dsx < 0) {
                dsx = 0;
            }
        }

        b1 = y >= 0 && y < smallY || sy >= 0 && sy < smallY;
        b2 = y >= bigY && y < sz.height || sy >= bigY && sy < sz.height;
        int dsy = 0;
        if (b1 || b2) {
            dsy = 5 * (y - sy);
            if (b1 && dsy > 0 || b2 && dsy < 0) {
                dsy = 0;
            }
        }

        if (dsx != 0 || dsy != 0) {
            sketchPanel.scroll(dsx, dsy);
        }

        draggedPointerX = x;
        draggedPointerY = y;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof Timer) {
            if (nextTimerAction == null) {
                return;
            }
            return;
        }
    }

    public void propertyChange(PropertyChangeEvent pce) {
        String pn = pce.getPropertyName();
        Object nv = pce.getNewValue();

        // Only "scale" is handled, and its new value must be a Double; with no painter yet the
        // change is dropped.
        if (pn.equals("scale")) {
            double scale = ((Double) nv).doubleValue();
            MolPainter p = medit.getPainter();
            if (p != null) {
                p.setScale(scale);
                repaint();
            }
        }
    }

    void setPrefsize(Dimension prefsize) {
        this.prefsize = prefsize;
    }

    @Override
    public Dimension getPreferredSize() {
        return this.prefsize;
    }

    /**
     * repaintMols refreshes the panel's molecule views; a SecurityException is reported instead of
     * propagating.
     */
    void aromatize(int type) {
        try {
            medit.edit(MolEditor.AROMATIZE, type);
            sketchPanel.repaintMols();
            sketchPanel.updateControls();
        } catch (SecurityException s) {
            sketchPanel.getErrorDisplay().firewallError(s, null);
        }
    }

    void dearomatize() {
        try {
            // Passes -1 as the editor argument; errors are handled as in aromatize.
            medit.edit(MolEditor.DEAROMATIZE, -1);
            sketchPanel.repaintMols();
            sketchPanel.updateControls();
        } catch (SecurityException s) {
            sketchPanel.getErrorDisplay().firewallError(s, null);
        }
    }

    void hydrogenize(int cmd, boolean impH) {
        try {
            // The command code comes from the caller and goes to the editor unchanged, together
            // with the implicit-H flag.
            medit.edit(cmd, impH);
            sketchPanel.repaintMols();
            sketchPanel.updateControls();
        } catch (SecurityException s) {
            sketchPanel.getErrorDisplay().firewallError(s, null);
        }
    }

    /**
     * A partial clean runs only for 2D with a selection that is not everything. The work is done
     * on a clone of the main graph, so the editor's molecule changes only when clean0 installs the
     * result through SETMOL_CLEANED on the event dispatch thread.
     */
    void clean(final int dim) {
        try {
            int[] selection = null;
            if (dim == 2 && medit.hasSelection() && !medit.isAllSelected()) {
                // indices of the atoms outside the selection
                MoleculeGraph graphUnion = medit.getDocument().getMainMoleculeGraph().getGraphUnion();
                MoleculeGraph selected = medit.getSelectionDocument().getMainMoleculeGraph();
                // Example: a union of 10 atoms with 3 selected gives an array of 7 indices.
                selection = new int[graphUnion.getAtomCount() - selected.getAtomCount()];
                int k = 0;
                for (int j = 0; j < graphUnion.getAtomCount(); ++j) {
                    if (selected.indexOf(graphUnion.getAtom(j)) == -1) {
                        selection[k++] = j;
                    }
                }
            }

            final Molecule mol = (Molecule) medit.getDocument().cloneDocument().getMainMoleculeGraph();

            String options = sketchPanel.getCleanOpts(dim);

            // "H" is added to the 2D options only when the panel's H option is on.
            if (dim == 2 && sketchPanel.getCleanHOption()) {
                options += "H";
            }

            MDialogProgressMonitor progressMonitor = new MDialogProgressMonitor(sketchPanel, "Cleaning...");


            MolEditor molEditor = getEditor();

            // A whole-structure 2D clean first resets the view rotation to identity, so the new
            // layout is drawn unrotated.
            if (dim == 2 && (molEditor.isAllSelected() || !molEditor.hasSelection())) {
                CTransform3D trans = new CTransform3D();
                trans.setIdentity();
                molEditor.getPainter().setRTransform(trans);
            }

            if (selection != null) {

                mol.partialClean(2, selection, options);

            } else {
                // Only the full clean gets the progress monitor.
                mol.clean(dim, options, progressMonitor);
            }
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        clean0(mol);
                    }
                });
            } else {
                clean0(mol);
            }

        } catch (SecurityException ex) {
            sketchPanel.getErrorDisplay().firewallError(ex, null);
        } catch (Throwable ex) {
            // Any other failure is reported with the dimension in the message, e.g. "Error in
            // module Clean2D".
            sketchPanel.getErrorDisplay().error("Error in module Clean" + dim + "D", ex);
        }
    }

    /**
     * Installs the cleaned clone as an editor step, then refreshes the panel controls.
     */
    private void clean0(Molecule mol) {
        medit.edit(MolEditor.SETMOL_CLEANED, mol);
        sketchPanel.updateControls();
    }

    void saveImage() {
        try {
            Dimension imageSize = getSize();
            SaveImageTool si = sketchPanel.getSaveImageTool();
            Object[] image = si.createInitialImages(imageSize, sketchPanel.getMolbg(), medit.getPainter().getScale(), 1);
            // On Windows, EMF export goes through an external exporter that works from MRV text
            // plus merged settings. The save-global flag is forced true only while the properties
            // are merged, then restored. A successful export returns early; a failed one falls
            // through to the generic path.
            if (si.getFormat() != null && si.getFormat().equals("emf") && Environment.MSWINDOWS) {
                int transparency = 0;
                Molecule mol = getMol();
                boolean save = sketchPanel.getSaveGlobalGUIProperties();
                sketchPanel.setSaveGlobalGUIProperties(true);
                Properties userSettings = ImageExportUtil.mergeProperties(sketchPanel.getUserSettings(), sketchPanel.getGlobalGUIProperties(), new Rectangle(si.getImageSize()));
                userSettings.setProperty("isSketcher", "true");
                userSettings.setProperty("transbg", Boolean.toString(si.isTransparent()));
                sketchPanel.setSaveGlobalGUIProperties(save);
                String params = ImageExportUtil.createImageExporterParameter(userSettings, "emf",mol.getDocument());
                String mol2 = mol.toFormat("mrv");
                boolean ret = ImageExportUtil.generateEMFToFile(mol2, params, si.getImageFile().getAbsolutePath());
                if (ret){
                    sketchPanel.setSaveCwdToUserSettings(si.getImageFile());
                    return;
                }
            }
            if (image != null) {

                Color bgColor = si.getBackground();
                double mag = si.getMagnification();
                Graphics2D g2;
                // The export target can be a Graphics2D, which clears bgColor so no explicit
                // background is used, an ExportGraphics fed by the export module as callback, or
                // an Image whose graphics is used.
                if (image[0] instanceof Graphics2D) {
                    g2 = (Graphics2D) image[0];
                    bgColor = null;
                } else if (image[0] instanceof ExportGraphics) {
                    CallbackIface cb = (CallbackIface)si.getExportModule();
                    g2 = ((ExportGraphics) image[0]).getGraphics2D(cb);
                } else {
                    g2 = (Graphics2D) ((Image) image[0]).getGraphics();
                }
                boolean transparency = medit.getPainter().isTransparent();
                // The painter's transparency is switched to the tool's setting only for this paint
                // and then restored.
                medit.getPainter().setTransparent(si.isTransparent());
                paintGraphics(g2, imageSize, true, mag, bgColor);
                medit.getPainter().setTransparent(transparency);
                si.exportImage(image);
                sketchPanel.setSaveCwdToUserSettings(si.getImageFile());
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory while building or painting the image is reported with a hint
            // to lower the scale.
            sketchPanel.getErrorDisplay().error("Image size error.\nReduce the scale parameter's value.", e);
        }
    }

    /**
     * String-dispatched requests from the editor and loaded modules. Null is returned for unknown
     * commands and when a DnD condition does not hold. "fireMolPropertyChange" expects the old
     * molecule at index 0 and the new one at index 1. A selection change sends three property
     * events, the first carrying data.toString().
     */
    public Object callback(String command, Object data) {

        if (command.equals("canbeDnDdrag")) {
            if (medit.maybeDnDDrag() && !popupVisible()) {
                return Boolean.TRUE;
            }
        } else if (command.equals("canbeDnDcopy")) {
            if (ctrlKeyPress) {
                return Boolean.TRUE;
            }
        } else if (command.equals("fireMolPropertyChange")) {
            Molecule[] mols = (Molecule[]) data;
            PropertyChangeSupport changeListeners = sketchPanel.changeListeners;
            if (changeListeners != null) {
                changeListeners.firePropertyChange("mol", mols[0], mols[1]);
            }
        } else if (command.equals("fireSelectionPropertyChange")) {
            PropertyChangeSupport changeListeners = sketchPanel.changeListeners;
            if (changeListeners != null) {
                changeListeners.firePropertyChange("selectionChanged", null, data.toString());
                changeListeners.firePropertyChange("hasSelection", null, Boolean.valueOf(getEditor().hasSelection()));
                changeListeners.firePropertyChange("selectionEmpty", null, Boolean.valueOf(!getEditor().hasSelection()));
            }
        } else if (command.equals("internalError")) {
            sketchPanel.getErrorDisplay().error("Internal error.", (Throwable) data);
        } else if (command.equals("createMsm")) {
            Molecule mc = (Molecule) data;
            return sketchPanel.createSM(mc);
        } else if (command.equals("getPanel")) {
            return sketchPanel;
        }
        return null;
    }

    private void writeObject(ObjectOutputStream s) throws ClassNotFoundException, IOException {

        // A fresh lock object is used when there is no panel, so writing proceeds without
        // blocking.
        Object objLock = sketchPanel != null ? sketchPanel.getMolPanelLock() : new Object();

        synchronized (objLock) {
            //这些东西是不需要保存的所以先设为NULL去掉
            if (sketchPanel != null) {
                this.currentPopup = null;
                // While default fields are written, the panel's listener list no longer holds this
                // canvas; registering again afterwards keeps the live canvas receiving scale
                // changes.
                sketchPanel.removePropertyChangeListener(this);
            }
            s.defaultWriteObject();

            if (sketchPanel != null) {
                this.sketchPanel.addPropertyChangeListener(this);
            }
        }
    }

    public void setBondFlags(MolBond bond, int flag) {
        int index = medit.indexOf(bond);
        // Repaints only when abEdit reports a change; focus then returns to the panel.
        if (medit.abEdit(MolEditor.BOND_FLAGS, index, flag)) {
            repaint();
        }
        sketchPanel.updateControls();
        sketchPanel.requestFocus();
    }

    /**
     * A bond the editor doesn't know (negative index) is ignored. Direction 0 or 1 maps to an
     * editor command code, and any other value throws IllegalArgumentException before anything is
     * edited.
     */
    public void alignToBond(MolBond b, int direction) {
        int b_id = medit.indexOf(b);
        if (b_id < 0) {
            return;
        }
        int cmd;
        if (direction == 0) {
            cmd = 13;
        } else if (direction == 1) {
            cmd = 14;
        } else {
            throw new IllegalArgumentException("Unknown alignment!");
        }

        medit.edit(cmd, b_id);
        repaint();
        sketchPanel.setScrollbars();
        sketchPanel.updateControls();
        sketchPanel.requestFocus();
    }

    public void setCharge(MolAtom atom, int charge) {
        // An unchanged charge causes no edit and no refresh.
        if (charge != atom.getCharge()) {
            int index = medit.indexOf(atom);
            medit.abEdit(MolEditor.ATOM_CHARGE, index, charge);
            afterAtomAction();
        }
    }

    public void setStereo(MolAtom atom, int st) {

        // The index is passed to the editor without a range check.
        int index = medit.indexOf(atom);
        medit.abEdit(MolEditor.ATOM_STEREO, index, st);
        afterAtomAction();
    }

    public void setAtomMap(MolAtom atom, int di) {
        int index = medit.indexOf(atom);
        medit.abEdit(MolEditor.ATOM_MAP, index, di);
        afterAtomAction();
    }

    public void setEnhancedStereo(MolAtom atom, int c) {
        int a_id = medit.indexOf(atom);
        medit.abEdit(MolEditor.ATOM_ENHANCEDSTEREO, a_id, c);
        afterAtomAction();
    }

    public void toggleAtomAttachmentPoint(MolAtom atom) {
        int index = medit.indexOf(atom);

        // RGROUP_APO goes through edit rather than abEdit and ends with a full reset.
        medit.edit(MolEditor.RGROUP_APO, index);
        resetControls();
    }

    public void setRGroup(MolAtom atom, int value) {
        int a_id = medit.indexOf(atom);
        medit.abEdit(MolEditor.ATOM_RGROUP, a_id, value);
        afterAtomAction();
    }

    public void setReactionStereo(MolAtom atom, int c) {
        int a_id = medit.indexOf(atom);
        medit.abEdit(MolEditor.ATOM_RXNSTEREO, a_id, c);
        afterAtomAction();
    }

    public void setRadical(MolAtom atom, int value) {
        // As with charge, an unchanged radical value is skipped entirely.
        if (value != atom.getRadical()) {
            int a_id = medit.indexOf(atom);
            medit.abEdit(MolEditor.ATOM_RADICAL, a_id, value);
            afterAtomAction();
        }
    }

    public void setIsotope(MolAtom atom, int mass) {
        int index = medit.indexOf(atom);
        try {
            // An invalid mass number is reported, and the refresh below still runs.
            medit.abEdit(MolEditor.ATOM_MASSNO, index, mass);
        } catch (IllegalArgumentException ex) {
            sketchPanel.getErrorDisplay().error(ex.getMessage(), ex);
        }
        sketchPanel.mbuttonfit();
        resetControls();
    }

    public void doBranchAtom(MolAtom a) {
        int a_id = medit.indexOf(a);
        // Branching only happens when the atom is found; the reset runs in either case.
        if (a_id >= 0) {
            medit.edit(MolEditor.BRANCH, a_id);
            sketchPanel.mbuttonfit();
        }
        resetControls();
    }

    public void setLinkNodeMaxRepetition(MolAtom atom, int value) {
        try {
            // A null atom makes the editor create a new link node with index -1 instead of
            // changing an existing atom.
            if (atom != null) {
                int a_id = medit.indexOf(atom);
                medit.abEdit(MolEditor.ATOM_LINKNODE_MAXREP, a_id, value);
            } else {
                medit.createLinkNode(MolEditor.ATOM_LINKNODE_MAXREP, -1, value);
            }
        } catch (IllegalArgumentException ex) {
            sketchPanel.getErrorDisplay().error(ex.getMessage(), ex);
        }
        sketchPanel.mbuttonfit();
        resetControls();
    }

    /**
     * Internally selectable objects are replaced by their container, so dialogs and stacking act
     * on the whole object.
     */
    private MObject extractObject(MObject mObject) {
        MObject contObj = mObject;
        if (contObj.isInternalSelectable()) {
            contObj = medit.getContainerMObject(contObj);
        }
        return contObj;
    }

    public void showObjectPropertiesDialog(MObject mobj) {
        showObjectPropertiesDialog(new MObject[]{extractObject(mobj)});
    }

    public void showObjectPropertiesDialog(MObject[] mobj) {
        // The dialog is loaded by name as a module; when it cannot be loaded, nothing is shown.
        CallbackIface dlg = (CallbackIface) MarvinModule.load("sketch.swing.MObjectPropertiesDialog", sketchPanel);
        if (dlg == null) {
            return;
        }
        dlg.callback("setSketchPanel", sketchPanel);
        dlg.callback("setMObjects", mobj);
        dlg.callback("show", null);
        repaint();
    }

    public void moveObjectToFront(MObject mobj) {
        mobj = extractObject(mobj);
        // The target position is count-1, the top of the stacking order; moveObjectToBack uses 0.
        medit.edit(MolEditor.MOVEOBJECTINSTACK, mobj, medit.getDocument().getObjectCount() - 1);
        repaint();
    }

    public void moveObjectToBack(MObject mobj) {
        mobj = extractObject(mobj);
        medit.edit(MolEditor.MOVEOBJECTINSTACK, mobj, 0);
        repaint();
    }

    public void removeObject(MObject mobj) {
        medit.edit(MolEditor.REMOVEOBJECT, mobj, 0);
        sketchPanel.updateControls();
    }

    public void removeBond(MolBond bond) {
        // The edit(RESET1) call with no argument runs before the removal edits.
        medit.edit(MolEditor.RESET1);
        int b_id = medit.indexOf(bond);
        // An unknown bond is skipped, but controls and focus are still refreshed.
        if (b_id >= 0) {
            medit.edit(MolEditor.RMEDGE, b_id);
            repaint();
        }
        sketchPanel.updateControls();
        sketchPanel.requestFocus();
    }

    public void doRemoveAtoms(MolAtom[] atomsToDelete) {

        medit.edit(MolEditor.RESET1);

        // Each atom's index is looked up just before its own removal, so indices that shifted
        // after earlier removals are picked up.
        for (int i = 0; i < atomsToDelete.length; ++i) {

            removeAtomImpl(atomsToDelete[i]);
        }

        sketchPanel.mbuttonfit();

        resetControls();
    }

    public void doRemoveAtom(MolAtom atomToDelete) {

        medit.edit(MolEditor.RESET1);
        removeAtomImpl(atomToDelete);
        sketchPanel.mbuttonfit();
        resetControls();
    }

    /**
     * The index goes to RMNODE without a check.
     */
    private void removeAtomImpl(MolAtom atom) {
        int a_id = medit.indexOf(atom);
        medit.edit(MolEditor.RMNODE, a_id);
    }

    /**
     * Runs reset, so the RESET edit and clearing the typed text happen, then refreshes controls
     * and returns focus to the panel.
     */
    private void resetControls() {
        this.repaint();
        this.reset();
        sketchPanel.updateControls();
        sketchPanel.requestFocus();
    }

    /**
     * Unlike resetControls, leaves editor state alone and only repaints, refits the panel and
     * refreshes controls and focus.
     */
    private void afterAtomAction() {
        repaint();
        sketchPanel.mbuttonfit();
        sketchPanel.updateControls();
        sketchPanel.requestFocus();
    }
}
