package beldetia.marvin.sketch.swing;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.MDocPasteListener;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.common.swing.action.HelpAction;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.History;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.StructureSelectSM;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.ImageFileFilter;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.uif.action.manager.ContextActionRegistry;
import beldetia.marvin.uif.action.manager.SimpleContext;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.controller.impl.ControllerBuilder;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The editor panel of the sketcher: a {@link SketchCanvas} showing the document of a
 * {@link MolEditor}, with scroll bars and the toolbars of the GUI module around it.
 * <p>
 * The document is set with {@link #setMol(Molecule)}, {@link #setMol(String)},
 * {@link #setMol(File, String)} or {@link #setDocument(MDocument)} and read back with
 * {@link #getMol()} and {@link #getMol(String)}. The <code>do...</code> methods are the
 * commands the actions of the menus, toolbars and popups call. Listeners registered with
 * {@link #addSketchChangeListener(SketchChangeListener)} hear of every change of the editing
 * context (edits, selection, drawing mode) as {@link SketchChangeEvent}s.
 */
public class SketchPanel extends MolPanel implements BasicActions.CCCPListener,
        BasicActions.SelectAllListener, PagesActions.Listener {

    private static final long serialVersionUID = 1L;

    /** C-C bond length in pixels at zoom 100%. */
    public static final double DEFAULT_SCALE = 28.0;
    /**
     * Default distance (in C-C bond lengths) within which a dragged piece sticks to an atom and the
     * pointer picks an atom; under half a bond, so that the middle of a bond points at the bond.
     */
    public static final double DEFAULT_STICKDST = 0.3;
    /** Default distance (in C-C bond lengths) within which two atoms are merged into one. */
    public static final double DEFAULT_MERGEDST = 0.1;

    /** Where the toolbars of the GUI module are put: by toolbar ID. */
    private static final String[][] TOOLBAR_PLACES = {
        {"general", BorderLayout.NORTH}, {"tools", BorderLayout.WEST},
        {"atoms", BorderLayout.EAST}, {"mytemplates", BorderLayout.SOUTH}
    };

    /** Listens to the changes of the editing context of a panel. */
    public interface SketchChangeListener extends java.util.EventListener {
        /** The editing context of the panel changed. */
        void stateChanged(SketchChangeEvent event);
    }

    /**
     * setScale is the only writer after this initializer. The painter follows it through the
     * "scale" property change.
     */
    private double scale = DEFAULT_SCALE;
    private final SketchCanvas canvas;
    private final KeyboardInput keyboardInput;
    private final TextEditor textEditor;
    private final SketchKeyBindings keyBindings;
    private final JScrollBar hbar = new JScrollBar(JScrollBar.HORIZONTAL);
    private final JScrollBar vbar = new JScrollBar(JScrollBar.VERTICAL);
    private final JPanel canvasPane = new JPanel(new BorderLayout());
    private final JPanel northToolBars = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    /**
     * The transient fields are null or false after deserialization. The GUI module must then be
     * set again, and the template handler is rebuilt and initialized anew.
     */
    private transient GUIModule guiModule;
    private transient TemplateHandler templateHandler;
    private transient boolean templateHandlerInitialized;
    /** The listeners are not saved with the panel: they register again with a new one. */
    private transient List<SketchChangeListener> sketchChangeListeners =
        new CopyOnWriteArrayList<SketchChangeListener>();
    /** The drawing mode Escape returns to. */
    private final SketchMode defaultSketchMode;
    /**
     * Replaced by the user setting in the constructor.
     */
    private String carbonVisibility = "off";
    /** Set while the scroll bars are changed by the program, not by the user. */
    private boolean adjustingScrollbars = false;
    /**
     * Never null, because a null argument to setUsrAbbrevGroups stores an empty array.
     */
    private Molecule[] usrAbbrevGroups = new Molecule[0];

    /** A sketcher panel with the stored user settings. */
    public SketchPanel() {
        this(null, null);
    }

    /**
     * @param parent       the applet, a parent molecule panel whose settings are shared, or null
     * @param userSettings the user settings; null reads the stored ones
     */
    public SketchPanel(Component parent, UserSettings userSettings) {
        // canvas is null until the next line, so the methods the superclass may call back
        // (repaintMols among them) check it for null.
        super(parent, 2, userSettings);
        canvas = new SketchCanvas(this);
        MolEditor editor = canvas.getEditor();
        UserSettings us = getUserSettings();
        // A non-positive stored atom size keeps the canvas defaults.
        if (us.getAtomSize() > 0) {
            canvas.setAtomAndBondSizes(us.getAtomSize(), us.getBondSpacing());
        }
        // These are in C-C bond lengths. molInit may replace them from the "stickdst" and
        // "mergedst" parameters.
        editor.edit(MolEditor.SETSTICKDST, DEFAULT_STICKDST);
        editor.edit(MolEditor.SETMERGEDST, DEFAULT_MERGEDST);
        editor.setBondDraggedAlong(us.isBondDraggedAlong());
        // Needs canvas set, since this ends in repaintMols, which repaints the canvas.
        setCarbonVisibility(us.getSketchCarbonVisibility());
        // The keyboard input must exist before setUsrAbbrevGroups, which hands it the abbreviation
        // map, and before the key bindings are built.
        keyboardInput = new KeyboardInput(editor);
        setUsrAbbrevGroups(0, null);
        // Created before the key bindings, which take it as their text box editor.
        textEditor = new TextEditor(this);
        keyBindings = new SketchKeyBindings(this, keyboardInput, textEditor);
        defaultSketchMode = new StructureSelectSM(editor);
        // Set on the canvas directly, so no keyin is cleared, no navigation mode is left and no
        // focus is requested.
        canvas.setSketchMode(defaultSketchMode, false);

        setLayout(new BorderLayout());
        canvasPane.add(canvas, BorderLayout.CENTER);
        canvasPane.add(vbar, BorderLayout.EAST);
        canvasPane.add(hbar, BorderLayout.SOUTH);
        add(canvasPane, BorderLayout.CENTER);
        // Changes made by the program set adjustingScrollbars, so only user scrolling moves the
        // view.
        AdjustmentListener scrolled = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                if (!adjustingScrollbars) {
                    scrollbarsMoved();
                }
            }
        };
        hbar.addAdjustmentListener(scrolled);
        vbar.addAdjustmentListener(scrolled);
        // A resize recomputes the scroll range without recentering the document.
        canvas.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                setScrollbars(false);
            }
        });
        setFocusable(true);
        setMolbg(getDefaultMolbg());
    }

    /**
     * Reads the parameters of the sketcher besides the common ones: "scale" (C-C bond length
     * in pixels), "stickdst" and "mergedst" (in C-C bond lengths), "undo" (undo depth),
     * "reactionSupport", "mol" (the starting molecule).
     */
    protected void molInit() throws Throwable {
        // The common parameters come first. "mol" comes last, so the molecule loads with the
        // scale, distances and undo depth already set. A malformed number throws out of molInit.
        super.molInit();
        MolEditor ed = getEditor();
        String val;
        if ((val = getParameter("scale")) != null) {
            setScale(Double.parseDouble(val.trim()));
        }
        if ((val = getParameter("stickdst")) != null) {
            ed.edit(MolEditor.SETSTICKDST, Double.parseDouble(val.trim()));
        }
        if ((val = getParameter("mergedst")) != null) {
            ed.edit(MolEditor.SETMERGEDST, Double.parseDouble(val.trim()));
        }
        if ((val = getParameter("undo")) != null) {
            ed.setUndo(Integer.parseInt(val.trim()));
        }
        if ((val = getParameter("reactionSupport")) != null) {
            ed.setReactionSupported(isTrue(val));
        }
        if ((val = getParameter("mol")) != null) {
            setMol(val);
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores the non-transient fields, final ones included. The listener list is transient
        // and starts empty.
        in.defaultReadObject();
        sketchChangeListeners = new CopyOnWriteArrayList<SketchChangeListener>();
        // the mode Escape returns to has a transient editor too
        defaultSketchMode.initSketchMode(getEditor());
    }

    // ------------------------------------------------------------ parts

    /** The canvas the document is drawn and edited on. */
    public SketchCanvas getCanvas() {
        return canvas;
    }

    /** The editor of the document. */
    public MolEditor getEditor() {
        // Null only while the canvas is not yet assigned during construction.
        return canvas != null ? canvas.getEditor() : null;
    }

    /** The key bindings of the canvas. */
    public SketchKeyBindings getKeyBindings() {
        return keyBindings;
    }

    /** The keyboard input (element and group key-in, text box typing). */
    public KeyboardInput getKeyboardInput() {
        return keyboardInput;
    }

    /** Uses another undo history (e.g. one kept by an embedding application). */
    public void setHistory(History history) {
        getEditor().setHistory(history);
        updateControls();
    }

    /** The GUI module (actions, menus, toolbars, popups) of the panel, null if none. */
    public GUIModule getGUIModule() {
        return guiModule;
    }

    /**
     * Sets the GUI module and shows its toolbars around the canvas: "general" above,
     * "tools" on the left, "atoms" on the right, "mytemplates" below, the others above.
     */
    public void setGUIModule(GUIModule module) {
        this.guiModule = module;
        if (module != null) {
            // the template handler puts its toolbar ("mytemplates") into the module
            getTemplateHandler();
            // the plugins' Tools menu goes before the last (Help) menu, once per menu bar
            javax.swing.JMenuBar mb = module.getMenuBar();
            // The Tools menu is added only when no menu is named "tools", so setting a module
            // again with the same menu bar adds it once.
            boolean has = false;
            for (int i = 0; mb != null && i < mb.getMenuCount(); i++) {
                has |= mb.getMenu(i) != null && "tools".equals(mb.getMenu(i).getName());
            }
            javax.swing.JMenu tools = mb != null && !has ? addToolsMenu(null, this) : null;
            if (tools != null) {
                // Inserted before the last menu. With 5 menus the index is 4; an empty bar gives
                // index 0.
                mb.add(tools, Math.max(0, mb.getMenuCount() - 1));
            }
            // the menus fill when first opened: their accelerators are bound on the panel now
            beldetia.marvin.uif.action.ActionRegistry reg = module.getActions();
            // Only actions whose menu face has an accelerator are bound, each to exactly that one
            // keystroke.
            String[] ids = reg.getActionIDs();
            for (int i = 0; i < ids.length; i++) {
                javax.swing.KeyStroke ks = reg.getActionFace(ids[i],
                        beldetia.marvin.uif.action.ActionRegistry.MENU).getAccelerator();
                if (ks != null) {
                    initAccelerators(reg.getAction(ids[i]), new javax.swing.KeyStroke[] {ks});
                }
            }
        }
        // Runs for a null module too, which just removes the old toolbars.
        layoutToolBars();
        // Listeners recompute their context dependent actions against the new module.
        fireChangeEvent(new SketchChangeEvent(this, SketchChangeEvent.CONTEXT_CHANGED));
    }

    private void layoutToolBars() {
        // Everything except the canvas pane is removed first, so repeated calls replace the
        // toolbars instead of stacking them.
        for (Component c : getComponents()) {
            if (c != canvasPane) {
                remove(c);
            }
        }
        northToolBars.removeAll();
        if (guiModule != null) {
            List<String> placed = new ArrayList<String>();
            // The fixed places come first. "general" is inserted at index 0 of the north row, so
            // it stays ahead of the unlisted toolbars appended below.
            for (String[] place : TOOLBAR_PLACES) {
                JToolBar tb = guiModule.getToolBar(place[0]);
                if (tb != null) {
                    placed.add(place[0]);
                    if (BorderLayout.NORTH.equals(place[1])) {
                        northToolBars.add(tb, 0);
                    } else {
                        if (BorderLayout.WEST.equals(place[1]) || BorderLayout.EAST.equals(place[1])) {
                            // Side toolbars are turned vertical. The south one keeps its
                            // orientation.
                            tb.setOrientation(JToolBar.VERTICAL);
                        }
                        add(tb, place[1]);
                    }
                }
            }
            String[] ids = guiModule.getToolBarIDs();
            for (int i = 0; i < ids.length; i++) {
                // Every toolbar without a fixed place goes to the north row, in module order.
                if (!placed.contains(ids[i])) {
                    JToolBar tb = guiModule.getToolBar(ids[i]);
                    if (tb != null) {
                        northToolBars.add(tb);
                    }
                }
            }
            // The north row is added only when it holds something, so no empty strip is left.
            if (northToolBars.getComponentCount() > 0) {
                add(northToolBars, BorderLayout.NORTH);
            }
        }
        // After children change in a shown container, Swing needs revalidate to lay it out again.
        revalidate();
        repaint();
    }

    /**
     * The template handler (template library, template toolbar, user abbreviations). It is
     * initialized once the panel has a GUI module.
     */
    public TemplateHandler getTemplateHandler() {
        // The handler is created at most once per panel instance, whether or not there is a GUI
        // module.
        if (templateHandler == null) {
            templateHandler = new TemplateHandler(this);
        }
        // init and setProperties run once, and only after a GUI module is present. Calls before
        // that return the uninitialized handler.
        if (guiModule != null && !templateHandlerInitialized) {
            templateHandlerInitialized = true;
            templateHandler.init();
            templateHandler.setProperties();
        }
        return templateHandler;
    }

    /** The model of the templates shown (on the toolbar and in the library manager). */
    public TemplatePresentationModel getTemplatePresentationModel() {
        return getTemplateHandler().getTemplatePresentationModel();
    }

    /** Removes a template from "My Templates". */
    public void removeMyTemplate(Template template) {
        getTemplateHandler().removeMyTemplate(template);
    }

    /** The toolbar of the GUI module with the given ID, null if none. */
    public JToolBar getToolbar(String id) {
        return guiModule != null ? guiModule.getToolBar(id) : null;
    }

    // ------------------------------------------------------------ change events

    public void addSketchChangeListener(SketchChangeListener l) {
        // A listener already registered is not added again, so it hears each event once.
        if (!sketchChangeListeners.contains(l)) {
            sketchChangeListeners.add(l);
        }
    }

    public void removeSketchChangeListener(SketchChangeListener l) {
        sketchChangeListeners.remove(l);
    }

    /** Tells the sketch change listeners of a change. */
    public void fireChangeEvent(SketchChangeEvent e) {
        // The copy-on-write list iterates a snapshot. A listener may add or remove listeners while
        // it handles the event, and a listener removed meanwhile still gets this event.
        for (SketchChangeListener l : sketchChangeListeners) {
            l.stateChanged(e);
        }
    }

    /**
     * Brings the controls up to date after an edit: the actions hear of the changed context,
     * and the "undoEnabled"/"redoEnabled" properties are fired.
     */
    public void updateControls() {
        MolEditor ed = getEditor();
        // The editor is null while the panel is being constructed, and then nothing is fired.
        if (ed == null) {
            return;
        }
        firePropertyChangeEvent("undoEnabled", null, Boolean.valueOf(ed.isUndoEnabled()));
        firePropertyChangeEvent("redoEnabled", null, Boolean.valueOf(ed.isRedoEnabled()));
        fireChangeEvent(new SketchChangeEvent(this, SketchChangeEvent.CONTEXT_CHANGED));
    }

    /** Repaints the canvas and updates the controls after an atom or bond property changed. */
    public void mbuttonfit() {
        canvas.repaint();
        updateControls();
    }

    // ------------------------------------------------------------ document

    public int getMolCount() {
        // The sketcher always edits exactly one document.
        return 1;
    }

    /** The edited document (the index is ignored: the sketcher has one). */
    public MDocument getDocument(int i) {
        return getEditor().getDocument();
    }

    /** A copy of the edited molecule (with the graphics objects of its document). */
    public Molecule getMol() {
        MDocument doc = getEditor().getDocument();
        // Cloned, so a caller cannot change the edited document through the result.
        MDocument copy = doc.cloneDocument();
        return (Molecule) copy.getMainMoleculeGraph();
    }

    /**
     * The edited molecule in a format, e.g. "mol", "mrv", "smiles".
     *
     * @return the text, null (after an error message) if it cannot be written
     */
    public String getMol(String format) {
        // Only RuntimeExceptions from the export are caught and reported. Callers must handle a
        // null result.
        try {
            return getMol().toFormat(format);
        } catch (RuntimeException e) {
            getErrorDisplay().error("Cannot export the molecule as " + format, e);
            return null;
        }
    }

    /**
     * Sets the molecule to edit (a copy of it). A molecule without coordinates is cleaned;
     * the undo history starts again.
     */
    public void setMol(Molecule m) {
        // A null molecule clears the desk by loading an empty RgMolecule.
        molLoaded0(m != null ? copyOf(m) : new RgMolecule());
    }

    /**
     * A copy of a molecule to edit: with a copy of its document (graphics objects) if it is the
     * main molecule there, else alone.
     */
    private static Molecule copyOf(Molecule m) {
        MDocument doc = m.getDocument();
        // Only the main molecule carries its document along. A molecule that is not the main graph
        // of its document is copied without the graphics objects.
        if (doc != null && doc.getMainMoleculeGraph() == m) {
            return (Molecule) doc.cloneDocument().getMainMoleculeGraph();
        }
        return m.cloneMolecule();
    }

    /** Puts a loaded molecule (not copied) into the editor. */
    private void molLoaded0(Molecule mol) {
        // The load runs under the panel lock. Recentering and the control update run after the
        // lock is released.
        synchronized (getMolPanelLock()) {
            super.molLoaded(new Molecule[] {mol}, 0);
            // Only a 3D molecule changes the clean dimension. A 2D one leaves the previous
            // setting.
            if (mol.getDim() == 3) {
                setCleanDim(3);
            }
            canvas.setMol(mol);
            // The history is cleared and the loaded state is recorded, so undo never goes back
            // past a load.
            getEditor().clearHistory();
            getEditor().historize();
        }
        centralizeMoleculeDisplay();
        updateControls();
    }

    /** The molecules loaded by a loader: the first one goes into the editor. */
    public void molLoaded(Molecule[] mols, long molID) {
        // A null or empty array, or a null first molecule, is ignored. molID is not read, and the
        // molecules after the first are not used.
        if (mols != null && mols.length > 0 && mols[0] != null) {
            molLoaded0(mols[0]);
        }
    }

    /**
     * Sets the molecule from a text: a URL or file name to read, or the molecule itself in any
     * format the importer recognizes (SMILES, molfile, MRV...). An empty text clears the
     * desk.
     */
    public void setMol(String s) {
        // Text that is only whitespace counts as empty.
        if (s == null || s.trim().length() == 0) {
            setMol((Molecule) null);
            return;
        }
        try {
            Molecule m;
            String t = s.trim();
            // A single line with "://" after its first character is read as a URL. Otherwise a
            // single line naming an existing file is read from that file. Anything else, such as a
            // SMILES string or a multi-line molfile, goes to the importer untrimmed.
            if (t.indexOf('\n') < 0 && t.indexOf("://") > 0) {
                m = readMol(new URL(t).openStream(), null);
            } else if (t.indexOf('\n') < 0 && new File(t).isFile()) {
                // Returns here because the file variant also sets the current file and marks the
                // document saved.
                setMol(new File(t), null);
                return;
            } else {
                m = MolImporter.importMol(s);
            }
            // A stream with no document gives null here, which clears the desk.
            setMol(m);
        } catch (IOException e) {
            // Only IOException is caught. This includes MalformedURLException from a bad URL.
            getErrorDisplay().error("Cannot read the molecule", e);
        }
    }

    /**
     * Reads a molecule file and edits its first molecule; the file becomes the current file
     * of the panel.
     *
     * @param f      the file
     * @param format the format (with options), null to recognize it
     */
    public void setMol(File f, String format) {
        try {
            MolImporter imp = new MolImporter(f, format);
            MDocument doc;
            try {
                // The importer is closed in finally, even when reading throws.
                doc = imp.readDoc(null, null);
            } finally {
                imp.close();
            }
            if (doc == null) {
                getErrorDisplay().error("No molecule in " + f, null);
                return;
            }
            Molecule m = (Molecule) doc.getMainMoleculeGraph();
            molLoaded0(m);
            // The file is set only after a successful load. savePerformed then marks the loaded
            // document unmodified.
            setFile(f);
            getEditor().savePerformed();
        } catch (IOException e) {
            getErrorDisplay().error("Cannot read " + f, e);
        }
    }

    private static Molecule readMol(InputStream in, String format) throws IOException {
        MolImporter imp = new MolImporter(in, format);
        try {
            MDocument doc = imp.readDoc(null, null);
            // Null when the stream holds no document. The main graph is cast to Molecule.
            return doc != null ? (Molecule) doc.getMainMoleculeGraph() : null;
        } finally {
            imp.close();
        }
    }

    /** Sets the document to edit (not copied). */
    public void setDocument(MDocument doc) {
        if (doc == null) {
            setMol((Molecule) null);
            return;
        }
        MoleculeGraph mg = doc.getMainMoleculeGraph();
        // A main graph that is not a Molecule is replaced by an empty RgMolecule.
        Molecule m = mg instanceof Molecule ? (Molecule) mg : new RgMolecule();
        // Makes the document and the loaded molecule point at each other before loading.
        if (m.getDocument() != doc) {
            doc.setMainMoleculeGraph(m);
        }
        molLoaded0(m);
    }

    /** Whether the molecule was edited since it was loaded or saved. */
    public boolean isLoadedMolModified() {
        return getEditor().isModified();
    }

    /** The molecule used for a drawing mode: the mode placing it. */
    public SketchMode createSM(Molecule m) {
        return getEditor().createSM(m, true, this);
    }

    public void updateMol(int icell, Molecule m) {
        if (m == null) {
            return;
        }
        // Off the event dispatch thread, the call is posted to that thread and returns at once.
        // The cell index is not passed on.
        if (!SwingUtilities.isEventDispatchThread()) {
            final Molecule mol = m;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateMol(0, mol);
                }
            });
            return;
        }
        // Unlike molLoaded0, this method does not clear the undo history.
        getEditor().edit(MolEditor.SETMOL_CLEANED, m);
        setScrollbars(true);
        canvas.repaint();
        updateControls();
    }

    public void updateConformerGrinvCC(Molecule clone) {
        // the sketcher shows no conformer list whose entries could get stale
    }

    /**
     * Calculates the conformers of the molecule (conformer plugin) and shows them in a viewer
     * window, one a cell; "Use selected" there puts the chosen one into the sketch.
     */
    protected void showConformers(int icell, Molecule mol) {
        Molecule[] conf = calculateConformers(mol);
        // A null result means there is nothing to show.
        if (conf == null) {
            return;
        }
        final Molecule all = new Molecule();
        for (Molecule c : conf) {
            // Each conformer is cloned before fusing, so the calculated ones stay unchanged. All
            // of them become parts of one molecule.
            all.fuse(c.cloneMolecule());
        }
        // The viewer opens in a later event on the event dispatch thread.
        SwingUtilities.invokeLater(() -> setMarvinViewVisible(true, new MDocument(all), null, "Conformers"));
    }

    // ------------------------------------------------------------ view

    /** The C-C bond length in pixels. */
    public double getScale() {
        return scale;
    }

    /**
     * Sets the C-C bond length in pixels (zoom) and fires a "scale" property change. The point
     * in the middle of the view stays there.
     */
    public void setScale(double s) {
        // Zero, negative, NaN or infinite scales are ignored, with no change and no event.
        if (s <= 0 || Double.isNaN(s) || Double.isInfinite(s)) {
            return;
        }
        double old = scale;
        scale = s;
        if (old != s) {
            MolEditor ed = getEditor();
            Dimension size = canvas != null ? canvas.getSize() : null;
            // The model point under the middle of the canvas is computed with the old scale,
            // before the painter changes. It stays null while the canvas has no width.
            DPoint3 mid = size != null && size.width > 0
                    ? ed.getPainter().calcMolP(size.width / 2, size.height / 2) : null;
            // the canvas listens and sets the scale of its painter
            firePropertyChangeEvent("scale", Double.valueOf(old), Double.valueOf(s));
            // Runs only if the painter took the new scale; the corner then moves by the offset of
            // that point from the middle. Example: canvas 400 by 300, middle (200, 150). If the
            // point now lands at (260, 190), the corner moves by (60, 40).
            if (mid != null && ed.getPainter().getScale() == s) {
                Point q = ed.getPainter().calcGP(mid.x, mid.y, mid.z);
                Point c = ed.getCorner();
                ed.setCorner(new Point(c.x + q.x - size.width / 2, c.y + q.y - size.height / 2), false);
            }
            setScrollbars(false);
            if (canvas != null) {
                canvas.repaint();
            }
        }
    }

    /** Zooms so that the whole document fits the canvas. */
    public void zoomToFit() {
        Dimension size = canvas.getSize();
        // A canvas that is not yet laid out has no size to fit.
        if (size.width <= 0 || size.height <= 0) {
            return;
        }
        double s = getEditor().getPainter().maxScale(size);
        setScale(s);
        centralizeMoleculeDisplay();
    }

    /** Scrolls the view so that the document is in the middle of the canvas. */
    public void centralizeMoleculeDisplay() {
        MolEditor ed = getEditor();
        Rectangle r = ed.calcMolBoundingRectangle();
        Dimension size = canvas.getSize();
        // Before layout, the preferred size is used.
        if (size.width <= 0 || size.height <= 0) {
            size = canvas.getPreferredSize();
        }
        // Example: a document rectangle at x 100 with width 200 (middle 200) and a canvas width of
        // 400 give corner x 0, which puts the middle at 200.
        Point c = new Point(r.x + r.width / 2 - size.width / 2, r.y + r.height / 2 - size.height / 2);
        ed.setCorner(c, false);
        setScrollbars(false);
        canvas.repaint();
    }

    /** Scrolls the view by the given number of pixels. */
    public void scroll(int dx, int dy) {
        Point c = getEditor().getCorner();
        // Positive dx and dy move the corner right and down.
        getEditor().setCorner(new Point(c.x + dx, c.y + dy), false);
        setScrollbars(false);
        canvas.repaint();
    }

    /** Updates the scroll bars to the document and the view. */
    public void setScrollbars() {
        setScrollbars(false);
    }

    /**
     * Updates the scroll bars to the document and the view: the scroll range covers the
     * document with a margin of half a view and the view itself.
     *
     * @param bringIntoView also scrolls the document into the middle of the view if it is
     *                      out of the view
     */
    public void setScrollbars(boolean bringIntoView) {
        // Null while the panel is being constructed.
        if (canvas == null) {
            return;
        }
        MolEditor ed = getEditor();
        Dimension size = canvas.getSize();
        Rectangle mol = ed.calcMolBoundingRectangle();
        Point c = ed.getCorner();
        Rectangle view = new Rectangle(c.x, c.y, size.width, size.height);
        // Recenters only for a non-empty document on a laid-out canvas that the view does not
        // touch. That path sets the scroll bars itself.
        if (bringIntoView && !mol.isEmpty() && size.width > 0 && !view.intersects(mol)) {
            centralizeMoleculeDisplay();
            return;
        }
        Rectangle range = new Rectangle(mol);
        // The range is the document grown by half the view on every side, joined with the view.
        // Example: document (0, 0, 200, 100) and a 400 by 300 view at (-100, -100). Growing gives
        // (-200, -150, 600, 400), which already contains the view, so the horizontal bar runs from
        // -200 to 400.
        range.grow(size.width / 2, size.height / 2);
        range.add(view);
        // Set while setValues runs, so the adjustment listener does not treat these changes as
        // user scrolling. It is reset in finally even if a call throws.
        adjustingScrollbars = true;
        try {
            hbar.setValues(view.x, view.width, range.x, range.x + range.width);
            vbar.setValues(view.y, view.height, range.y, range.y + range.height);
            // One arrow step is half a bond length: 14 pixels at the default scale of 28, and at
            // least 1.
            hbar.setUnitIncrement(Math.max(1, (int) (scale / 2)));
            vbar.setUnitIncrement(Math.max(1, (int) (scale / 2)));
            // A page step is 90 percent of the view, e.g. 450 for 500 pixels, so part of the old
            // view stays visible.
            hbar.setBlockIncrement(Math.max(1, view.width * 9 / 10));
            vbar.setBlockIncrement(Math.max(1, view.height * 9 / 10));
        } finally {
            adjustingScrollbars = false;
        }
        ed.setScrollBarValuesToHist(view.x, view.y, view.width, view.height);
    }

    /**
     * Sets the view after an undo or redo: the corner of the restored state, then the scroll
     * bars.
     *
     * @param corner the corner stored with the state
     * @param vals   the scroll bar values stored with it (x, y, width, height), or null
     */
    public void setScrollbarsAfterUndo(Point corner, int[] vals) {
        MolEditor ed = getEditor();
        // The stored values win over the corner. With fewer than two values the corner is used,
        // and with neither the view stays where it is.
        if (vals != null && vals.length >= 2) {
            ed.setCorner(new Point(vals[0], vals[1]), false);
        } else if (corner != null) {
            ed.setCorner(corner, false);
        }
        setScrollbars(false);
        canvas.repaint();
    }

    /** The user moved a scroll bar: the view follows. */
    private void scrollbarsMoved() {
        getEditor().setCorner(new Point(hbar.getValue(), vbar.getValue()), false);
        canvas.repaint();
        // While a bar is dragged, only the view follows. The range is recomputed once both bars
        // are released.
        if (!hbar.getValueIsAdjusting() && !vbar.getValueIsAdjusting()) {
            setScrollbars(false);
        }
    }

    public void doResetView() {
        // The order is identity transform, then scale, then centering, so the centering uses the
        // final view.
        getEditor().setIdentityTransform();
        setScale(DEFAULT_SCALE);
        centralizeMoleculeDisplay();
    }

    /** Leaves a navigation mode (zoom, rotate) for editing. */
    public void backToSketching(boolean repaint) {
        if ((getDispopts() & 0x38) != 0) {
            setDispopts(getDispopts() & ~0x38, false, true);
            if (repaint) {
                canvas.repaint();
            }
        }
    }

    // ------------------------------------------------------------ drawing modes

    /**
     * Sets the drawing mode.
     *
     * @param sm           the mode
     * @param basic        whether the selection is given up
     * @param atPointer    whether the piece of the mode is put at the pointer
     * @param keepKeyin    whether the key-in string typed so far is kept
     * @param keepNavmode  whether a navigation mode (zoom, rotate) stays on
     */
    public void setSketchMode(SketchMode sm, boolean basic, boolean atPointer, boolean keepKeyin,
            boolean keepNavmode) {
        // A null mode changes nothing, not even the keyin.
        if (sm == null) {
            return;
        }
        if (!keepKeyin) {
            // The keyin is cleared before the mode is moved or set.
            clearKeyin();
        }
        if (atPointer) {
            sm.moveTo(canvas.getPointerPos());
        }
        canvas.setSketchMode(sm, basic);
        if (!keepNavmode) {
            backToSketching(true);
        }
        // Focus returns to the canvas, so its WHEN_FOCUSED key bindings act on the next key.
        canvas.requestFocusInWindow();
    }

    /** Activates a drawing mode as if its button was pressed. */
    public void pressButton(SketchMode sm, boolean basic) {
        setSketchMode(sm, basic, false, false, false);
    }

    /**
     * Releases the pressed drawing mode: back to selecting.
     *
     * @param basic whether the selection is given up too
     */
    public void pressButton(boolean basic) {
        // Returns to the mode made in the constructor. Escape on the canvas lands here.
        setSketchMode(defaultSketchMode, basic, false, false, false);
    }

    /** Draws the abbreviated group (or element) of the given name next. */
    public void selectAbbrevGroup(String name) {
        // Abbreviations are looked up before element symbols, so a group named like an element
        // wins.
        Molecule group = findAbbrevGroup(name);
        if (group != null) {
            // A clone is placed, so the molecule stored in the abbreviation map is not the one
            // drawn.
            pressButton(createSM(group.cloneMolecule()), false);
            return;
        }
        int z = beldetia.struc.PeriodicSystem.getAtomicNumber(name);
        // Only positive atomic numbers are accepted. Anything else is reported as unknown.
        if (z > 0) {
            pressButton(createSM(new Molecule(null, new MolAtom(z))), false);
        } else {
            getErrorDisplay().warning("Unknown group: " + name, this);
        }
    }

    private Molecule findAbbrevGroup(String name) {
        return keyboardInput.getAbbreviations().get(name);
    }

    /**
     * Sets the abbreviated groups that can be keyed in and chosen by name. The built-in groups
     * (the structure checker's default abbreviation file) follow them, a user group winning
     * over a built-in one of the same name.
     *
     * @param type the kind of groups (0: user defined)
     * @param mols the groups; the name of each is its abbreviation
     */
    public void setUsrAbbrevGroups(int type, Molecule[] mols) {
        // The array is cloned, but its molecules are not.
        usrAbbrevGroups = mols != null ? mols.clone() : new Molecule[0];
        Map<String, Molecule> groups = new LinkedHashMap<String, Molecule>();
        for (Molecule m : usrAbbrevGroups) {
            // Null entries and molecules without an abbreviation are skipped. Of two user groups
            // with the same name, the first one stays.
            String name = m != null ? Template.getAbbreviation(m) : null;
            if (name != null && !groups.containsKey(name)) {
                groups.put(name, m);
            }
        }
        try {
            // The TreeMap puts the built-in groups in name order. The LinkedHashMap keeps
            // insertion order, so they come after all user groups.
            for (Map.Entry<String, Molecule> e : new java.util.TreeMap<String, Molecule>(
                    beldetia.checkers.StructureCheckerHelper.getDefaultAbbrevgroups()).entrySet()) {
                if (!groups.containsKey(e.getKey())) {
                    groups.put(e.getKey(), e.getValue());
                }
            }
        } catch (IOException e) {
            // A failed read leaves only the user groups. The failure is logged, not shown.
            java.util.logging.Logger.getLogger(SketchPanel.class.getName()).warning(
                "Built-in abbreviated groups not read: " + e);
        }
        keyboardInput.setAbbreviations(groups);
    }

    /** Opens the list of abbreviated groups to choose one to draw. */
    public void doGenerics() {
        // If the module cannot be loaded, the command does nothing.
        DialogFactory f = (DialogFactory) MarvinModule.load("sketch.swing.AbbrevGroupsDialogFactoryImpl", this);
        if (f == null) {
            return;
        }
        f.setSketchPanel(this);
        Object dlg = f.createDialog();
        if (dlg instanceof AbbrevGroupsDialog) {
            java.util.Set<String> names = keyboardInput.getAbbreviations().keySet();
            ((AbbrevGroupsDialog) dlg).setNames(names.toArray(new String[names.size()]));
        }
        if (dlg instanceof beldetia.marvin.uif.util.swing.AbstractDialog) {
            ((beldetia.marvin.uif.util.swing.AbstractDialog) dlg).open();
        }
    }

    // ------------------------------------------------------------ keyboard

    /** The key-in string typed so far. */
    public String getKeyinString() {
        return keyboardInput.getKeyinString();
    }

    /** The names the key-in string may be completed to. */
    public String[] getKeyinPossibleCompletions() {
        return keyboardInput.getPossibleCompletions();
    }

    /** Drops the key-in string. */
    public void clearKeyin() {
        // Guards against a missing keyboard input. Only a non-empty keyin is cleared and
        // repainted.
        if (keyboardInput != null && keyboardInput.getKeyinString().length() > 0) {
            keyboardInput.clear();
            canvas.repaint();
        }
    }

    /**
     * Keys typed while the panel (or the pane around it) has the focus go to the keyboard
     * input, as on the canvas.
     */
    public void keyTyped(KeyEvent e) {
        // Events from the canvas are left to its key bindings, so a key is not taken twice.
        if (e.isConsumed() || e.getSource() == canvas) {
            return;
        }
        char c = e.getKeyChar();
        // Unlike on the canvas, any Ctrl or Alt bit rejects the key here, Ctrl+Alt included. Of
        // the control characters, only backspace and tab are taken.
        if (c == KeyEvent.CHAR_UNDEFINED || (c < ' ' && c != '\b' && c != '\t')
                || (e.getModifiersEx() & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK)) != 0) {
            return;
        }
        keyboardInput.add(c, this);
        applyKeyin();
        // Consumed, so later listeners do not handle the key again.
        e.consume();
    }

    /** Delete, Escape and Enter pressed outside the canvas act as on the canvas. */
    public void keyPressed(KeyEvent e) {
        if (e.isConsumed() || e.getSource() == canvas) {
            return;
        }
        switch (e.getKeyCode()) {
        case KeyEvent.VK_DELETE:
            doDeleteSelection();
            e.consume();
            break;
        case KeyEvent.VK_ESCAPE:
            canvas.reset();
            keyboardInput.clear();
            pressButton(false);
            e.consume();
            break;
        case KeyEvent.VK_ENTER:
            // Here a refused enter always completes, whereas the canvas binding first asks whether
            // completion is possible.
            if (!keyboardInput.enter()) {
                keyboardInput.complete();
            }
            applyKeyin();
            e.consume();
            break;
        default:
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    /** Takes the drawing mode the keyboard input made, or shows the key-in string. */
    private void applyKeyin() {
        // Works like the canvas handling, except that a null mode always repaints, whatever the
        // template number.
        SketchMode mode = keyboardInput.getSketchMode();
        if (mode != null) {
            Molecule m = mode.getMol();
            if (m == null || getEditor().isAllowed(m)) {
                mode.moveTo(canvas.getPointerPos());
                pressButton(mode, false);
            }
        } else {
            canvas.repaint();
        }
    }

    /** Runs the panel commands sent as action events (command = method name without "do"). */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd == null) {
            return;
        }
        // Commands that match none of these are ignored.
        if ("undo".equals(cmd)) {
            doUndo();
        } else if ("redo".equals(cmd)) {
            doRedo();
        } else if ("selectAll".equals(cmd)) {
            doSelectAll();
        } else if ("delete".equals(cmd)) {
            doDeleteSelection();
        } else if ("new".equals(cmd)) {
            doNew();
        } else if ("copy".equals(cmd)) {
            doCopy();
        } else if ("cut".equals(cmd)) {
            doCut();
        } else if ("paste".equals(cmd)) {
            doPaste();
        } else if (cmd.startsWith("plugin_")) {
            pluginActionPerformed(cmd, 0);
        }
    }

    // ------------------------------------------------------------ popups

    /**
     * Shows the popup menu of the object under the pointer ("atom", "bond", "sgroup",
     * "mobject" popup of the GUI module, else "edit"); its actions see the object and the
     * selection as their context.
     *
     * @return the popup shown, null if none
     */
    public JPopupMenu showPopup(MouseEvent e) {
        if (guiModule == null || guiModule.getGUIRegistry() == null) {
            return null;
        }
        MolEditor ed = getEditor();
        PointedObject po = ed.getObjectForPopup();
        if (po instanceof AtomPO && po.getContainedObject() instanceof SgroupAtom) {
            // a contracted abbreviation shows the popup of its group
            po = new SgroupPO(((SgroupAtom) po.getContainedObject()).getSgroup());
        }
        SimpleContext ctx = new SimpleContext();
        String id = "edit";
        if (po instanceof AtomPO) {
            id = "atom";
            ctx.bind(MolAtom.class, po.getContainedObject());
        } else if (po instanceof BondPO) {
            id = "bond";
            ctx.bind(MolBond.class, po.getContainedObject());
        } else if (po instanceof SgroupPO) {
            id = "sgroup";
            Sgroup sg = ((SgroupPO) po).getSgroup();
            ctx.bind(Sgroup.class, sg);
            // A data group is bound under both classes, so actions asking for either one find it.
            if (sg instanceof DataSgroup) {
                ctx.bind(DataSgroup.class, sg);
            }
        } else if (po instanceof MObjectPO) {
            id = "mobject";
            ctx.bind(MObject.class, po.getContainedObject());
        }
        // The selection and the panel are bound for every popup, whatever was pointed at.
        ctx.bind(beldetia.struc.MSelectionDocument.class, ed.getSelectionDocument());
        ctx.bind(SketchPanel.class, this);
        ItemGroup group = guiModule.getGUIRegistry().getPopup(id);
        // Falls back to the "edit" popup when the module has none for this kind of object.
        if (group == null) {
            group = guiModule.getGUIRegistry().getPopup("edit");
        }
        if (group == null) {
            return null;
        }
        ControllerBuilder builder = new ControllerBuilder(
                new ContextActionRegistry(guiModule.getActions(), ctx),
                DefaultButtonFactory.getInstance(), DefaultMenuFactory.getInstance());
        final TopLevelController<JPopupMenu> controller = builder.createPopup(group, false);
        JPopupMenu popup = controller.getComponent();
        popup.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
                // Disposal waits for a later event, so the controller still exists while the event
                // that hid the popup is handled.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        controller.dispose();
                    }
                });
            }

            public void popupMenuCanceled(PopupMenuEvent ev) {
            }
        });
        // Shown at the mouse position on the component that received the event.
        popup.show(e.getComponent(), e.getX(), e.getY());
        return popup;
    }

    // ------------------------------------------------------------ file commands

    /** Clears the desk; the current directory stays. */
    public void doNew() {
        // The directory is read before setFile(null) and set again after it, so it survives New.
        File dir = getDirectory();
        getEditor().edit(MolEditor.CLEAR);
        canvas.reset();
        setFile(null);
        setDirectory(dir);
        // The history restarts with the empty desk as its first state.
        getEditor().clearHistory();
        getEditor().historize();
        // A new desk is 2D again, even after a 3D molecule.
        setCleanDim(2);
        centralizeMoleculeDisplay();
        updateControls();
    }

    /** Asks for a file and opens it. */
    public void doOpen() {
        openMolfile(null, null);
    }

    /** Saves to the current file (asking for one if there is none). */
    public void doSave() {
        File f = getFile();
        // Without a current file, Save behaves like Save As.
        if (f == null) {
            doSaveAs();
            return;
        }
        saveMolfile(f, null, "save", getMol(), getEditor().getPainter(), false);
    }

    /** Asks for a file and a format and saves the molecule. */
    public void doSaveAs() {
        saveMolfile(getFile(), null, GRESOURCES.containsKey("saveAsTitle")
                ? GRESOURCES.getString("saveAsTitle") : "Save As", getMol(), getEditor().getPainter(), false);
    }

    public Object[] getLoadSaveArgs(File file, String inputInfo, String dialogTitle, Molecule m) {
        // the order the LoadSave module reads: command (or title), file, format, molecule
        return new Object[] {dialogTitle, file, inputInfo, m};
    }

    /**
     * Loads the file the open dialog chose; marks the molecule saved after a save.
     */
    public Object callback(String op, Object param) {
        if ("setFileFromLoadSave".equals(op)) {
            // The superclass sets the file first. The chosen file is then loaded, if there is one.
            Object r = super.callback(op, param);
            File f = getFile();
            if (f != null) {
                setMol(f, null);
            }
            return r;
        } else if ("savePerformed".equals(op)) {
            Object r = super.callback(op, param);
            // After the superclass saves, the editor is marked unmodified.
            getEditor().savePerformed();
            return r;
        } else if ("getMol".equals(op)) {
            return getMol();
        } else if ("setMol".equals(op)) {
            // param must be a Molecule or null. Null clears the desk.
            setMol((Molecule) param);
            return null;
        }
        return super.callback(op, param);
    }

    /**
     * Converts an image of a structure to a molecule with the OSRA program (named by the
     * environment variable OSRA) and edits it.
     */
    public void doOpenImage() {
        JFileChooser fc = new JFileChooser(getLoadCwdFromUserSettings());
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Images",
                "png", "gif", "jpg", "jpeg", "bmp", "tif", "tiff"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            recognizeImage(fc.getSelectedFile());
        }
    }

    /** Converts the image in the clipboard to a molecule (with OSRA) and edits it. */
    public void doPasteImage() {
        try {
            Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
            // Without image data on the clipboard, only a warning is shown.
            if (t == null || !t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                getErrorDisplay().warning("The clipboard holds no image.", this);
                return;
            }
            Image img = (Image) t.getTransferData(DataFlavor.imageFlavor);
            // The image is drawn onto a white RGB image, so transparent parts become white and the
            // PNG has no alpha.
            BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null),
                    BufferedImage.TYPE_INT_RGB);
            Graphics g = bi.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
            g.drawImage(img, 0, 0, null);
            g.dispose();
            File tmp = File.createTempFile("paste", ".png");
            // The temporary file is removed when the JVM exits, not after recognition.
            tmp.deleteOnExit();
            ImageIO.write((RenderedImage) bi, "png", tmp);
            recognizeImage(tmp);
        } catch (Exception e) {
            getErrorDisplay().error("Cannot paste the image", e);
        }
    }

    private void recognizeImage(File image) {
        String osra = System.getenv("OSRA");
        // An unset or empty OSRA variable stops here, before any process is started.
        if (osra == null || osra.length() == 0) {
            getErrorDisplay().error("Image recognition needs the OSRA program: set the OSRA"
                    + " environment variable to its path.", null);
            return;
        }
        beginHourglass();
        try {
            // The requested output format is sdf, and the output is read back as sdf.
            Process p = new ProcessBuilder(osra, "-f", "sdf", image.getPath()).redirectErrorStream(false).start();
            // The output is read to its end before waitFor, so the process cannot block on a full
            // output pipe while this thread waits.
            Molecule m = readMol(p.getInputStream(), "sdf");
            p.waitFor();
            if (m == null) {
                getErrorDisplay().error("No structure recognized in " + image, null);
            } else {
                setMol(m);
            }
        } catch (IOException e) {
            getErrorDisplay().error("Cannot run " + osra, e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and no message is shown.
            Thread.currentThread().interrupt();
        } finally {
            // The hourglass ends in finally on every path.
            endHourglass();
        }
    }

    /** Asks for a compound name and loads its structure from PubChem. */
    public void doOpenWithPubChem() {
        String name = JOptionPane.showInputDialog(this, "Compound name or identifier:", "Open from PubChem",
                JOptionPane.QUESTION_MESSAGE);
        if (name != null && name.trim().length() > 0) {
            // The name is trimmed and percent-encoded into the request path.
            openURL("https://pubchem.ncbi.nlm.nih.gov/rest/pug/compound/name/"
                    + encode(name.trim()) + "/SDF?record_type=2d");
        }
    }

    /** Asks for a compound name and loads its structure from ChemSpider. */
    public void doOpenWithChemSpider() {
        String name = JOptionPane.showInputDialog(this, "Compound name:", "Open from ChemSpider",
                JOptionPane.QUESTION_MESSAGE);
        if (name != null && name.trim().length() > 0) {
            openURL("https://www.chemspider.com/Search.asmx/SimpleSearchToMol?query=" + encode(name.trim()));
        }
    }

    private static String encode(String s) {
        try {
            // URLEncoder writes a space as "+", which means a space only in form-encoded queries,
            // while "%20" also works in a path. Example: "acetic acid" becomes "acetic%20acid".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not reached in practice.
            return s;
        }
    }

    private void openURL(String url) {
        beginHourglass();
        try {
            // A null format lets the importer recognize the content. A null result means there was
            // no document.
            Molecule m = readMol(new URL(url).openStream(), null);
            if (m == null) {
                getErrorDisplay().error("No structure found", null);
            } else {
                setMol(m);
            }
        } catch (IOException e) {
            getErrorDisplay().error("Cannot load " + url, e);
        } finally {
            endHourglass();
        }
    }

    /** Prints the document, fitted to one page. */
    public void doPrint() {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(new Printable() {
            public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
                // Only page 0 exists, so the document prints on exactly one page.
                if (page > 0) {
                    return NO_SUCH_PAGE;
                }
                Graphics2D g2 = (Graphics2D) g;
                g2.translate(pf.getImageableX(), pf.getImageableY());
                // The image is sized to the imageable area, with the sizes truncated to whole
                // units.
                Dimension size = new Dimension((int) pf.getImageableWidth(), (int) pf.getImageableHeight());
                Image img = canvas.getImage(size);
                if (img != null) {
                    g2.drawImage(img, 0, 0, null);
                }
                return PAGE_EXISTS;
            }
        });
        // Printing starts only when the dialog is confirmed. Failures are reported, not thrown.
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException e) {
                getErrorDisplay().error("Printing failed", e);
            }
        }
    }

    public void doSaveImage() {
        if (showSaveImageFileChooser(ImageFileFilter.T_ALL)) {
            canvas.saveImage();
        }
    }

    public void doOpenMSpace() {
        try {
            javax.swing.JDialog d = getMSpaceDialog(loadMSpaceViewer());
            if (d != null) {
                d.setVisible(true);
            }
        } catch (Exception e) {
            getErrorDisplay().error("Cannot open MarvinSpace: ", e);
        }
    }

    /** Opens the source (molfile/MRV text) of the document in an editor window. */
    public void doSource() {
        editSource(getEditor().getDocument(), 0, getEditor().getPainter());
    }

    // ------------------------------------------------------------ edit commands

    public void doUndo() {
        canvas.undo();
        canvas.repaint();
    }

    public void doRedo() {
        canvas.redo();
        canvas.repaint();
    }

    public void doSelectAll() {
        canvas.selectAll();
        updateControls();
    }

    /** Deletes the selected atoms, bonds and objects. */
    public void doDeleteSelection() {
        canvas.delSel();
        canvas.repaint();
        updateControls();
    }

    /**
     * A copy of what the copy commands put to the clipboard: the selection, or all if nothing
     * is selected. (The clipboard may export it later, after more edits.)
     */
    private MDocument getCopyDocument() {
        MolEditor ed = getEditor();
        // A partial selection is copied alone. With nothing or everything selected, the whole
        // document is cloned.
        if (ed.hasSelection() && !ed.isAllSelected()) {
            Molecule sel = ed.getMolSelection();
            return sel.getDocument() != null ? sel.getDocument() : new MDocument(sel);
        }
        return ed.getDocument().cloneDocument();
    }

    public void doCopy() {
        try {
            setMClipboardMol(getCopyDocument(), getEditor().getPainter(), null);
        } catch (SecurityException e) {
            // A SecurityException from clipboard access is reported as a firewall error.
            getErrorDisplay().firewallError(e, null);
        }
    }

    public void doCut() {
        // Copy runs before delete, so the clipboard gets the selection while it still exists.
        doCopy();
        doDeleteSelection();
    }

    public void doCopySMILES() {
        try {
            setMClipboardMol(getCopyDocument(), getEditor().getPainter(), "smiles");
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        }
    }

    public void doCopyAs() {
        try {
            setMClipboardMol(getCopyDocument(), getEditor().getPainter(), "dialog");
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        }
    }

    /**
     * Pastes the molecule of the clipboard: into an empty desk as the document, else as a
     * piece that follows the pointer until it is put down with a click.
     */
    public void doPaste() {
        Molecule m = getMClipboardMol();
        if (m != null) {
            // The clipboard molecule is copied before use.
            m = copyOf(m);
        }
        if (m == null) {
            getErrorDisplay().warning("The clipboard holds no molecule.", this);
            return;
        }
        // An empty desk takes the molecule as its document. Otherwise it becomes a piece at the
        // pointer, and the selection is given up.
        if (getEditor().isEmpty()) {
            getEditor().edit(MolEditor.SETMOL_CLEANED, m);
            centralizeMoleculeDisplay();
        } else {
            setSketchMode(createSM(m), true, true, false, false);
        }
        MDocument doc = getEditor().getDocument();
        // The listeners are iterated over a copy, so one may unregister while it is being told.
        for (MDocPasteListener l : new ArrayList<MDocPasteListener>(pasteListeners)) {
            l.documentPasted(doc);
        }
        canvas.repaint();
        updateControls();
    }

    /** Turns the selection (or everything) by 180 degrees about the vertical axis. */
    public void doHflip() {
        transform(MolEditor.HFLIP);
    }

    /** Turns the selection (or everything) by 180 degrees about the horizontal axis. */
    public void doVflip() {
        transform(MolEditor.VFLIP);
    }

    /** Mirrors the selection (or everything) to the vertical axis. */
    public void doHmirror() {
        transform(MolEditor.HMIRROR);
    }

    /** Mirrors the selection (or everything) to the horizontal axis. */
    public void doVmirror() {
        transform(MolEditor.VMIRROR);
    }

    /** Flips the selected group about its bond to the rest of the molecule. */
    public void doFlip() {
        transform(MolEditor.FLIP_GROUP);
    }

    private void transform(int cmd) {
        // Repaint and scroll only when the editor reports a change. The controls are updated
        // either way.
        if (getEditor().edit(cmd)) {
            canvas.repaint();
            setScrollbars(true);
        }
        updateControls();
    }

    /** Merges the brackets of the selected S-groups. */
    public void doMergeBrackets() {
        getEditor().mergeBrackets();
        canvas.repaint();
        updateControls();
    }

    /** Shows (or removes) the generated name of the molecule under it. */
    public void doInsertName() {
        MDocument doc = getEditor().getDocument();
        MNameTextBox box = null;
        // Scanning down to index 0 leaves box as the name box with the lowest index. Only that one
        // is removed per call.
        for (int i = doc.getObjectCount() - 1; i >= 0; --i) {
            if (doc.getObject(i) instanceof MNameTextBox) {
                box = (MNameTextBox) doc.getObject(i);
            }
        }
        if (box != null) {
            doc.removeObject(box);
        } else {
            doc.addObject(new MNameTextBox());
        }
        // Recorded in the history here, because the document was changed directly rather than
        // through an editor command.
        getEditor().historize();
        canvas.repaint();
        updateControls();
    }

    /** Opens the display options dialog of the document. */
    public void doFormat() {
        showDialog("sketch.swing.FormatDialog", null);
    }

    /** Opens the display options dialog of a molecule (target: the object pointed at). */
    public void showFormatMoleculeDialog(Object target) {
        showDialog("sketch.swing.FormatMoleculeDialog", target);
    }

    /** Loads a dialog module and shows it with the callback protocol of the sketcher. */
    private void showDialog(String module, Object target) {
        CallbackIface dlg = (CallbackIface) MarvinModule.load(module, this);
        if (dlg == null) {
            return;
        }
        // The dialog learns the panel first, then the optional target, and is shown last.
        dlg.callback("setSketchPanel", this);
        if (target != null) {
            dlg.callback("setMolecule", target);
        }
        dlg.callback("show", null);
        canvas.repaint();
    }

    // ------------------------------------------------------------ structure commands

    public void doClean(int dim) {
        clean(dim);
    }

    /** Cleans the molecule (the selection in 2D if only a part is selected) in dim dimensions. */
    protected void clean(int dim) {
        // The clean dimension is stored before cleaning. The hourglass ends in finally.
        setCleanDim(dim);
        beginHourglass();
        try {
            canvas.clean(dim);
        } finally {
            endHourglass();
        }
        setScrollbars(true);
        canvas.repaint();
    }

    public void doClean2dWedgeBonds() {
        // Works on a copy from getMol, not on the edited document.
        clean2dWedgeBonds(0, getMol());
    }

    public void doClean3dSelConf() {
        clean3dSelConf(0, getMol());
    }

    /** Aromatizes (true) or dearomatizes (false) the selection or the molecule. */
    public void doAromatize(boolean aromatize) {
        if (aromatize) {
            canvas.aromatize(getUserSettings().getAromatizeMethod());
        } else {
            canvas.dearomatize();
        }
    }

    /** Adds (true) or removes (false) the explicit hydrogens. */
    public void doHydrogenize(boolean addhydrogen) {
        canvas.hydrogenize(MolEditor.HYDROGENIZE, addhydrogen);
    }

    /** Asks for the bond settings and makes the bonds again from the atom distances. */
    public void doRegenBonds() {
        // The bonds are rebuilt only when regenBonds(0) returns true. They are built on a copy,
        // which then replaces the document.
        if (regenBonds(0)) {
            Molecule m = getMol();
            regenerateBonds(m, bondFudge, guessBonds, maxBonds);
            getEditor().edit(MolEditor.SETMOL_CLEANED, m);
            canvas.repaint();
            updateControls();
        }
    }

    /**
     * Makes the bonds of a molecule from the atom distances: two atoms are bonded when closer
     * than the sum of their covalent radii times <code>fudge</code>; an atom keeps at most
     * <code>maxBonds[atno]</code> (the shortest) bonds. With <code>guess</code>, bond orders
     * are raised between atoms that both have free valence, shortest bonds first.
     */
    static void regenerateBonds(Molecule m, double fudge, boolean guess, int[] maxBonds) {
        // All bonds are removed first, from the end, so the remaining indexes stay valid.
        for (int b = m.getBondCount() - 1; b >= 0; --b) {
            m.removeBond(b);
        }
        int n = m.getAtomCount();
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int i = 0; i < n; ++i) {
            MolAtom a = m.getAtom(i);
            double ra = MolAtom.covalentRadiusOf(a.getAtno(), 1);
            // Each pair is tested once (j > i). Example: radii of 0.7 and 0.7 with fudge 1.2 bond
            // atoms closer than 1.68.
            for (int j = i + 1; j < n; ++j) {
                MolAtom b = m.getAtom(j);
                if (a.getLocation().distance(b.getLocation())
                        < fudge * (ra + MolAtom.covalentRadiusOf(b.getAtno(), 1))) {
                    bonds.add(new MolBond(a, b));
                }
            }
        }
        // Shortest candidates come first, so when an atom reaches its limit, the longer bonds are
        // the ones dropped.
        bonds.sort((x, y) -> Double.compare(x.getAtom1().getLocation().distance(x.getAtom2().getLocation()),
                y.getAtom1().getLocation().distance(y.getAtom2().getLocation())));
        // count holds the number of kept bonds per atom index.
        int[] count = new int[n];
        List<MolBond> kept = new ArrayList<MolBond>();
        for (MolBond b : bonds) {
            int i1 = m.indexOf(b.getAtom1()), i2 = m.indexOf(b.getAtom2());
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
                int[] val = beldetia.struc.PeriodicSystem.getValences(m.getAtom(i).getAtno(),
                        m.getAtom(i).getCharge());
                // Free valence is the first listed valence minus the kept bonds. An atom without
                // valence data gets zero or less and no multiple bond.
                free[i] = (val != null && val.length > 0 ? val[0] : 0) - count[i];
            }
            // Each pass raises each bond by at most one order, up to 3, and passes repeat until
            // none changes. Example: two atoms with free valence 2 each on a single bond. Pass one
            // makes it double, pass two triple, and pass three changes nothing.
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
        // A null array, or an atom number outside it, means no limit.
        return maxBonds != null && a.getAtno() >= 0 && a.getAtno() < maxBonds.length
                ? maxBonds[a.getAtno()] : Integer.MAX_VALUE;
    }

    /** Expands the S-group pointed at ({@link SgroupPO}), or all of them. */
    public void doExpandSgroup(Object reactant) {
        sgroupCommand(reactant, MolEditor.SGROUP_EXPAND, MolEditor.GROUP_EXPAND_ALL);
    }

    /** Contracts the S-group pointed at ({@link SgroupPO}), or all of them. */
    public void doContractSgroup(Object reactant) {
        sgroupCommand(reactant, MolEditor.SGROUP_CONTRACT, MolEditor.GROUP_CONTRACT_ALL);
    }

    /** Ungroups the S-group pointed at, or all of them (null). */
    public void doUngroupSgroup(SgroupPO po) {
        sgroupCommand(po, MolEditor.SGROUP_UNGROUP, MolEditor.GROUP_UNGROUP_ALL);
    }

    /** Removes the S-group pointed at with its atoms. */
    public void doRemoveSgroup(SgroupPO po) {
        sgroupCommand(po, MolEditor.SGROUP_REMOVE, -1);
    }

    /** Edits the S-group pointed at (its type, label and properties). */
    public void doEditSgroup(SgroupPO po) {
        if (po != null) {
            openEditGroup(po.getSgroup());
        }
    }

    /**
     * Runs an S-group command on the group of the target (an {@link SgroupPO} or a
     * {@link Sgroup}), or the "all" command without one.
     */
    private void sgroupCommand(Object target, int oneCmd, int allCmd) {
        Sgroup sg = target instanceof SgroupPO ? ((SgroupPO) target).getSgroup()
                : target instanceof Sgroup ? (Sgroup) target : null;
        MolEditor ed = getEditor();
        boolean changed;
        // A group without atoms is treated like no group, and the all command runs if there is
        // one.
        if (sg != null && sg.getAtomCount() > 0) {
            // a contracted group is found through its superatom, the atom in the molecule
            MolAtom a = sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isContracted()
                    ? ((SuperatomSgroup) sg).getSuperAtom() : sg.getAtom(0);
            // An atom not found in the graph union gives -1, and then nothing is edited.
            int index = ed.getMol().getGraphUnion().indexOf(a);
            changed = index >= 0 && ed.edit(oneCmd, index);
        } else if (allCmd >= 0) {
            // allCmd -1 marks a command with no all variant, as for remove.
            changed = ed.edit(allCmd);
        } else {
            changed = false;
        }
        if (changed) {
            // The canvas is reset only after a change. The repaint and the control update always
            // run.
            canvas.reset();
            setScrollbars(true);
        }
        canvas.repaint();
        updateControls();
    }

    /**
     * Makes an S-group of the selection.
     *
     * @param type the editor command: {@link MolEditor#SGROUP_CREATE_SUP} (superatom, asks
     *             for its name), {@link MolEditor#SGROUP_CREATE_MUL} (asks for the multiplier)
     *             or one of the other SGROUP_CREATE_... commands (asks for the label)
     */
    public void doCreateGroup(int type) {
        MolEditor ed = getEditor();
        // Without a selection, only a warning is shown and no dialog opens.
        if (!ed.hasSelection()) {
            getErrorDisplay().warning("Select the atoms of the group first.", this);
            return;
        }
        String prompt = type == MolEditor.SGROUP_CREATE_SUP ? "Abbreviation:"
                : type == MolEditor.SGROUP_CREATE_MUL ? "Multiplier:" : "Label:";
        // Types from SGROUP_CREATE_SRU to SGROUP_CREATE_LSRU, by numeric value, get "n" as the
        // default label. All others start empty.
        String def = type >= MolEditor.SGROUP_CREATE_SRU && type <= MolEditor.SGROUP_CREATE_LSRU ? "n" : "";
        String label = (String) JOptionPane.showInputDialog(this, prompt, "Create group",
                JOptionPane.QUESTION_MESSAGE, null, null, def);
        // Cancel gives null, and then nothing is made.
        if (label != null) {
            createGroup(type, label.trim());
        }
    }

    /**
     * Makes an S-group of the selection.
     *
     * @param type  the SGROUP_CREATE_... command of the editor
     * @param label the name (superatom), multiplier (multiple group) or subscript
     * @return whether a group was made
     */
    public boolean createGroup(int type, String label) {
        // Without a selection, the editor is not called and false is returned.
        boolean made = getEditor().hasSelection() && getEditor().edit(type, groupProperty(type, label));
        if (made) {
            canvas.reset();
        }
        canvas.repaint();
        updateControls();
        return made;
    }

    /**
     * The property string the editor reads to create a group of the type: after a leading
     * bracket option (0: default brackets) the multiplier, or the polymer connectivity
     * (3 characters, head-to-tail) and subscript, or the subscript, with a charge location
     * digit at the end where the type has one.
     */
    static String groupProperty(int type, String label) {
        switch (type) {
        case MolEditor.SGROUP_CREATE_SUP:
        case MolEditor.SGROUP_CREATE_DAT:
        case MolEditor.RGROUP_CREATE:
            return label;
        case MolEditor.SGROUP_CREATE_MUL:
            // Only the digits of the label count, and none gives 2. Example: "x3" becomes "03",
            // and "" becomes "02".
            String n = label.replaceAll("[^0-9]", "");
            return "0" + (n.length() > 0 ? n : "2");
        case MolEditor.SGROUP_CREATE_COM:
        case MolEditor.SGROUP_CREATE_MIX:
        case MolEditor.SGROUP_CREATE_FOR:
        case MolEditor.SGROUP_CREATE_GENERIC:
        case MolEditor.SGROUP_CREATE_MER:
        case MolEditor.SGROUP_CREATE_MONOMER:
            // Example: label "A" becomes "0A0".
            return "0" + label + "0";
        default:
            // Example: label "n" becomes "0ht n".
            return "0ht " + label;
        }
    }

    /** Edits an S-group: its label (abbreviation or subscript). */
    public void openEditGroup(Sgroup sgroup) {
        if (sgroup == null) {
            return;
        }
        String old = sgroup.getSubscript();
        String label = (String) JOptionPane.showInputDialog(this, "Label:", "Edit group",
                JOptionPane.QUESTION_MESSAGE, null, null, old);
        // The label is compared untrimmed but stored trimmed. Cancel or an unchanged label does
        // nothing.
        if (label != null && !label.equals(old)) {
            sgroup.setSubscript(label.trim());
            getEditor().historize();
            canvas.repaint();
            updateControls();
        }
    }

    /**
     * Attaches data to the selection (a new data group of the selected atoms) or to the object
     * given (atom, bond or bracket: the dialog makes its group).
     */
    public void doAttachData(Object selection) {
        // No target, or a selection document, creates a new data group. Any other target gets data
        // attached.
        openDataDialog(selection, null, selection == null || selection instanceof beldetia.struc.MSelectionDocument
                ? MolEditor.SGROUP_CREATE_DAT : MolEditor.SGROUP_ATTACH_DATA);
    }

    /** Edits the data of a data S-group. */
    public void doEditData(DataSgroup dsg) {
        openDataDialog(dsg, dsg, MolEditor.SGROUP_EDIT_DAT);
    }

    private void openDataDialog(Object selection, DataSgroup dsg, int action) {
        DialogFactory f = (DialogFactory) MarvinModule.load("sketch.swing.AttachDataDialogFactoryImpl", this);
        if (f == null) {
            return;
        }
        f.setSketchPanel(this);
        Object dlg = f.createDialog();
        if (dlg instanceof AttachDataDialog) {
            AttachDataDialog d = (AttachDataDialog) dlg;
            d.setSelection(selection);
            d.setDataSgroup(dsg);
            d.setEditorAction(action);
        }
        if (dlg instanceof beldetia.marvin.uif.util.swing.AbstractDialog) {
            ((beldetia.marvin.uif.util.swing.AbstractDialog) dlg).open();
        }
        canvas.repaint();
        updateControls();
    }

    // ------------------------------------------------------------ pages

    private PageSettings getPageSettings() {
        MDocument doc = getEditor().getDocument();
        PageSettings ps = doc != null ? doc.getPageSettings() : null;
        // Null unless the document has page settings with multipage on. Every page command stops
        // on null.
        return ps != null && ps.isMultiPageEnabled() ? ps : null;
    }

    private int getPageCount(PageSettings ps) {
        // At least one page: 2 rows by 3 columns give 6, and a count of 0 gives 1.
        return Math.max(1, ps.getRowCount() * ps.getColumnCount());
    }

    /** Shows the given page (0 based) of a multipage document. */
    public void goToPage(int page) {
        PageSettings ps = getPageSettings();
        if (ps == null) {
            return;
        }
        // Clamped into the page range: with 6 pages, 9 becomes 5 and -1 becomes 0.
        page = Math.max(0, Math.min(getPageCount(ps) - 1, page));
        ps.setSelectedPage(page);
        MolEditor ed = getEditor();
        DPoint3 ul = ed.getSelectedMultipageCell();
        Point p = ed.getPainter().calcGP(ul.x, ul.y, ul.z);
        Point c = ed.getCorner();
        // calcGP gives the cell corner relative to the current view, so adding the current corner
        // puts that cell at the top left.
        ed.setCorner(new Point(p.x + c.x, p.y + c.y), false);
        setScrollbars(false);
        canvas.repaint();
        fireChangeEvent(new SketchChangeEvent(this, SketchChangeEvent.CONTEXT_CHANGED));
    }

    public void doFirstPage() {
        goToPage(0);
    }

    public void doPreviousPage() {
        PageSettings ps = getPageSettings();
        if (ps != null) {
            goToPage(ps.getSelectedPage() - 1);
        }
    }

    public void doNextPage() {
        PageSettings ps = getPageSettings();
        if (ps != null) {
            goToPage(ps.getSelectedPage() + 1);
        }
    }

    public void doLastPage() {
        PageSettings ps = getPageSettings();
        if (ps != null) {
            goToPage(getPageCount(ps) - 1);
        }
    }

    /** Asks for a page number and shows that page. */
    public void doGoToPageFromMenu() {
        PageSettings ps = getPageSettings();
        if (ps == null) {
            return;
        }
        String s = JOptionPane.showInputDialog(this, "Page (1-" + getPageCount(ps) + "):",
                String.valueOf(ps.getSelectedPage() + 1));
        if (s != null) {
            try {
                // The dialog counts from 1 and the pages from 0, so "3" shows index 2.
                goToPage(Integer.parseInt(s.trim()) - 1);
            } catch (NumberFormatException e) {
                getErrorDisplay().warning("Not a page number: " + s, this);
            }
        }
    }

    /** Page Up: the previous page of a multipage document, else a view up. */
    public void pageUp() {
        if (getPageSettings() != null) {
            doPreviousPage();
        } else {
            // Scrolls by 90 percent of the canvas height, e.g. 450 of 500 pixels.
            scroll(0, -canvas.getHeight() * 9 / 10);
        }
    }

    /** Page Down: the next page of a multipage document, else a view down. */
    public void pageDown() {
        if (getPageSettings() != null) {
            doNextPage();
        } else {
            scroll(0, canvas.getHeight() * 9 / 10);
        }
    }

    // ------------------------------------------------------------ MolPanel

    public String getAppletInfo() {
        return "Sketcher panel " + mver;
    }

    public void updateBounds() {
        setScrollbars(false);
        repaintMols();
    }

    public void repaintMolComponent(int i) {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /** Repaints the canvas (also called by MolPanel while the panel is being built). */
    protected void repaintMols() {
        if (canvas != null) {
            // The background is passed to the painter before every repaint, so a changed
            // background shows at once.
            canvas.getPainter().setBackground(getMolbg());
            canvas.repaint();
        }
    }

    public String getHelpSetLocation() {
        return null;
    }

    protected String getHelpPropertyName() {
        return "sketchHelp";
    }

    protected String getQuickHelpPropertyName() {
        return "sketchQuickHelp";
    }

    public void addRecentFileToUserSettings(File file0) {
        getUserSettings().addToSketchRecentFileList(file0);
    }

    public void setSaveCwdToUserSettings(File saveCwd) {
        if (saveCwd != null) {
            getUserSettings().setSketchSaveWorkingDir(saveCwd.getPath());
        }
    }

    public void setLoadCwdToUserSettings(File loadCwd) {
        if (loadCwd != null) {
            getUserSettings().setSketchLoadWorkingDir(loadCwd.getPath());
        }
    }

    public File getSaveCwdFromUserSettings() {
        return getUserSettings().getSketchSaveWorkingDir();
    }

    public File getLoadCwdFromUserSettings() {
        return getUserSettings().getSketchLoadWorkingDir();
    }

    public Color getDefaultMolbg() {
        Color c = getCleanDim() == 3 ? getUserSettings().getSketchMolbg3d() : getUserSettings().getSketchMolbg2d();
        // White when the settings hold no color for the current dimension.
        return c != null ? c : Color.white;
    }

    public void setDefaultMolbg(Color molbg) {
        if (getCleanDim() == 3) {
            setSketchMolbg3d(molbg);
        } else {
            setSketchMolbg2d(molbg);
        }
    }

    protected String getDefaultImplicitHPropertyName() {
        return "sketchImplicitH";
    }

    public String getDefaultImplicitH() {
        return getUserSettings().getSketchImplicitH();
    }

    public void setDefaultImplicitH(String impH) {
        setSketchImplicitH(impH);
    }

    public String getDefaultAnyBond() {
        return getUserSettings().getSketchAnyBond();
    }

    public String getDefaultAnyBondPropertyName() {
        return "sketchAnyBond";
    }

    public void setCarbonVisibility(String cv) {
        carbonVisibility = cv;
        // Also written to the user settings, not only kept in this panel.
        getUserSettings().setSketchCarbonVisibility(cv);
        painterCommon.setCarbonVisibility(cv);
        repaintMols();
    }

    public String getCarbonVisibility() {
        return carbonVisibility;
    }

    public String getDefaultCarbonVisibilityPropertyName() {
        return "sketchCarbonVisibility";
    }

    public Color getAtomSetColor(int sequenceNo) {
        return painterCommon.getAtomSetColor(sequenceNo);
    }

    /** The sketcher has no transform mode to step through: the editing mode stays. */
    protected void nextTransformMode() {
        backToSketching(true);
    }

    public void setDefaultNavmode(String navmode) {
        if (getCleanDim() == 3) {
            setViewNavmode3d(navmode);
        } else {
            setViewNavmode2d(navmode);
        }
    }

    public String getDefaultRendering() {
        return getCleanDim() == 3 ? getUserSettings().getSketchRendering3d() : getUserSettings().getSketchRendering2d();
    }

    public void setDefaultRendering(String rendering) {
        if (getCleanDim() == 3) {
            setSketchRendering3d(rendering);
        } else {
            setSketchRendering2d(rendering);
        }
    }

    public String getDefaultRenderingPropertyName() {
        return getCleanDim() == 3 ? "sketchRendering3D" : "sketchRendering2D";
    }

    public String getProgName() {
        return "Sketch";
    }

    public String getAboutPath() {
        return null;
    }

    /**
     * Fills the help menu: help contents, quick help (if visible), licenses and the about
     * box; a given action listener is also told of each choice.
     */
    public void makeHelpMenu(Container helpMenu, boolean isQuickHelpVisible, Object actionListener) {
        java.util.ResourceBundle res = getResourceBundle(CommonActions.class.getName());
        List<MAction> items = new ArrayList<MAction>();
        items.add(new HelpAction(res, this, HELP_CONTENTS));
        if (isQuickHelpVisible) {
            items.add(new HelpAction(res, this, HELP_QUICKHELP));
        }
        items.add(new HelpAction(res, this, HELP_LICENSES));
        items.add(new HelpAction(res, this, HELP_ABOUTJVM));
        for (MAction a : items) {
            JMenuItem it = new JMenuItem(a);
            // The panel itself is not added as a listener. Any other ActionListener hears every
            // item.
            if (actionListener instanceof java.awt.event.ActionListener && actionListener != this) {
                it.addActionListener((java.awt.event.ActionListener) actionListener);
            }
            helpMenu.add(it);
        }
    }

    protected String getDefaultColorSchemePropertyName() {
        return "sketchColorScheme";
    }

    public String getDefaultColorScheme() {
        return getUserSettings().getSketchColorScheme();
    }

    public void setDefaultColorScheme(String colorScheme) {
        setSketchColorScheme(colorScheme);
    }

    /** Reading disabled (by security): the commands that open files are switched off. */
    protected void checkReadEnableActions(boolean allowed) {
        if (guiModule != null) {
            String[] ids = {"open", "openImage", "recentFiles"};
            // Actions the module lacks are skipped.
            for (int i = 0; i < ids.length; i++) {
                javax.swing.Action a = guiModule.getActions().getAction(ids[i]);
                if (a != null) {
                    a.setEnabled(allowed);
                }
            }
        }
    }

    protected void setMarvinCursor(Cursor cursor) {
        if (canvas != null) {
            // Set on both the canvas and the panel, since the canvas carries its own cursor.
            canvas.setCursor(cursor);
        }
        setCursor(cursor);
    }
}
