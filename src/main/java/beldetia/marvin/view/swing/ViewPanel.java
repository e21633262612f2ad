package beldetia.marvin.view.swing;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.MDocPasteListener;
import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.action.HelpAction;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.swing.ImageFileFilter;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The viewer panel: shows the records of a document source (file) or of
 * molecules set one by one in a grid or a spreadsheet layout.
 * The layout is done by a {@link ViewHandler} ({@link GridViewHandler} or
 * {@link SpreadsheetViewHandler}), the records are kept in its
 * {@link MDocStorage}.
 */
public class ViewPanel extends MolPanel {

    private static final long serialVersionUID = 1L;

    /** View handler type of the grid layout. */
    public static final int GRID_VIEW = 0;
    /** View handler type of the spreadsheet layout. */
    public static final int SPREADSHEET_VIEW = 1;

    private GridViewHandler viewHandler;
    private int viewHandlerType = GRID_VIEW;
    private int editable = 0;
    private boolean detachable = true;
    private int borderWidth = 1;
    private String carbonVisibility = "off";
    private TableSupport tableSupport;
    private ViewActions viewActions;
    private JMenu recentFileMenu;
    private boolean readEnabled = true;

    public ViewPanel(Component parent, int dim, UserSettings us) {
        super(parent, dim, us);
        setLayout(new BorderLayout());
        createViewHandler(GRID_VIEW);
        addKeyListener(this);
        setFocusable(true);
    }

    private void createViewHandler(int type) {
        GridViewHandler old = viewHandler;
        GridViewHandler vh = (type == SPREADSHEET_VIEW) ? new SpreadsheetViewHandler() : new GridViewHandler();
        if (old != null) {
            // The records, labels, tooltips and selection move to the new handler, so switching
            // the layout keeps them.
            vh.visibleRows = old.visibleRows;
            // The spreadsheet always has one column. The grid takes "visibleCols", else "cols",
            // else the handler's default.
            vh.visibleCols = (type == SPREADSHEET_VIEW) ? 1 : intParam("visibleCols", intParam("cols", vh.visibleCols));
            vh.storage = old.storage;
            vh.labels.putAll(old.labels);
            vh.tooltips.putAll(old.tooltips);
            vh.selectedRecord = old.selectedRecord;
            remove(old.getComponent());
            // The old component is removed and destructed before the new one is added.
            old.destruct();
        }
        viewHandlerType = type;
        viewHandler = vh;
        vh.init(this, null);
        if (old != null) {
            copyFiller(old.getCellFiller(), vh.getCellFiller());
        }
        vh.setBorderWidth(borderWidth);
        add(vh.getComponent(), BorderLayout.CENTER);
        revalidate();
        vh.refresh();
    }

    private static void copyFiller(CellFiller from, CellFiller to) {
        to.setMolNameShown(from.isMolNameShown());
        to.setGenNameShown(from.isGenNameShown());
        to.setSMILESShown(from.isSMILESShown());
        to.setFieldsShown(from.getFieldsShown());
        to.setSelectedFields(from.getSelectedFields());
        to.setSDFColoring(from.getSDFColoring());
        to.setSingleCellLabelShown(from.isSingleCellLabelShown());
    }

    /** Switches between the grid (0) and the spreadsheet (1) layout. */
    public void setViewHandlerType(int type) {
        // Asking for the current type does nothing, so the handler is not rebuilt.
        if (type != viewHandlerType) {
            createViewHandler(type);
        }
    }

    public int getViewHandlerType() {
        return viewHandlerType;
    }

    public ViewHandler getViewHandler() {
        return viewHandler;
    }

    public TableSupport getTableSupport() {
        if (tableSupport == null) {
            // Created once, on the first request.
            tableSupport = TableSupportCreator.create(this);
        }
        return tableSupport;
    }

    /** The view actions (print, save, edit, animation) of the panel. */
    public ViewActions getViewActions() {
        if (viewActions == null) {
            viewActions = new ViewActions(this);
            // The save actions start out matching the current write permission;
            // checkWriteEnableActions keeps them in step later.
            viewActions.getSaveAll().setEnabled(isWriteEnabled());
            viewActions.getSaveSelected().setEnabled(isWriteEnabled());
        }
        return viewActions;
    }

    /* ---------- parameters ---------- */

    protected void molInit() throws Throwable {
        super.molInit();
        // "visibleRows" wins over "rows", and "visibleCols" over "cols". A value of -1 means not
        // given, and the size is applied only if at least one is positive.
        int rows = intParam("visibleRows", intParam("rows", -1));
        int cols = intParam("visibleCols", intParam("cols", -1));
        if (viewHandler != null && (rows > 0 || cols > 0)) {
            viewHandler.setVisibleSize(cols, rows);
        }
        String val = getParameter("viewHandlerType");
        if (val != null) {
            // A non-numeric value makes parseInt throw NumberFormatException, as it does in
            // intParam.
            setViewHandlerType(Integer.parseInt(val.trim()));
        }
        val = getParameter("fields");
        if (val != null && viewHandler != null) {
            CellFiller f = viewHandler.getCellFiller();
            // The fields are colon-separated. For example, "NAME:MW" gives two columns.
            f.setSelectedFields(val.split(":"));
            f.setFieldsShown(true);
        }
        val = getParameter("showMolName");
        if (val != null && viewHandler != null) {
            viewHandler.getCellFiller().setMolNameShown(isTrue(val));
        }
    }

