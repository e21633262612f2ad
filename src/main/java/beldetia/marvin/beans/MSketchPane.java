package beldetia.marvin.beans;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;
import beldetia.marvin.sketch.swing.actions.ZoomTool;
import beldetia.marvin.sketch.swing.actions.graphics.AbstractGraphicsAction;
import beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogImpl;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.support.BundleBasedConfigurer;
import beldetia.marvin.uif.builder.DefaultModuleConfiguration;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.Configurer;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JToolBar;

/**
 * The sketcher as a JavaBean: a {@link SketchPanel} with the menu bar, toolbars and popups of
 * the sketcher GUI module (<code>resources/sketch-gui.xml</code>, labels in
 * <code>resources/SketchGUI.properties</code>). The menu bar sits in the pane's own root pane
 * until a window takes it over ({@link #setJMenuBar}). The actions named in the module are
 * created by class name and given the panel; the ones without a class are made here from the
 * panel's operations.
 */
public class MSketchPane extends MarvinPane implements KeyListener {
    private static final long serialVersionUID = 1L;

    /** Version of the sketcher. */
    public static final String VERSION = VersionInfo.MARVIN_VERSION;

    /** The sketcher GUI module configuration. */
    public static final String GUI_CONFIG = "/beldetia/marvin/beans/resources/sketch-gui.xml";

    /** Labels, tooltips and accelerators of the GUI module. */
    public static final String GUI_BUNDLE = "beldetia.marvin.beans.resources.SketchGUI";

    /** Actions "element.X" of the module draw element X. */
    private static final String ELEMENT_PREFIX = "element.";

    /** Actions "draw.X" of the module draw graphical objects. */
    private static final String DRAWING_PREFIX = "draw.";

    /** The drawing tools: action ID after the prefix, name of the sketch mode. */
    private static final String[][] DRAWING_TOOLS = {
        {"line", "LineSM"},
        {"arrow", "ArrowSM$Regular"},
        {"twoHeadedArrow", "ArrowSM$TwoHeaded"},
        {"reactionArrow", "ArrowSM$RegularReaction"},
        {"rectangle", "RectangleSM"},
        {"roundedRectangle", "RoundedRectangleSM"},
        {"polyline", "PolylineSM"},
    };

    private final SketchPanel sketchPanel;
    private final JRootPane innerRoot;
    /**
     * These three fields are transient. readObject makes new listener lists, and initGUI runs
     * again once the stream is fully read.
     */
    private transient GUIModule guiModule;
    private transient Vector<ActionListener> actionListeners = new Vector<ActionListener>();
    private transient Vector<MenuBarChangeListener> menuBarListeners = new Vector<MenuBarChangeListener>();
    /**
     * This is serialized with the pane, so a read pane keeps the exit confirmation setting.
     */
    private boolean confirmExit = true;

    /** A sketcher with the stored user settings. */
    public MSketchPane() {
        this(null);
    }

    /**
     * A sketcher using the given settings (shared with other sketchers); null loads the stored
     * user settings.
     */
    public MSketchPane(UserSettings userSettings) {
        setLayout(new BorderLayout());
        sketchPanel = new SketchPanel(null, userSettings);
        innerRoot = new JRootPane();
        innerRoot.getContentPane().setLayout(new BorderLayout());
        innerRoot.getContentPane().add(sketchPanel, BorderLayout.CENTER);
        // the status bar: the structure checker's findings after each edit
        innerRoot.getContentPane().add(CheckerStatusbarComponent.getInstance(sketchPanel), BorderLayout.SOUTH);
        add(innerRoot, BorderLayout.CENTER);
        // This runs last, once the panel and inner root pane exist, because initGUI puts the menu
        // bar into innerRoot and hands guiModule to the panel.
        initGUI();
    }

