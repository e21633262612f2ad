package beldetia.marvin.view.swing;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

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
    private final Color[] atomSetColors = new Color[64];
    private JMenu recentFileMenu;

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
            vh.visibleRows = old.visibleRows;
            vh.visibleCols = (type == SPREADSHEET_VIEW) ? 1 : old.visibleCols;
            vh.storage = old.storage;
            vh.labels.putAll(old.labels);
            vh.tooltips.putAll(old.tooltips);
            vh.selectedRecord = old.selectedRecord;
            remove(old.getComponent());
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
            tableSupport = TableSupportCreator.create(this);
        }
        return tableSupport;
    }

    /** The view actions (print, save, edit, animation) of the panel. */
    public ViewActions getViewActions() {
        if (viewActions == null) {
            viewActions = new ViewActions(this);
        }
        return viewActions;
    }

    /* ---------- parameters ---------- */

    protected void molInit() throws Throwable {
        super.molInit();
        int rows = intParam("visibleRows", intParam("rows", -1));
        int cols = intParam("visibleCols", intParam("cols", -1));
        if (viewHandler != null && (rows > 0 || cols > 0)) {
            viewHandler.setVisibleSize(cols, rows);
        }
        String val = getParameter("viewHandlerType");
        if (val != null) {
            setViewHandlerType(Integer.parseInt(val.trim()));
        }
        val = getParameter("fields");
        if (val != null && viewHandler != null) {
            CellFiller f = viewHandler.getCellFiller();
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
        if (mols == null) {
            return;
        }
        for (int i = 0; i < mols.length; ++i) {
            if (mols[i] != null) {
                MDocument doc = mols[i].getDocument();
                if (doc == null) {
                    doc = new MDocument(mols[i]);
                }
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
        if (rec < viewHandler.getNumRecords() || getDocument(rec) != null) {
            viewHandler.setSelectedCellIndex(rec);
        }
        if (e.getClickCount() == 2 && editable > 0) {
            getViewActions().getEditStructure().actionPerformed(
                new java.awt.event.ActionEvent(this, 0, "edit"));
        }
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
            Object[] a = (Object[]) param;
            MDocument doc = (MDocument) a[0];
            int row = ((Integer) a[1]).intValue();
            if (doc != null) {
                viewHandler.setMainDocumentInRecord(row, doc);
            }
            return null;
        } else if ("getViewHandler".equals(op)) {
            return viewHandler;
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

    public void actionPerformed(java.awt.event.ActionEvent e) {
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
        repaintMols();
    }

    public String getCarbonVisibility() {
        return carbonVisibility;
    }

    public String getDefaultCarbonVisibilityPropertyName() {
        return "viewCarbonVisibility";
    }

    public Color getAtomSetColor(int sequenceNo) {
        return sequenceNo >= 0 && sequenceNo < atomSetColors.length ? atomSetColors[sequenceNo] : null;
    }

    public void setAtomSetColor(int sequenceNo, Color color) {
        super.setAtomSetColor(sequenceNo, color);
        if (sequenceNo >= 0 && sequenceNo < atomSetColors.length) {
            atomSetColors[sequenceNo] = color;
        }
    }

    protected void nextTransformMode() {
    }

    public void doSaveImage() {
    }

    public void doOpenMSpace() {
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
            beldetia.marvin.modules.datatransfer.ClipboardHandler.putMoleculeToClipboard(
                d.getPrimaryMolecule(), null, "smiles");
        }
    }

    public void doCopyAs() {
        doCopy();
    }

    public void doPaste() {
    }

    public void doAromatize(boolean into3D) {
        Molecule m = selectedMolecule();
        if (m != null) {
            m.aromatize(into3D);
            repaintSelected();
        }
    }

    public void doRegenBonds() {
    }

    public void doHydrogenize(boolean addhydrogen) {
        Molecule m = selectedMolecule();
        if (m != null) {
            m.hydrogenize(addhydrogen);
            repaintSelected();
        }
    }

    public void doExpandSgroup(Object reactant) {
    }

    public void doContractSgroup(Object reactant) {
    }

    public void doClean(int dim) {
        clean(dim);
    }

    public void doClean2dWedgeBonds() {
    }

    public void doClean3dSelConf() {
    }

    public void doResetView() {
        repaintMols();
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

    public void makeHelpMenu(Container helpMenu, boolean isQuickHelpVisible, Object actionListener) {
    }

    public void updateMol(int icell, Molecule m) {
        if (m != null) {
            viewHandler.setMainDocumentInRecord(icell, m.getDocument() != null ? m.getDocument() : new MDocument(m));
        }
    }

    public void updateConformerGrinvCC(Molecule clone) {
    }

    protected void showConformers(int icell, Molecule mol) {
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

    protected void checkReadEnableActions(boolean allowed) {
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
        Molecule m = selectedMolecule();
        if (m == null || m.getAtomCount() == 0) {
            return;
        }
        double cx = 0, cy = 0, cz = 0;
        int n = m.getAtomCount();
        for (int i = 0; i < n; ++i) {
            beldetia.struc.DPoint3 p = m.getAtom(i).getLocation();
            cx += p.x / n;
            cy += p.y / n;
            cz += p.z / n;
        }
        double c = Math.cos(Math.PI / 6), s = Math.sin(Math.PI / 6);
        boolean d3 = m.getDim() == 3;
        for (int i = 0; i < n; ++i) {
            beldetia.struc.DPoint3 p = m.getAtom(i).getLocation();
            double x = p.x - cx, y = p.y - cy, z = p.z - cz;
            if (d3) {
                m.getAtom(i).setLocation(new beldetia.struc.DPoint3(cx + c * x + s * z, p.y, cz - s * x + c * z));
            } else {
                m.getAtom(i).setLocation(new beldetia.struc.DPoint3(cx + c * x - s * y, cy + s * x + c * y, p.z));
            }
        }
        repaintSelected();
    }

    /** The painter of a record's molecule cell. */
    public MolPainter getMolPainter(int i) {
        return viewHandler.getMolPainter(i);
    }
}