    private int intParam(String name, int def) {
        String v = getParameter(name);
        return v != null ? Integer.parseInt(v.trim()) : def;
    }

    /* ---------- records ---------- */

    /** Shows the records of a document source. */
    public void setDocSource(MDocSource src) {
        viewHandler.setDocSource(src);
    }

    /** Opens a molecule file and shows its records. */
    public void openFile(File f) throws IOException {
        setDocSource(new MolImporter(f, null));
        setFile(f);
    }

    /**
     * Loads molecules into the cells starting at record <code>molID</code>
     * (one molecule a cell).
     */
    public void molLoaded(Molecule[] mols, long molID) {
        super.molLoaded(mols, molID);
        // A null array is ignored. Null entries are skipped but keep their positions: mols[i]
        // always goes to record molID+i.
        if (mols == null) {
            return;
        }
        for (int i = 0; i < mols.length; ++i) {
            if (mols[i] != null) {
                MDocument doc = mols[i].getDocument();
                // A molecule without a document is wrapped in a new one.
                if (doc == null) {
                    doc = new MDocument(mols[i]);
                }
                // The long record index is narrowed to int.
                viewHandler.molLoaded(doc, (int) molID + i);
            }
        }
    }

    /** Sets the molecule of a record. */
    public void setM(int i, Molecule m) {
        molLoaded(new Molecule[] {m}, i);
    }

    public int getMolCount() {
        return viewHandler != null ? viewHandler.getNumRecords() : 0;
    }

    public MDocument getDocument(int i) {
        if (viewHandler == null) {
            return null;
        }
        MDocStorage st = viewHandler.getStorage();
        MDocument d = st.getCachedMainDoc(i);
        // A record not in the cache is read from the storage. A read failure gives null, and
        // negative indexes are never read.
        if (d == null && i >= 0) {
            try {
                d = st.getMainDoc(i);
            } catch (IOException e) {
                d = null;
            }
        }
        return d;
    }

    public ViewCanvas getCanvas(int i) {
        // For a record that is not visible, the record index itself is used as the cell index.
        int v = viewHandler.getVisibleCellIndex(i);
        return viewHandler.getCanvas(v >= 0 ? v : i);
    }

    public int getSelectedCellIndex() {
        return viewHandler != null ? viewHandler.getSelectedCellIndex() : -1;
    }

    public void setSelectedCellIndex(int i) {
        viewHandler.setSelectedCellIndex(i);
    }

    /** A click on a visible cell selects its record. */
    void cellClicked(int visibleIndex, MouseEvent e) {
        int rec = viewHandler.getAbsoluteCellIndex(visibleIndex);
        // Only an existing record is selected; a click on an empty cell after the last record
        // keeps the selection.
        if (rec < viewHandler.getNumRecords() || getDocument(rec) != null) {
            viewHandler.setSelectedCellIndex(rec);
        }
        // A double click opens the editor only when the panel is editable.
        if (e.getClickCount() == 2 && editable > 0) {
            getViewActions().getEditStructure().actionPerformed(
                new java.awt.event.ActionEvent(this, 0, "edit"));
        }
        // Focus is needed so that key presses reach keyPressed.
        requestFocusInWindow();
    }

    /**
     * Writes records to a file.
     *
     * @param f        the file
     * @param format   format with options, e.g. "sdf"
     * @param selected only the selected record
     * @return the number of records written
     */
    public int saveRecords(File f, String format, boolean selected) throws IOException {
        // The stream is closed even when writing fails.
        try (OutputStream os = new FileOutputStream(f)) {
            MolExporter ex = new MolExporter(os, format);
            int n = 0;
            if (selected) {
                int i = getSelectedCellIndex();
                MDocument d = i >= 0 ? getDocument(i) : null;
                if (d != null) {
                    ex.write(d.getPrimaryMolecule());
                    ++n;
                }
            } else {
                // Reading stops when the storage reports a record unavailable, or gives null at or
                // past its size. A null inside the range is skipped.
                for (int i = 0;; ++i) {
                    MDocument d;
                    try {
                        d = viewHandler.getStorage().getMainDoc(i);
                    } catch (MDocStorage.RecordUnavailableException e) {
                        break;
                    }
                    if (d == null) {
                        if (i >= viewHandler.getStorage().getSize()) {
                            break;
                        }
                        continue;
                    }
                    ex.write(d.getPrimaryMolecule());
                    ++n;
                }
            }
            ex.close();
            return n;
        }
    }