    /**
     * The GUI module and the listeners are not serialized: a pane read from an object stream
     * makes its menus, toolbars and actions again once the whole stream is read.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        actionListeners = new Vector<ActionListener>();
        menuBarListeners = new Vector<MenuBarChangeListener>();
        // A validation callback runs after the whole object graph is read. By then sketchPanel and
        // innerRoot are fully restored, so initGUI can use them.
        in.registerValidation(() -> initGUI(), 0);
    }

    /** Makes the GUI module and puts its menu bar and toolbars on the pane. */
    private void initGUI() {
        guiModule = createGUIModule(sketchPanel);
        // The pane's actions replace the module's placeholders before the toolbar and menu bar are
        // requested below.
        registerPaneActions(guiModule.getActions());
        addZoomTool();
        sketchPanel.setGUIModule(guiModule);
        innerRoot.setJMenuBar(guiModule.getMenuBar());
        // Only a change of the active registry rebuilds the GUI; other configuration properties
        // are ignored.
        guiModule.getConfiguration().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("activeRegistry".equals(evt.getPropertyName())) {
                    guiChanged();
                }
            }
        });
    }

    /**
     * Reads the sketcher GUI module and makes the GUI of one panel from it: every action it
     * creates is handed the panel (when {@link SketchPanelAware}), and the labels come from
     * the module's bundle.
     * @throws IllegalStateException if the configuration cannot be read
     */
    public static GUIModule createGUIModule(final SketchPanel panel) {
        DefaultModuleConfiguration conf = new DefaultModuleConfiguration();
        // This throws MissingResourceException before the configuration is opened if the bundle is
        // absent.
        ResourceBundle res = getResourceBundle(GUI_BUNDLE);
        InputStream in = MSketchPane.class.getResourceAsStream(GUI_CONFIG);
        // getResourceAsStream gives null rather than throwing when the resource is absent.
        if (in == null) {
            throw new IllegalStateException(GUI_CONFIG + " not found");
        }
        try {
            conf.load(in, res);
        } catch (ConfigurationException ex) {
            throw new IllegalStateException("Cannot read " + GUI_CONFIG, ex);
        } finally {
            // The configuration is already loaded or has failed by now, so a failure to close the
            // stream is ignored.
            try {
                in.close();
            } catch (IOException ex) {
            }
        }
        GUIModule module = new GUIModule(conf);
        // Every action the module creates passes through here. Actions that are not
        // SketchPanelAware are left as they are.
        module.addConfigurer(new Configurer() {
            public void configure(Object action) {
                if (action instanceof SketchPanelAware) {
                    ((SketchPanelAware)action).setSketchPanel(panel);
                }
            }
        });
        module.getActions().addConfigurer(new BundleBasedConfigurer(res));
        return module;
    }

    /**
     * Puts the actions the module names without a class: the ones of the common molecule panel
     * operations, undo/redo of the editor, the element buttons and the periodic table, and
     * closing the pane.
     */
    private void registerPaneActions(ActionRegistry reg) {
        // The common actions act on this pane's panel.
        CommonActions common = new CommonActions(sketchPanel, null, null);
        register(reg, "copy", common.getCopyAction());
        register(reg, "cut", common.getCutAction());
        register(reg, "saveImage", common.getSaveImageAction());
        register(reg, "source", common.getSource());
        register(reg, "clean2d", common.getClean2dAction());
        register(reg, "clean3d", common.getClean3dAction());
        register(reg, "clean3dMenu", new Clean3DMenuAction(common));
        register(reg, "resetView", common.getResetViewAction());
        register(reg, "addH", common.getHydrogenizeAction());
        register(reg, "removeH", common.getDehydrogenizeAction());
        final Action undo = new PaneAction() {
            void run() {
                sketchPanel.doUndo();
            }
        };
        final Action redo = new PaneAction() {
            void run() {
                sketchPanel.doRedo();
            }
        };
        // The initial state comes from the editor. The listener below keeps it current after that.
        undo.setEnabled(getEditor().isUndoEnabled());
        redo.setEnabled(getEditor().isRedoEnabled());
        // the panel tells after each edit whether undo and redo are possible
        sketchPanel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("undoEnabled".equals(evt.getPropertyName())) {
                    // A null or non-Boolean new value disables the action.
                    undo.setEnabled(Boolean.TRUE.equals(evt.getNewValue()));
                } else if ("redoEnabled".equals(evt.getPropertyName())) {
                    redo.setEnabled(Boolean.TRUE.equals(evt.getNewValue()));
                }
            }
        });
        register(reg, "undo", undo);
        register(reg, "redo", redo);
        register(reg, "zoomToFit", new PaneAction() {
            void run() {
                sketchPanel.zoomToFit();
            }
        });
        register(reg, "selectAll", new PaneAction() {
            void run() {
                sketchPanel.doSelectAll();
            }
        });
        register(reg, "save", new PaneAction() {
            void run() {
                sketchPanel.doSave();
            }
        });
        register(reg, "saveAs", new PaneAction() {
            void run() {
                sketchPanel.doSaveAs();
            }
        });
        register(reg, "about", new PaneAction() {
            void run() {
                sketchPanel.doHelp(4);
            }
        });
        // Every "element.X" ID gets an action that selects X. For example, "element.C" selects the
        // group "C".
        String[] ids = reg.getActionIDs();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].startsWith(ELEMENT_PREFIX)) {
                final String symbol = ids[i].substring(ELEMENT_PREFIX.length());
                register(reg, ids[i], new PaneAction() {
                    void run() {
                        sketchPanel.selectAbbrevGroup(symbol);
                    }
                });
            }
        }
        // Each tool is registered as "draw." plus its ID, drawing in its sketch mode. For example,
        // "draw.line" uses "LineSM".
        for (int i = 0; i < DRAWING_TOOLS.length; i++) {
            register(reg, DRAWING_PREFIX + DRAWING_TOOLS[i][0],
                    new AbstractGraphicsAction(sketchPanel, DRAWING_TOOLS[i][1]));
        }
        register(reg, "periodicTable", new PaneAction() {
            void run() {
                // An enclosing dialog is preferred as the owner of the periodic table. Without
                // one, the panel's frame is used.
                Dialog d = sketchPanel.getParentDialog();
                PeriodicSystemDialogImpl dlg = d != null
                        ? new PeriodicSystemDialogImpl(d, sketchPanel)
                        : new PeriodicSystemDialogImpl(sketchPanel.getParentFrame(), sketchPanel);
                dlg.open();
            }
        });
        register(reg, "close", new PaneAction() {
            void run() {
                // This goes only to the pane's own listeners (actionListeners), not to the
                // panel's. The ID is 0 and the command is "close".
                fireActionEvent(new ActionEvent(MSketchPane.this, 0, "close"));
            }
        });
    }

    /**
     * Structure > Clean 3D: cleaning, its options and the choice of a conformer; made when the
     * menu is first built, once the actions have their shortcuts.
     */
    private static class Clean3DMenuAction extends AbstractAction implements ComponentProvider.MenuItemProvider {
        private final CommonActions common;
        private JMenu menu;

        Clean3DMenuAction(CommonActions common) {
            // The menu takes its label from the Clean 3D action.
            super((String) common.getClean3dAction().getValue(Action.NAME));
            this.common = common;
        }

        public JMenuItem getMenuItem() {
            // The submenu is built on the first call and then cached. Later calls return the same
            // menu with its items.
            if (menu == null) {
                menu = new JMenu((String) getValue(Action.NAME));
                common.addClean3DMenuItems(menu, false);
            }
            return menu;
        }

        /**
         * Nothing happens here: the provided item is a submenu, and its items carry the commands.
         */
        public void actionPerformed(ActionEvent e) {
        }
    }

    /** Replaces the placeholder of a class-less action; a missing action keeps it. */
    private static void register(ActionRegistry reg, String id, Action a) {
        // A null action leaves the placeholder registered under the ID.
        if (a != null) {
            // The category is read before removal so the replacement stays in the same menu or
            // toolbar group.
            String category = reg.getActionCategoryID(id);
            reg.remove(id);
            // The menu command stays the action's ID, as for the created actions.
            a.putValue(Action.ACTION_COMMAND_KEY, id);
            reg.register(id, category, a);
        }
    }

    /** An action of the pane: runs on the panel. */
    private abstract static class PaneAction extends AbstractAction {
        abstract void run();

        public void actionPerformed(ActionEvent e) {
            run();
        }
    }

    /** Puts the zoom box at the end of the "general" toolbar. */
    private void addZoomTool() {
        JToolBar general = guiModule.getToolBar("general");
        // Without a "general" toolbar, no zoom box is added.
        if (general != null) {
            general.addSeparator();
            general.add(new ZoomTool(sketchPanel).getTool());
        }
    }

    /** The active GUI configuration changed: the menu bar is rebuilt and announced. */
    private void guiChanged() {
        JMenuBar mb = guiModule.getMenuBar();
        addZoomTool();
        sketchPanel.setGUIModule(guiModule);
        // With no listener, the pane shows the new bar itself. Otherwise the listeners (such as a
        // window that took the bar over) get it, and innerRoot is left unchanged.
        if (menuBarListeners.isEmpty()) {
            innerRoot.setJMenuBar(mb);
            innerRoot.validate();
        } else {
            for (int i = 0; i < menuBarListeners.size(); i++) {
                menuBarListeners.get(i).menuBarChanged(mb);
            }
        }
    }

    public MolPanel getMolPanel() {
        return sketchPanel;
    }

    /** The GUI module of the pane (actions, menus, toolbars, popups). */
    public GUIModule getGUIModule() {
        return guiModule;
    }

    public JMenuBar getJMenuBar() {
        return innerRoot.getJMenuBar();
    }

    /** Sets the menu bar shown in the pane; null when a window shows it instead. */
    public void setJMenuBar(JMenuBar mb) {
        innerRoot.setJMenuBar(mb);
        innerRoot.validate();
    }

    public void addMenuBarChangeListener(MenuBarChangeListener l) {
        // A listener already added is not added twice.
        if (!menuBarListeners.contains(l)) {
            menuBarListeners.addElement(l);
        }
    }

    public void removeMenuBarChangeListener(MenuBarChangeListener l) {
        menuBarListeners.removeElement(l);
    }

    /** Listeners get the panel's action events and "close" when the user closes the pane. */
    public void addActionListener(ActionListener l) {
        // The pane's list ignores duplicates, but the listener is passed to the panel on every
        // call.
        if (!actionListeners.contains(l)) {
            actionListeners.addElement(l);
        }
        sketchPanel.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        actionListeners.removeElement(l);
        sketchPanel.removeActionListener(l);
    }

    private void fireActionEvent(ActionEvent e) {
        // Dispatch runs over a copy, so a listener may add or remove listeners while handling the
        // event.
        ActionListener[] ls = actionListeners.toArray(new ActionListener[0]);
        for (int i = 0; i < ls.length; i++) {
            ls[i].actionPerformed(e);
        }
    }

    /** The listener also gets the panel's property changes ("file", "directory", ...). */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        super.addPropertyChangeListener(l);
        // JComponent's constructor may call this before the panel exists.
        if (sketchPanel != null) {
            sketchPanel.addPropertyChangeListener(l);
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        super.removePropertyChangeListener(l);
        // The null check has the same reason as in addPropertyChangeListener.
        if (sketchPanel != null) {
            sketchPanel.removePropertyChangeListener(l);
        }
    }

    // --- key events of the window go to the panel

    public void keyPressed(KeyEvent e) {
        sketchPanel.keyPressed(e);
    }

    public void keyReleased(KeyEvent e) {
        sketchPanel.keyReleased(e);
    }

    public void keyTyped(KeyEvent e) {
        sketchPanel.keyTyped(e);
    }

    // --- the structure

    public Molecule getMol() {
        return sketchPanel.getMol();
    }

    /** The structure in the given format (e.g. "mol", "mrv", "smiles"). */
    public String getMol(String fmt) {
        return sketchPanel.getMol(fmt);
    }

    public void setMol(Molecule m) {
        sketchPanel.setMol(m);
    }

    /** Loads the structure given as molecule text or URL. */
    public void setMol(String s) {
        sketchPanel.setMol(s);
    }

    /** Loads the file in the given format (null: recognized). */
    public void setMol(File f, String format) {
        sketchPanel.setMol(f, format);
    }

    public MDocument getDocument() {
        // Only the panel's first document (index 0) is returned.
        return sketchPanel.getDocument(0);
    }

    public void setDocument(MDocument doc) {
        sketchPanel.setDocument(doc);
    }

    public boolean isLoadedMolModified() {
        return sketchPanel.isLoadedMolModified();
    }

    public UserSettings getUserSettings() {
        return sketchPanel.getUserSettings();
    }

    public File getDirectory() {
        return sketchPanel.getDirectory();
    }

    public void setDirectory(File dir) {
        sketchPanel.setDirectory(dir);
    }

    public void showFileOpenDialog() {
        sketchPanel.doOpen();
    }

    public void showErrorDialog(String message, Throwable t) {
        sketchPanel.getErrorDisplay().error(message, t);
    }

    public void beginHourglass() {
        sketchPanel.beginHourglass();
    }

    public void endHourglass() {
        sketchPanel.endHourglass();
    }

    // --- closing

    public boolean isConfirmExit() {
        return confirmExit;
    }

    /** Whether closing asks to save a modified structure. */
    public void setConfirmExit(boolean b) {
        confirmExit = b;
    }

    public boolean isSaveIniEnabled() {
        return sketchPanel.isSaveIniEnabled();
    }

    /** Whether closing the last sketcher saves the user settings. */
    public void setSaveIniEnabled(boolean b) {
        sketchPanel.setSaveIniEnabled(b);
    }

    /**
     * Asks whether a modified structure should be saved (when exit confirmation is on): true
     * means the user canceled closing. Yes saves the structure first.
     */
    public boolean isExitCanceled() {
        // A cancel from the panel's own check wins before any question is asked.
        if (sketchPanel.isExitCanceled()) {
            return true;
        }
        if (!confirmExit || !sketchPanel.isLoadedMolModified()) {
            return false;
        }
        int ans = JOptionPane.showConfirmDialog(this, "Save the changes of the structure?",
                "MarvinSketch", JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (ans == JOptionPane.YES_OPTION) {
            // Closing goes ahead once doSave returns.
            sketchPanel.doSave();
            return false;
        }
        // Cancel, or closing the dialog without an answer, counts as canceled.
        return ans != JOptionPane.NO_OPTION;
    }

    /** Releases the panel (saving the user settings if it is the last one) and the GUI. */
    public void exit() {
        // The panel is released before the GUI module is disposed.
        sketchPanel.exit();
        guiModule.dispose();
    }

    // --- properties

    public boolean isExperimentalEnabled() {
        // This reads and writes the panel's field directly, with no setter involved.
        return sketchPanel.experimentalEnabled;
    }

    public void setExperimentalEnabled(boolean b) {
        sketchPanel.experimentalEnabled = b;
    }

    public int getDebug() {
        return sketchPanel.getDebug();
    }

    public void setDebug(int d) {
        sketchPanel.setDebug(d);
    }

    public double getScale() {
        return sketchPanel.getScale();
    }

    public void setScale(double s) {
        sketchPanel.setScale(s);
    }

    private MolEditor getEditor() {
        return sketchPanel.getEditor();
    }

    /** Sticking distance of dragged atoms, in C-C bond lengths. */
    public double getStickdst() {
        return getEditor().getStickdst();
    }

    public void setStickdst(double d) {
        getEditor().edit(MolEditor.SETSTICKDST, d);
    }

    /** Merge distance of atoms, in C-C bond lengths. */
    public double getMergedst() {
        return getEditor().getMergedst();
    }

    public void setMergedst(double d) {
        getEditor().edit(MolEditor.SETMERGEDST, d);
    }

    /** Undo depth. */
    public int getUndo() {
        return getEditor().getUndo();
    }

    public void setUndo(int n) {
        getEditor().setUndo(n);
    }

    public boolean isReactionSupport() {
        return getEditor().isReactionSupported();
    }

    public void setReactionSupport(boolean b) {
        getEditor().setReactionSupported(b);
    }

    public boolean isBondDraggedAlong() {
        return getEditor().isBondDraggedAlong();
    }

    public void setBondDraggedAlong(boolean b) {
        // The flag is set on both the panel and its editor. The getter reads it from the editor.
        sketchPanel.setBondDraggedAlong(b);
        getEditor().setBondDraggedAlong(b);
    }

    public boolean isValenceErrorVisible() {
        // The getter reads the user settings, while the setter goes through the panel.
        return getUserSettings().isValenceErrorVisible();
    }

    public void setValenceErrorVisible(boolean b) {
        sketchPanel.setValenceErrorVisible(b);
    }

    public boolean isReactionErrorVisible() {
        return getUserSettings().isReactionErrorVisible();
    }

    public void setReactionErrorVisible(boolean b) {
        sketchPanel.setReactionErrorVisible(b);
    }
}