    public Object callback(String op, Object param) {
        if ("setSketchMol".equals(op)) {
            // The parameter must be {MDocument, Integer row}; anything else throws
            // ClassCastException.
            Object[] a = (Object[]) param;
            MDocument doc = (MDocument) a[0];
            int row = ((Integer) a[1]).intValue();
            if (doc != null) {
                viewHandler.setMainDocumentInRecord(row, doc);
            }
            return null;
        } else if ("getViewHandler".equals(op)) {
            return viewHandler;
        } else if ("getMol".equals(op)) {
            // the molecule of a record, e.g. for the plugins of the Tools menu
            MDocument d = getDocument(((Integer) param).intValue());
            return d != null ? d.getPrimaryMolecule() : null;
        }
        return super.callback(op, param);
    }

    /* ---------- events ---------- */

    public void keyPressed(java.awt.event.KeyEvent e) {
        viewHandler.keyPressed(e.getKeyCode());
    }

    public void keyReleased(java.awt.event.KeyEvent e) {
    }

    public void keyTyped(java.awt.event.KeyEvent e) {
    }

    /** The plugin items of the Tools menu ("plugin_" + key) act on the selected record. */
    public void actionPerformed(java.awt.event.ActionEvent e) {
        String cmd = e.getActionCommand();
        // Other commands are ignored here.
        if (cmd != null && cmd.startsWith("plugin_")) {
            pluginActionPerformed(cmd, getSelectedCellIndex());
        }
    }


    /* ---------- cell texts and look ---------- */

    public void setL(int i, String l) {
        viewHandler.setL(i, l);
    }

    public String getL(int i) {
        return viewHandler.getL(i);
    }

    public void setT(int i, String t) {
        viewHandler.setT(i, t);
    }

    public String getT(int i) {
        return viewHandler.getT(i);
    }

    public void setBorderWidth(int n) {
        borderWidth = n;
        viewHandler.setBorderWidth(n);
    }

    public void setDetachable(boolean b) {
        detachable = b;
        viewHandler.setDetachable(b);
    }

    public boolean getDetachable() {
        return detachable;
    }

    /** 0: not editable, 1: editable in a sketcher window, 2: editable and saved back. */
    public void setEditable(int e) {
        editable = e;
        if (viewActions != null) {
            viewActions.getEditStructure().setEnabled(e > 0);
        }
    }

    public int getEditable() {
        return editable;
    }

    public int getVisibleRows() {
        return viewHandler.getVisibleRows();
    }

    public int getVisibleCols() {
        return viewHandler.getVisibleCols();
    }

    /** Molecule background for the given dimension. */
    public Color getMolbg(int dim) {
        // The panel's own background wins, then the user setting for the dimension, then white.
        Color c = getMolbg();
        if (c != null) {
            return c;
        }
        Color d = dim == 3 ? getUserSettings().getViewMolbg3d() : getUserSettings().getViewMolbg2d();
        return d != null ? d : Color.white;
    }

    public void setMolbg(Color c) {
        super.setMolbg(c);
        if (viewHandler != null) {
            viewHandler.repaintMols();
        }
    }

    /** Rebuilds the recent files menu from the user settings. */
    public void updateRecentFileListMenu() {
        if (recentFileMenu == null) {
            return;
        }
        recentFileMenu.removeAll();
        List<String> l = getUserSettings().getViewRecentFileList();
        // At most the configured number of entries, even if the list is longer.
        int n = Math.min(l.size(), getUserSettings().getViewRecentFileListSize());
        for (int i = 0; i < n; ++i) {
            final String path = l.get(i);
            JMenuItem it = new JMenuItem((i + 1) + " " + path);
            it.addActionListener(e -> {
                try {
                    openFile(new File(path));
                } catch (IOException ex) {
                    getErrorDisplay().error("Cannot open " + path, ex);
                }
            });
            recentFileMenu.add(it);
        }
    }

    public void setRecentFileMenu(JMenu m) {
        recentFileMenu = m;
        if (m != null) {
            // The menu takes the read permission stored earlier, even if the permission was set
            // before the menu existed.
            m.setEnabled(readEnabled);
        }
        updateRecentFileListMenu();
    }

    /* ---------- MolPanel ---------- */

    public String getAppletInfo() {
        return "Viewer panel " + mver;
    }

    public void updateBounds() {
        if (viewHandler != null) {
            viewHandler.repaintMols();
        }
    }

    public void repaintMolComponent(int i) {
        if (viewHandler != null)
            viewHandler.repaintMolComponent(viewHandler.getVisibleCellIndex(i));
    }

    protected void repaintMols() {
        // also called by MolPanel while the panel is being built
        if (viewHandler != null) {
            viewHandler.repaintMols();
        }
    }

    public String getHelpSetLocation() {
        return null;
    }

    protected String getHelpPropertyName() {
        return "viewHelp";
    }

    protected String getQuickHelpPropertyName() {
        return "viewQuickHelp";
    }

    public void addRecentFileToUserSettings(File file0) {
        getUserSettings().addToViewRecentFileList(file0);
        updateRecentFileListMenu();
    }

    public void setSaveCwdToUserSettings(File saveCwd) {
        if (saveCwd != null) {
            getUserSettings().setViewSaveWorkingDir(saveCwd.getPath());
        }
    }

    public void setLoadCwdToUserSettings(File loadCwd) {
        if (loadCwd != null) {
            getUserSettings().setViewLoadWorkingDir(loadCwd.getPath());
        }
    }

    public File getSaveCwdFromUserSettings() {
        return getUserSettings().getViewSaveWorkingDir();
    }

    public File getLoadCwdFromUserSettings() {
        return getUserSettings().getViewLoadWorkingDir();
    }

    public Color getDefaultMolbg() {
        return getCleanDim() == 3 ? getUserSettings().getViewMolbg3d() : getUserSettings().getViewMolbg2d();
    }

    public void setDefaultMolbg(Color molbg) {
        if (getCleanDim() == 3) {
            getUserSettings().setViewMolbg3d(molbg);
        } else {
            getUserSettings().setViewMolbg2d(molbg);
        }
    }

    protected String getDefaultImplicitHPropertyName() {
        return "viewImplicitH";
    }

    public String getDefaultImplicitH() {
        return getUserSettings().getViewImplicitH();
    }

    public void setDefaultImplicitH(String impH) {
        getUserSettings().setViewImplicitH(impH);
    }

    public String getDefaultAnyBond() {
        return getUserSettings().getViewAnyBond();
    }

    public String getDefaultAnyBondPropertyName() {
        return "viewAnyBond";
    }

    public void setCarbonVisibility(String cv) {
        carbonVisibility = cv;
        painterCommon.setCarbonVisibility(cv);
        repaintMols();
    }

    public String getCarbonVisibility() {
        return carbonVisibility;
    }

    public String getDefaultCarbonVisibilityPropertyName() {
        return "viewCarbonVisibility";
    }

    public Color getAtomSetColor(int sequenceNo) {
        return painterCommon.getAtomSetColor(sequenceNo);
    }

    protected void nextTransformMode() {
    }

    /**
     * Asks for an image file and format, then saves the selected cell (or,
     * without a selection, the visible cells) as an image.
     */
    public void doSaveImage() {
        if (showSaveImageFileChooser(ImageFileFilter.T_ALL)) {
            saveImage();
        }
    }

    /**
     * Paints the selected cell's molecule (without a selection: the visible
     * cells) into the image file and format set on the {@link SaveImageTool}.
     */
    public void saveImage() {
        SaveImageTool tool = getSaveImageTool();
        int rec = getSelectedCellIndex();
        // If the selected record has a visible cell, its canvas is painted at its size. If the
        // record is scrolled out, a new canvas is used at the size of the whole view. Without a
        // selection, the whole view component is painted.
        int v = rec >= 0 ? viewHandler.getVisibleCellIndex(rec) : -1;
        ViewCanvas canvas = v >= 0 ? viewHandler.getCanvas(v) : null;
        MDocument doc = canvas != null ? canvas.getDocument() : (rec >= 0 ? getDocument(rec) : null);
        Component src = viewHandler.getComponent();
        Dimension size = canvas != null ? canvas.getSize() : src.getSize();
        if (size.width <= 0 || size.height <= 0) {
            // A fallback size for a component that is not laid out yet.
            size = new Dimension(200, 200);
        }
        Color bg = getMolbg(doc != null && doc.getPrimaryMolecule() != null ? doc.getPrimaryMolecule().getDim() : 2);
        Object[] images = tool.createInitialImages(size, bg, 1.0, 1);
        Object img = images[0];
        // An export image gives its graphics through the export module when that module is a
        // CallbackIface. Any other image is taken to be a BufferedImage.
        Graphics2D g = img instanceof ExportGraphics
            ? ((ExportGraphics) img).getGraphics2D(tool.getExportModule() instanceof CallbackIface
                ? (CallbackIface) tool.getExportModule() : null)
            : ((java.awt.image.BufferedImage) img).createGraphics();
        // With no graphics, nothing is painted or exported.
        if (g == null) {
            return;
        }
        double mag = tool.getMagnification();
        // The magnification scales the graphics, so the sizes below stay in unscaled pixels.
        g.scale(mag, mag);
        if (doc != null) {
            ViewCanvas c = canvas != null ? canvas : new ViewCanvas(null, getMolPainter(rec) != null
                ? getMolPainter(rec).getCommon() : null, -1);
            if (canvas == null) {
                c.setDocument(doc);
            }
            // With transparency, null is passed, so the painter's background is not changed.
            c.paintGraphics(g, size, true, -1, tool.isTransparent() ? null : bg, 0);
        } else {
            src.paint(g);
        }
        // Only the graphics created here from a BufferedImage is disposed.
        if (!(img instanceof ExportGraphics)) {
            g.dispose();
        }
        tool.exportImage(images);
    }

    /**
     * Opens the selected molecule in the 3D viewer (MarvinSpace) if its
     * classes are on the class path; otherwise the error display says so.
     */
    public void doOpenMSpace() {
        try {
            JDialog d = getMSpaceDialog(loadMSpaceViewer());
            if (d != null) {
                d.setVisible(true);
            }
        } catch (ClassNotFoundException e) {
            // loadMSpaceViewer has told the user what is missing
        } catch (Exception e) {
            getErrorDisplay().error("Cannot open MarvinSpace: ", e);
        }
    }

    public void doSource() {
        int i = getSelectedCellIndex();
        MDocument d = i >= 0 ? getDocument(i) : null;
        if (d != null) {
            editSource(d, i, viewHandler.getMolPainter(i));
        }
    }

    public void doCopy() {
        int i = getSelectedCellIndex();
        MDocument d = i >= 0 ? getDocument(i) : null;
        if (d != null) {
            beldetia.marvin.modules.datatransfer.ClipboardHandler.putMoleculeToClipboard(
                d.getPrimaryMolecule(), null, null);
        }
    }

    public void doCopySMILES() {
        int i = getSelectedCellIndex();
        MDocument d = i >= 0 ? getDocument(i) : null;
        if (d != null) {
            setMClipboardMol(d, getMolPainter(i), "smiles");
        }
    }

    /** Copies the selected record in a format chosen in the "Copy As" dialog. */
    public void doCopyAs() {
        int i = getSelectedCellIndex();
        MDocument d = i >= 0 ? getDocument(i) : null;
        if (d != null) {
            try {
                MolPainter p = getMolPainter(i);
                if (p == null) { // a record scrolled out of view
                    p = new MolPainter(new beldetia.marvin.paint.internal.MolPainterCommon());
                    p.setBoundsFor(d);
                }
                openCopyAsDialog(d, p);
            } catch (SecurityException e) {
                getErrorDisplay().firewallError(e, this);
            }
        }
    }

    /**
     * Pastes the molecule of the clipboard into the selected cell, or into a
     * new cell after the last record if none is selected; the paste
     * listeners are told of the new document.
     */
    public void doPaste() {
        Molecule m = getMClipboardMol();
        if (m == null) {
            getErrorDisplay().warning("The clipboard holds no molecule.", this);
            return;
        }
        int i = getSelectedCellIndex();
        // Without a selection, the molecule goes into a new record after the last one.
        if (i < 0) {
            i = getMolCount();
        }
        molLoaded(new Molecule[] {m}, i);
        setSelectedCellIndex(i);
        MDocument doc = getDocument(i);
        // The listeners are called on a copy of the list, so one may remove itself during the
        // loop.
        for (MDocPasteListener l : new java.util.ArrayList<MDocPasteListener>(pasteListeners)) {
            l.documentPasted(doc);
        }
    }

    public void doAromatize(boolean into3D) {
        Molecule m = selectedMolecule();
        if (m != null) {
            m.aromatize(into3D);
            repaintSelected();
        }
    }

    /**
     * Asks for the bond regeneration settings (module "common.swing.RegenBonds")
     * and remakes the bonds of the selected molecule from its coordinates.
     */
    public void doRegenBonds() {
        int i = getSelectedCellIndex();
        Molecule m = selectedMolecule();
        if (m == null) {
            return;
        }
        // Bonds are remade only when regenBonds(i) returns true. The work uses the fields
        // bondFudge, guessBonds and maxBonds.
        if (regenBonds(i)) {
            regenBonds(m, bondFudge, guessBonds, maxBonds);
            repaintSelected();
        }
    }

    /**
     * Remakes the bonds of a molecule from the atom distances: two atoms are
     * bonded when closer than the sum of their covalent radii times
     * <code>fudge</code>; an atom keeps at most <code>maxBonds[atno]</code>
     * bonds (the shortest). With <code>guess</code>, bond orders are raised
     * between atoms that both still have free valence, shortest bonds first.
     */
    static void regenBonds(Molecule m, double fudge, boolean guess, int[] maxBonds) {
        // Bonds are removed from the last index down, so no removal shifts an index still to be
        // removed.
        for (int b = m.getBondCount() - 1; b >= 0; --b) {
            m.removeBond(b);
        }
        int n = m.getAtomCount();
        List<MolBond> bonds = new java.util.ArrayList<MolBond>();
        for (int i = 0; i < n; ++i) {
            MolAtom a = m.getAtom(i);
            double ra = MolAtom.covalentRadiusOf(a.getAtno(), 1);
            for (int j = i + 1; j < n; ++j) {
                MolAtom b = m.getAtom(j);
                // For example, radii 0.7 and 0.6 with fudge 1.1 bond the atoms when they are
                // closer than 1.43.
                if (dist(a, b) < fudge * (ra + MolAtom.covalentRadiusOf(b.getAtno(), 1))) {
                    bonds.add(new MolBond(a, b));
                }
            }
        }
        // Shortest first, so where an atom's bond limit applies, its shortest bonds are kept.
        bonds.sort((x, y) -> Double.compare(dist(x.getAtom1(), x.getAtom2()), dist(y.getAtom1(), y.getAtom2())));
        int[] count = new int[n];
        List<MolBond> kept = new java.util.ArrayList<MolBond>();
        for (MolBond b : bonds) {
            int i1 = m.indexOf(b.getAtom1()), i2 = m.indexOf(b.getAtom2());
            // A bond is kept only if both atoms are still under their limit.
            if (count[i1] < limit(maxBonds, b.getAtom1()) && count[i2] < limit(maxBonds, b.getAtom2())) {
                count[i1]++;
                count[i2]++;
                m.add(b);
                kept.add(b);
            }
        }
        if (guess) {
            int[] free = new int[n];
            for (int i = 0; i < n; ++i) {
                int[] val = PeriodicSystem.getValences(m.getAtom(i).getAtno(), m.getAtom(i).getCharge());
                // Free valence is the first listed valence minus the kept bonds. An element with
                // no valences gets zero or less, so its bonds are never raised.
                free[i] = (val != null && val.length > 0 ? val[0] : 0) - count[i];
            }
            // Each pass raises every eligible bond by one order, up to triple, and passes repeat
            // until none changes. This ends because every raise lowers the free valence of two
            // atoms.
            for (boolean again = true; again;) {
                again = false;
                for (MolBond b : kept) {
                    int i1 = m.indexOf(b.getAtom1()), i2 = m.indexOf(b.getAtom2());
                    if (free[i1] > 0 && free[i2] > 0 && b.getType() < 3) {
                        b.setType(b.getType() + 1);
                        free[i1]--;
                        free[i2]--;
                        again = true;
                    }
                }
            }
        }
    }

    private static int limit(int[] maxBonds, MolAtom a) {
        // Without a table, or with an atomic number outside it, there is no limit.
        return maxBonds != null && a.getAtno() >= 0 && a.getAtno() < maxBonds.length ? maxBonds[a.getAtno()]
            : Integer.MAX_VALUE;
    }

    private static double dist(MolAtom a, MolAtom b) {
        double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public void doHydrogenize(boolean addhydrogen) {
        Molecule m = selectedMolecule();
        if (m != null) {
            m.hydrogenize(addhydrogen);
            repaintSelected();
        }
    }

    /**
     * Expands the S-groups of a record's molecule.
     *
     * @param reactant the target: a record index (Integer), a cell
     *                 ({@link ViewCanvas}) or null for the selected cell
     */
    public void doExpandSgroup(Object reactant) {
        setContracted(recordOf(reactant), false);
    }

    /**
     * Contracts the S-groups of a record's molecule.
     *
     * @param reactant as for {@link #doExpandSgroup(Object)}
     */
    public void doContractSgroup(Object reactant) {
        setContracted(recordOf(reactant), true);
    }

    private void setContracted(int rec, boolean contract) {
        MDocument d = rec >= 0 ? getDocument(rec) : null;
        Molecule m = d != null ? d.getPrimaryMolecule() : null;
        if (m != null) {
            m.setGUIContracted(contract);
            // The changed record is marked in the storage before its cell is refreshed.
            viewHandler.getStorage().setFixed(rec);
            viewHandler.updateRecord(rec);
        }
    }

    /** The record a popup target points at: Integer, cell canvas, or else the selection. */
    private int recordOf(Object target) {
        if (target instanceof Integer) {
            return ((Integer) target).intValue();
        }
        if (target instanceof ViewCanvas) {
            // A canvas is mapped from its visible cell index to the record it shows.
            return viewHandler.getAbsoluteCellIndex(((ViewCanvas) target).getCellIndex());
        }
        return getSelectedCellIndex();
    }

    public void doClean(int dim) {
        clean(dim);
    }

    /** Cleans the wedge bonds of the selected molecule in the background. */
    public void doClean2dWedgeBonds() {
        clean2dWedgeBonds(getSelectedCellIndex(), selectedMolecule());
    }

    /** Calculates the conformers of the selected molecule to choose one from. */
    public void doClean3dSelConf() {
        clean3dSelConf(getSelectedCellIndex(), selectedMolecule());
    }


    public void setDefaultNavmode(String navmode) {
        if (getCleanDim() == 3) {
            getUserSettings().setViewNavmode3d(navmode);
        } else {
            getUserSettings().setViewNavmode2d(navmode);
        }
    }

    public String getDefaultRendering() {
        return getCleanDim() == 3 ? getUserSettings().getViewRendering3d() : getUserSettings().getViewRendering2d();
    }

    public void setDefaultRendering(String rendering) {
        if (getCleanDim() == 3) {
            getUserSettings().setViewRendering3d(rendering);
        } else {
            getUserSettings().setViewRendering2d(rendering);
        }
    }

    public String getDefaultRenderingPropertyName() {
        return getCleanDim() == 3 ? "viewRendering3D" : "viewRendering2D";
    }

    public String getProgName() {
        return "Viewer";
    }

    public String getAboutPath() {
        return null;
    }

    /**
     * Fills the help menu: help contents, quick help (if visible), licenses
     * and the about box; a given action listener is also told of each choice.
     */
    public void makeHelpMenu(Container helpMenu, boolean isQuickHelpVisible, Object actionListener) {
        java.util.ResourceBundle res = getResourceBundle(CommonActions.class.getName());
        List<MAction> items = new java.util.ArrayList<MAction>();
        items.add(new HelpAction(res, this, 0));
        if (isQuickHelpVisible) {
            items.add(new HelpAction(res, this, 1));
        }
        items.add(new HelpAction(res, this, 2));
        items.add(new HelpAction(res, this, 4));
        for (MAction a : items) {
            JMenuItem it = new JMenuItem(a);
            if (actionListener instanceof java.awt.event.ActionListener && actionListener != this) {
                it.addActionListener((java.awt.event.ActionListener) actionListener);
            }
            helpMenu.add(it);
        }
    }

    public void updateMol(int icell, Molecule m) {
        if (m != null) {
            // A molecule without a document is wrapped in a new one.
            viewHandler.setMainDocumentInRecord(icell, m.getDocument() != null ? m.getDocument() : new MDocument(m));
        }
    }

    public void updateConformerGrinvCC(Molecule clone) {
    }

    /**
     * Calculates the conformers of a record's molecule (conformer plugin) and
     * shows them in a window; "Use selected" puts the chosen one into the
     * record.
     */
    protected void showConformers(int icell, Molecule mol) {
        final Molecule[] conf = calculateConformers(mol);
        if (conf == null) {
            return;
        }
        // The window is built on the event thread; the conformer calculation above may run on
        // another thread.
        Runnable r = () -> openConformerWindow(icell, conf);
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    private void openConformerWindow(final int icell, Molecule[] conf) {
        final javax.swing.JFrame f = new javax.swing.JFrame("Conformers of record " + (icell + 1));
        final ViewPanel vp = new ViewPanel(this, 3, null);
        java.util.Properties p = new java.util.Properties();
        // At most 3 columns and 3 rows. For example, 7 conformers give 3 columns and ceil(7/3) = 3
        // rows; 2 conformers give 2 columns and 1 row.
        int cols = Math.min(3, conf.length);
        p.put("visibleCols", String.valueOf(cols));
        p.put("visibleRows", String.valueOf(Math.min(3, (conf.length + cols - 1) / cols)));
        vp.setProperties(p);
        for (int i = 0; i < conf.length; ++i) {
            vp.molLoaded(new Molecule[] {conf[i]}, i);
            vp.setL(i, "Conformer " + (i + 1));
        }
        vp.setSelectedCellIndex(0);
        javax.swing.JButton use = new javax.swing.JButton("Use selected");
        use.addActionListener(e -> {
            MDocument d = vp.getSelectedCellIndex() >= 0 ? vp.getDocument(vp.getSelectedCellIndex()) : null;
            if (d != null) {
                // A clone, so the record and the conformer window do not share one molecule.
                updateMol(icell, d.getPrimaryMolecule().cloneMolecule());
            }
            f.dispose();
        });
        f.getContentPane().add(vp, BorderLayout.CENTER);
        f.getContentPane().add(use, BorderLayout.SOUTH);
        f.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        // 180 pixels a column plus 40.
        f.setSize(180 * cols + 40, 560);
        f.setVisible(true);
    }

    protected String getDefaultColorSchemePropertyName() {
        return "viewColorScheme";
    }

    public String getDefaultColorScheme() {
        return getUserSettings().getViewColorScheme();
    }

    public void setDefaultColorScheme(String colorScheme) {
        getUserSettings().setViewColorScheme(colorScheme);
    }

    public Object[] getLoadSaveArgs(File file, String inputInfo, String dialogTitle, Molecule m) {
        return new Object[] {file, inputInfo, dialogTitle, m};
    }

    /** Without file reading (e.g. in a sandbox) the recent files cannot be opened. */
    protected void checkReadEnableActions(boolean allowed) {
        // Stored so that a menu set later gets the same state.
        readEnabled = allowed;
        if (recentFileMenu != null) {
            recentFileMenu.setEnabled(allowed);
        }
    }

    /** Without file writing the records cannot be saved. */
    protected void checkWriteEnableActions(boolean allowed) {
        super.checkWriteEnableActions(allowed);
        if (viewActions != null) {
            viewActions.getSaveAll().setEnabled(allowed);
            viewActions.getSaveSelected().setEnabled(allowed);
        }
    }

    protected void setMarvinCursor(Cursor cursor) {
        setCursor(cursor);
    }

    protected void clean(int dim) {
        Molecule m = selectedMolecule();
        if (m != null) {
            m.clean(dim, null);
            repaintSelected();
        }
    }

    private Molecule selectedMolecule() {
        int i = getSelectedCellIndex();
        MDocument d = i >= 0 ? getDocument(i) : null;
        return d != null ? d.getPrimaryMolecule() : null;
    }

    private void repaintSelected() {
        int i = getSelectedCellIndex();
        viewHandler.getStorage().setFixed(i);
        viewHandler.updateRecord(i);
    }

    /* ---------- animation ---------- */

    private boolean animated;
    private boolean dragToSpin;

    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean b) {
        animated = b;
    }

    public boolean isDragToSpin() {
        return dragToSpin;
    }

    public void setDragToSpin(boolean b) {
        dragToSpin = b;
    }

    /**
     * Turns the molecule of the selected cell by 30 degrees about its centre:
     * about the vertical axis in 3D, in the plane in 2D.
     */
    public void quantSpin() {
        // PI/6 is 30 degrees.
        spin(getSelectedCellIndex(), Math.PI / 6);
    }

    /**
     * Turns the view of a record's molecule about its centre: about the
     * vertical axis in 3D, in the plane in 2D. The coordinates stay; the view
     * rotation is kept in the document's GUI properties.
     *
     * @param rec   the record
     * @param angle the angle in radians
     */
    public void spin(int rec, double angle) {
        MDocument d = rec >= 0 ? getDocument(rec) : null;
        Molecule m = d != null ? d.getPrimaryMolecule() : null;
        if (m != null) {
            // 3D molecules turn about the vertical (y) axis; 2D molecules turn about z, in the
            // plane.
            if (m.getDim() == 3) {
                spin(rec, 0, 1, 0, angle);
            } else {
                spin(rec, 0, 0, 1, angle);
            }
        }
    }

    /**
     * Turns the view of a record's molecule about an axis through its centre.
     *
     * @param rec     the record
     * @param x       axis x (screen coordinates, y up)
     * @param y       axis y
     * @param z       axis z
     * @param angle   the angle in radians
     */
    public void spin(int rec, double x, double y, double z, double angle) {
        MDocument d = rec >= 0 ? getDocument(rec) : null;
        Molecule m = d != null ? d.getPrimaryMolecule() : null;
        if (m == null || m.getAtomCount() == 0) {
            return;
        }
        MolPainter p = new MolPainter(new beldetia.marvin.paint.internal.MolPainterCommon());
        // Starts from the record's stored rotation, so successive turns add up.
        p.setRTransformFromDocument(d);
        beldetia.struc.DPoint3 c = new beldetia.struc.DPoint3(0, 0, 0);
        int n = m.getAtomCount();
        for (int i = 0; i < n; ++i) {
            beldetia.struc.DPoint3 a = new beldetia.struc.DPoint3(m.getAtom(i).getLocation());
            // The centre is taken from the rotated coordinates, so the molecule turns about its
            // centre as it is seen.
            p.getRTransformRef().transform(a);
            c.x += a.x / n;
            c.y += a.y / n;
            c.z += a.z / n;
        }
        beldetia.struc.CTransform3D t = new beldetia.struc.CTransform3D();
        t.setRotation(x, y, z, angle);
        t.setRotationCenter(c);
        p.transform(t, false);
        // Stored in the document, where setDocument reads it back when the cell is filled again.
        p.storeRTransformInDocument(d);
        viewHandler.updateRecord(rec);
    }

    /** Turns the views of the visible records back (the molecules as they are stored). */
    public void doResetView() {
        MolPainter p = new MolPainter(new beldetia.marvin.paint.internal.MolPainterCommon());
        // One new painter serves every record.
        for (int v = 0; v < viewHandler.getCellCount(); ++v) {
            int rec = viewHandler.getAbsoluteCellIndex(v);
            MDocument d = rec >= 0 ? viewHandler.getStorage().getCachedMainDoc(rec) : null;
            // Only cached records that hold a stored "rtransform" are reset; the others are left
            // as they are.
            if (d != null && d.getGUIPropertyContainer() != null
                    && d.getGUIPropertyContainer().getObject("rtransform") != null) {
                p.storeRTransformInDocument(d); // the identity
                viewHandler.updateRecord(rec);
            }
        }
        repaintMols();
    }

    /** The painter of a record's molecule cell. */
    public MolPainter getMolPainter(int i) {
        return viewHandler.getMolPainter(i);
    }
}
