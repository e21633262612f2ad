/*
 * Base Swing panel for molecule viewing and editing panels. It holds the display option bit field
 * in painterCommon, a parameter map with lower-cased keys, the user settings, a loader queue, the
 * registered auxiliary windows and a wait-cursor count. The constructor wires up settings,
 * listeners and transient state; init(0) reads parameters through molInit, and init(1) calls
 * molStart. A load goes from startLoader into the loaders queue, and molLoaderFinished runs each
 * loader a second time on the event queue, where its hourglass is released. Display setters change
 * painterCommon, then fireDispoptsChange fires events against the old value and
 * changeUserDispoptsProperties copies the changes into the settings; beginHourglass and
 * endHourglass must be paired.
 */
package beldetia.marvin.common.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseManager;
import beldetia.license.LicenseManagerGUI;
import beldetia.license.LicenseThread;
import beldetia.marvin.common.MDocPasteListener;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.modules.LoadSave;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.ColorParser;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MFontProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MStringProp;
import beldetia.util.ImageExportUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Subclasses supply molecule access by index, repainting, per-mode default names and values,
 * cursor display, and the clean, update and conformer actions. This class keeps the shared state
 * those rely on and routes parameters, loaders and settings to them.
 */
public abstract class MolPanel extends JPanel implements
    DispOptConsts,
    HourglassHandler,
    CallbackIface,
    KeyListener, ActionListener,
    PropertyChangeListener, ParentPanelIface, MolLoader.Handler {
    /**
     * Transient fields are left out of serialization; readObject rebuilds them through
     * initTransient and then restores window visibility from vframes.
     */
    private static final long serialVersionUID = -19578023165217718L;

    public static final String mver = VersionInfo.MARVIN_VERSION;

    /**
     * doHelp(int) compares its argument to the literals 0, 1, 2 and 4, which hold the same values
     * as these constants.
     */
    public static final int HELP_CONTENTS  = 0;
    public static final int HELP_QUICKHELP = 1;
    public static final int HELP_LICENSES  = 2;
    public static final int HELP_ABOUTJVM  = 4;

    public static final int LS_FILE     = 0;
    public static final int LS_FMT      = 1;
    public static final int LS_CMD      = 2;
    public static final int LS_MOL      = 3;
    public static final int LS_MOLCOUNT = 4;

    /** MolPanel and its decendants read their resources from this ResourceBundle. */
    public static final ResourceBundle GRESOURCES =
        MolPanel.getResourceBundle("beldetia.marvin.common.swing.MolPanel");

    /**
     * Applied to the panel itself during init level 0.
     */
    private static Font normalFont = new Font("SansSerif", Font.PLAIN, 12);
    /**
     * Returned by getSmallFont; it is static, so every panel shares it.
     */
    private static Font smallFont = new Font("SansSerif", Font.PLAIN, 10);

    // lock for hourglass handling and molecule modifications
    private transient Object molPanelLock;
    /**
     * Set by the static block when a plugin configuration stream can be opened; pluginsAvailable
     * also accepts a "toolfiles" parameter in its place.
     */
    private static boolean isPluginsConfigExists = false;
    // false if the security manager denies writing files
    private boolean writeEnabled = true;
    /**
     * Read by arePopupMenusEnabled and changed only through setPopupMenusEnabled, which also
     * records it as a parameter and fires an event.
     */
    private boolean popupMenusEnabled = true;
    /** The toolsMenu is the parent menu of the Plugins */
    private transient JMenu toolsMenu = null;

    /** Set from the "devel" parameter, enables experimental features. */
    public boolean experimentalEnabled = false;
    /**
     * Dimension that molLoaded uses when cleaning, also written to the "dimension" user setting;
     * getCleanOpts picks the 3D options only for the value 3, and any other value gets the 2D
     * options.
     */
    private int cleanDim = 2;
    /**
     * Holds the display option bit field and the painting settings. Display setters write here
     * first, so fireDispoptsChange can compare the saved old value with the current one.
     */
    public final MolPainterCommon painterCommon = new MolPainterCommon();

    /**
     * Current molecule background; setMolbg repaints only when the new color differs from the
     * previous one.
     */
    private Color molbg = Color.white;
    /**
     * Set to true by doSetColorScheme only when the chosen scheme index differs from the one
     * already in the bit field.
     */
    protected boolean colorSchemeChangedFromGUI = false;
    /**
     * Created on demand by createVecs. The constructor's addPropertyChangeListener call creates
     * it, so methods that use it without a null check rely on construction having finished. Its
     * events carry this panel as their source.
     */
    public PropertyChangeSupport changeListeners = null;
    protected List<MDocPasteListener> pasteListeners =
        new ArrayList<MDocPasteListener>();
    /**
      * init is done in several phases
      */
    protected int initlevel = 0;
    /**
     * Null outside an applet; resource lookup, help display, URL resolution, status text and
     * scripting all branch on it.
     */
    protected JApplet applet = null;

    /**
     * Created in the constructor; destroy sets it to null.
     */
    protected ErrorDisplay errorDisplay;

    /**
     * Help module loaded by doHelp(Window); stays null when the help library is missing or the
     * module has no help set.
     */
    protected CallbackIface helpModule = null;
    /**
     * Set on the first doHelp(Window) attempt, whether it succeeds or not, so doHelp(Window) does
     * not try to load the module again.
     */
    protected boolean javaHelpRequested = false;
    protected boolean autoScale = false;
    /**
     * Bond length tolerance passed to the bond regeneration dialog and read back from it by
     * regenBonds, together with guessBonds and maxBonds.
     */
    protected double bondFudge = 1.12;
    protected boolean guessBonds = false;
    /**
     * One limit per entry, all set to Integer.MAX_VALUE in the constructor; regenBonds replaces
     * the whole array with the one the dialog returns.
     */
    protected int[] maxBonds = new int[256];
    /**
     * addMenuBarChangeListener skips listeners that are already present.
     */
    protected Vector menuBarChangeListeners = new Vector();
    /**
     * A listener added after the plugin actions exist is also attached to each of them.
     */
    protected List<ActionListener> actionListeners =
        new ArrayList<ActionListener>();
    /**
     * Fallbacks for getHelpURL and getQuickHelpURL when the help parameters name no resource.
     */
    protected URL defaultHelpURL = null;
    protected URL defaultQuickHelpURL = null;
    protected transient boolean isSavedBeforeExit = false;

    /**
     * Set only when the panel is constructed with a MolPanel parent. Such a child shares the
     * parent's applet and, unless it is given its own, the parent's user settings. For a child,
     * getParameter does not fall back to applet values for "mol" and "cell..." names.
     */
    private MolPanel parentMolPanel;
    /**
     * Loaders that are waiting or running; every access is made under synchronized(loaders).
     * startLoader starts a new thread only while fewer than two are alive.
     */
    private transient List<MolLoader> loaders;
    /**
     * Import conversion set from the "importConv" parameter: a positive value calls
     * aromatize(true) on each loaded molecule, a negative value calls aromatize(false), and zero
     * leaves the molecule alone.
     */
    private int autoAromatize = 0;
    /**
     * Uses the same sign rule as autoAromatize, applied through hydrogenize(boolean) in molLoaded.
     */
    private int autoHydrogenize = 0;
    /**
     * When true, molLoaded cleans every loaded molecule, not only those with dimension 0.
     */
    private boolean autoClean = false;
    /**
     * Parameter map with lower-cased keys, filled from the user settings, setProperties and
     * changeProperty; getParameter reads it before any applet parameter.
     */
    private Properties properties = new Properties();
    protected UserSettings userSettings;

    private boolean loadingEnabled = true;
    /**
     * A nonzero value prints INIT and START traces; a value above zero also prints cache traffic
     * and some stack traces.
     */
    private int debug = 0;
    /**
     * Format name set by setFormat or the "molFormat" parameter; it starts as "DEFAULT".
     */
    private String molFormat = "DEFAULT";

    /**
     * Source editor window that editSource reuses; closeEditSource forgets it, so the next edit
     * builds a new one.
     */
    private CallbackIface edsrcwin = null;
    /**
     * Current molecule file. setFile keeps it null when given a directory and stores the directory
     * in moleculeDirectory instead.
     */
    private File moleculeFile = null;
    private File moleculeDirectory = null;

    /**
     * Created by whichever of the constructor and addPropertyChangeListener reaches it first;
     * every panel listener is also registered on it.
     */
    private SaveImageTool saveImageTool;
    /**
     * exit saves the user settings only while this is true; setSaveIniEnabled refuses to turn it
     * on for a child panel.
     */
    private boolean saveIniEnabled = false;

    /**
     * Load/save module created once by loadLoadSaveModule and then reused; its "savePerformed" and
     * "setFileFromLoadSave" callbacks update the panel's file.
     */
    private transient CallbackIface loadsave = null;
    private transient CallbackIface multiMoleculeSave = null;
    /**
     * Document-level GUI settings. getGlobalGUIProperties rebuilds this on each call, and
     * setGlobalGUIProperties applies a given container to this panel.
     */
    protected transient MPropertyContainer globalGUIProperties;
    /**
     * Maps each registered window to a visibility counter: 1 means shown, 0 or less means hidden.
     * startstop moves every counter up or down by one, capped at 1. Guarded by
     * synchronized(vframes).
     */
    private Map<Window, Integer> vframes = new HashMap<Window, Integer>();
    /**
     * Loaded molecules keyed by path. Filled in the first pass of molLoaderFinished for loadMols
     * ids, or for every path when cacheMols is on.
     */
    private Map<String, Molecule[]> molCache = new Hashtable<String, Molecule[]>();
    private boolean cacheMols = false;

    /**
     * Last cursor computed by initCursor; the helper thread in initCursor reads this field at the
     * moment it runs.
     */
    private Cursor cursor = null;
    /**
     * Indexed by the three-bit navigation mode field of the display options; filled by
     * initTransient.
     */
    protected transient Cursor navmodeCursors[];
    /**
     * Nesting depth of beginHourglass calls; getCurrentCursor shows the wait cursor while it is
     * above zero.
     */
    private int waitcount = 0;

    /**
     * Animation frame rate and delay; molInit resets them to 10 and 0 before reading the "animFPS"
     * and "animDelay" parameters.
     */
    private double animFPS;
    private double animDelay;

    /**
     * Plugin manager loaded by class name on demand; stays null when plugins are unavailable or
     * its "init" callback returns null.
     */
    private transient CallbackIface pluginManager = null;
    /**
     * Parallel arrays built by initPluginActions, one entry per plugin index, and used by
     * addToolsMenu.
     */
    private transient DelegatingAction[] pluginActions;
    private transient String[] pluginGroups;
    private transient char[] pluginGroupMnemonics;
    protected transient MarvinModule jscripter = null;

    /**
     * Escape character from the "escapeChar" parameter, 0 for none; getParameter and
     * createMStringTokenizer apply it.
     */
    private char escapeChar = 0;

    static {
        // the plugin configuration is looked up outside the jar first,
        // then among the resources; it only has to be openable
        InputStream is
            = new ExternalFileLoader("plugins/plugins.properties")
              .openFileOutJar();

        // Falls back to the bundled resource when no external plugin configuration is found.
        if (is == null)
            is = beldetia.marvin.util.Environment
                    .getResourceAsStream(MolPanel.class,
                                         "/xjars/plugins.properties");

        if (is != null)
            try {
                // The stream is only a probe: it is closed at once and its content is not read
                // here.
                is.close();
                isPluginsConfigExists = true;
            } catch (IOException e) {
                System.err.println(
                        "Error reading plugin configuration:\n/xjars/plugins.properties.");
            }

        // Runs once per class load, so it applies to every panel.
        ClipboardHandler.setWorkOnBackground(true);
    }

    /**
     * The parent decides the panel's role. Null or an applet gives a top-level panel that owns its
     * settings. A MolPanel gives a child that shares the parent's settings. Any other component
     * gives a standalone panel, which must be given non-null settings.
     */
    public MolPanel(Component parent, int cleanDim, UserSettings userSettings) {
        this.userSettings = userSettings;

        // Top-level panels register as owners; exit saves the settings only when exactly one owner
        // remains.
        if ((parent == null) || parent instanceof JApplet) {
            this.parentMolPanel = null;
            this.applet = (JApplet)parent;

            // A top-level panel that is given no settings makes its own.
            if (userSettings == null) {
                this.userSettings = new UserSettings();

                // outside an applet the stored user settings are loaded
                if (applet == null)
                    this.userSettings.tryToLoad();
            }

            this.userSettings.addOwner(this);
        }

        else if (parent instanceof MolPanel) {
            // A child becomes a listener of the shared settings rather than an owner, so its
            // propertyChange forwards their events to the child's own listeners.
            this.parentMolPanel = (MolPanel)parent;
            this.applet = parentMolPanel.getApplet();

            if (userSettings == null)
                this.userSettings = parentMolPanel.userSettings;

            this.userSettings.addPropertyChangeListener(this);
        }

        else {
            // Here the panel is neither owner nor listener, and userSettings must come from the
            // argument, since the lines below dereference it.
            parentMolPanel = null;
        }

        this.errorDisplay = new SwingErrorDisplay(this, applet, this);

        /* set properties as  userSettings */
        this.userSettings.addWithLCKeysTo(properties);
        this.cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

        // No entry has a bond limit until the regeneration dialog returns its own array.
        for (int i = 0; i < maxBonds.length; i++)
            maxBonds[i] = Integer.MAX_VALUE;
        
        // addPropertyChangeListener may already have created it.
        if (saveImageTool == null)
        	saveImageTool = new SaveImageTool(this, this, this);
        initActions();
        // initTransient must run before any loader, lock or cursor is used.
        initTransient();
        // setCleanDim also writes the "dimension" user setting.
        setCleanDim(cleanDim); 
        // This call also creates changeListeners through createVecs. The listener adds every
        // "file" change that carries a File, as fired by setFile, to the recent files list; a null
        // file fires the event but is skipped here.
        addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("file".equals(evt.getPropertyName()) &&
                        (evt.getNewValue() instanceof File)) {
                    addRecentFileToUserSettings((File)evt.getNewValue());
                }
            }
        });

        // exit releases these resources again when the panel has no parent panel.
        if (applet == null)
            ClipboardHandler.startPermanentResources();
    }

    /**
     * True only once the panel sits inside a Dialog window.
     */
    public boolean isParentWindowDialog() {
        return SwingUtilities.getWindowAncestor(this) instanceof Dialog;
    }

    /**
     * Null when the panel has no window yet or its window is not a Dialog; getParentFrame works
     * the same way for Frames.
     */
    public Dialog getParentDialog() {
        Window w = SwingUtilities.getWindowAncestor(this);

        return (w instanceof Dialog) ? (Dialog)w : null;
    }

    public Frame getParentFrame() {
        Window w = SwingUtilities.getWindowAncestor(this);

        return (w instanceof Frame) ? (Frame)w : null;
    }

    /**
     * Loads an image from the common images folder and waits for it through MediaTracker, so its
     * size is known before the hotspot is placed at the center. A 32 by 32 image gets the hotspot
     * (16, 16). Any failure returns null.
     */
    private Cursor loadCursor(String cursorName) {
        URL url =
            this.getClass().getResource("/beldetia/marvin/common/images/" +
                                        cursorName);
        Toolkit tk = this.getToolkit();
        Image cursorImage = tk.getImage(url);
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(cursorImage, 0);
        try {
            tracker.waitForAll();
            return tk.createCustomCursor(cursorImage,
                new Point(cursorImage.getWidth(null) / 2,
                          cursorImage.getHeight(null) / 2),
                          "custom");
        } catch (Exception e) {
            if (debug > 0) e.printStackTrace();
        }

        return null;
    }

    public MolPanel getParentMolPanel() {
        return parentMolPanel;
    }

    /**
      * every decendant class should overwrite this metod
      */
    public abstract String getAppletInfo();

    /**
      * All initalization, is done in two phase:
      * #1 general user intitalization
      * #2 molecule management initialization
      */
    public void init() {
        // Each call runs the next stage: the first call runs level 0, the second level 1, and
        // later calls only advance initlevel.
        init(initlevel);
    }

    /**
      * #1 general user initialization:
      * - read all static initial values from Applet's params
      * - notify the other modules
      * #2 start-up
      */
    public void init(int level) {
        // error stays null except for a number format failure, so only that case gets a message of
        // its own.
        Throwable throwable = null;
        String error = null;

        // Runs outside the try block because the debug level set here decides whether the stages
        // below print traces; createVecs makes changeListeners before any setter fires.
        switch (level) {
        case 0:

            // create all lazy objects:
            createVecs();
            this.setFont(normalFont);

            // the debug level is needed before molInit
            String val = getParameter("debug");

            if (val != null) {
                this.setDebug(Integer.parseInt(val));
            }

            break;
        }

        try {
            switch (level) {
            case 0:

                /* general user initialization */
                if (debug != 0) {
                    String name = this.getClass().getName();
                    // Short class name: for example "a.b.MolViewPane" gives "MolViewPane".
                    String nick = name.substring(name.lastIndexOf(".") + 1);
                    System.err.println("INIT " + nick);
                }

                // molInit reads the parameters; checkRead and checkWrite then enable or disable
                // actions according to the security manager's answer.
                molInit();
                checkRead();
                checkWrite();

                break;

            case 1:
                if (debug != 0) {
                    String name = this.getClass().getName();
                    String nick = name.substring(name.lastIndexOf(".") + 1);
                    System.err.println("START " + nick);
                }

                /* molecule management initialization */
                molStart();

                break;
            }
        } catch (NumberFormatException nfe) {
            error = "cannot read an applet parameter: \"" +
                nfe.getMessage() + "\" is not a number";
            throwable = nfe;
        } catch (Throwable e) {
            throwable = e;
        }

        // Any failure replaces the panel's children with the error report.
        if ((throwable != null)) {
            this.removeAll();
            errorDisplay.error(error, throwable);
        }

        // The level advances even after a failure, so a later init() moves on instead of repeating
        // the failed stage.
        this.initlevel = level + 1;
    }

    public Object getMolPanelLock() {
        // Created on demand if the field is still null.
        if (molPanelLock == null)
            this.molPanelLock = new Object();

        return molPanelLock;
    }

    /**
      * hide/show all vframes of a MolPanel or the Applet itself
      */
    public void startstop(boolean hide) {
        // start up the molecule(s)
        // loadMols is one or more molecule paths separated by commas
        String mols;

        // Loading is triggered only when showing. Each comma-separated path gets an id counting up
        // from 196608, and molLoaderFinished caches results for ids in [196608, 262144); for
        // example "a.mol, b.mol" gives 196608 and 196609. The id also advances for paths that are
        // already cached, and those are not loaded again.
        if (!hide && ((mols = getParameter("loadMols")) != null)) {
            MStringTokenizer st = new MStringTokenizer(mols, ',', (char)0);

            String name;
            int id = 196608;

            while ((name = st.trimNextToken()) != null) {
                if (!molCache.containsKey(name))
                    startLoader(name, null, id, false);

                id++;
            }
        }

        // Each counter moves one step toward shown or hidden and is capped at 1. A shown window
        // goes from 1 to 0 on stop and back to 1 on start. A window hidden by hideWindow goes from
        // 0 to -1 on stop and only back to 0 on start, so it stays hidden.
        synchronized (vframes) {
            // Prunes windows that this panel's window no longer owns before the counters change.
            removeDeadWindows();

            Window[] v = vframes.keySet().toArray(new Window[vframes.keySet()
                                                                     .size()]);

            for (int i = 0; i < v.length; i++) {
                Window w = v[i];
                int state = vframes.get(w).intValue();

                if (hide) {
                    state--;
                } else {
                    state++;
                }

                if (state > 1) {
                    state = 1;
                }

                // showWindow stores 1 again; any other state is stored, and the window is hidden
                // and disposed.
                if (state == 1) {
                    showWindow(w);
                } else {
                    vframes.put(w, new Integer(state));
                    w.setVisible(false);
                    w.dispose();
                }
            }
        }
    }

    /**
     * Unregisters registered windows that the panel's own window no longer owns. With no window
     * ancestor nothing is removed, and the panel's own window is always kept.
     */
    private void removeDeadWindows() {
        Window thisWindow = SwingUtilities.getWindowAncestor(this);
        Set liveWindows = null;

        if (thisWindow != null)
            liveWindows = new HashSet(Arrays.asList(thisWindow.getOwnedWindows()));

        Window[] v = vframes.keySet().toArray(new Window[vframes.keySet()
                                                                 .size()]);

        for (int i = 0; i < v.length; i++) {
            Window w = v[i];

            if ((liveWindows != null) && (w != thisWindow) &&
                    !liveWindows.contains(w)) {
                unregWindow(w);
            }
        }
    }

    public void closeWindows() {
        unregWindows();
    }

    public boolean isLoadingEnabled() {
        return loadingEnabled;
    }

    public void setLoadingEnabled(boolean loadingEnabled) {
        this.loadingEnabled = loadingEnabled;
    }

    /**
      * Exit is never canceled by default.
      */
    public boolean isExitCanceled() {
        return false;
    }

    /**
     * Use this method to destroy the MolPanel when it was already
     * disconnected from the UI.
     */
    public void destroy() {
    	errorDisplay = null;
    	closeWindows();
        // Leaves the settings' owner list, so later owner counts no longer include this panel.
        this.userSettings.removeOwner(this);
    }

    /**
      * disconnect the MolPanel from UserSettings, free all connection between
      * MolPanel and other components and free some own resource
      */
    public void exit() {
        exit(true);
    }

    public void exit(boolean destroyAfter) {
        //if saveable && only one owner:  save user settings
        if ((userSettings.getOwnerCount() == 1) && saveIniEnabled) {
            try {
                Properties p = new Properties();
                Vector changes = new Vector();

                // checkBeforeSave fills p with the stored values and changes with the names of
                // those that differ, for example a preference rewritten by another process; the
                // user then decides whether to overwrite them.
                if ((saveIniEnabled) &&
                        userSettings.checkBeforeSave(p, changes)) {
                    boolean saveFile = true;

                    if (changes.size() != 0) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(
                            "User preferences file changed, probably by another Marvin process.\n");
                        sb.append("Changes:\n");

                        for (int i = 0; i < changes.size(); i++) {
                            String pname = (String)changes.elementAt(i);
                            String pval = p.getProperty(pname);
                            String pdesc = UserSettings.getDescription(pname,
                                    pval);
                            sb.append("    - ");
                            sb.append(pdesc);
                            sb.append('\n');
                        }

                        sb.append("Overwrite?");

                        int answer = JOptionPane.showConfirmDialog(this,
                                sb.toString(), "User Preferences File Changed",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE);
                        // Index 0 is the YES option of a YES_NO dialog; any other answer,
                        // including closing the dialog, leaves the file as it is.
                        saveFile = (answer == 0);
                    }

                    if (saveFile) {
                        userSettings.save("Marvin parameters");
                    }
                }
            } catch (Exception e) {
                // A save failure is only logged, and exit goes on.
                System.err.println("Marvin cannot save properties file");
                e.printStackTrace();
            }
        }

        // Lets the plugin manager save its own parameter settings whether or not the user settings
        // were saved.
        if (this.pluginManager != null)
            this.pluginManager.callback("saveParameterSettings", null);

        if (destroyAfter) {
            this.destroy();
        }

        // Releases the permanent clipboard resources that the constructor started for non-applet
        // panels.
        if (parentMolPanel == null) {
            ClipboardHandler.releasePermanentResources();
        }
    }

    /**
      * returns after disposing the vframes
      */
    protected final void unregWindows() {
        // Disposes the windows while holding the lock; disposeFrame first detaches any window that
        // listens for property changes.
        synchronized (vframes) {
            for (Window w : vframes.keySet()) {
                disposeFrame(w);
            }

            vframes.clear();
        }
    }

    /**
     * Removes the window under the lock but disposes it outside the lock.
     */
    public final void unregWindow(Window w) {
        synchronized (vframes) {
            vframes.remove(w);
        }

        disposeFrame(w);
    }

    /**
     * Registers the window as shown and restores an iconified Frame before showing it.
     */
    public final void showWindow(Window w) {
        synchronized (vframes) {
            vframes.put(w, new Integer(1));
        }

        if (w instanceof Frame) {
            ((Frame)w).setState(Frame.NORMAL);
        }

        w.setVisible(true);
    }

    /**
     * Stores state 0, so a following startstop(false) shows the window again, while
     * startstop(true) first pushes it below 0. A null window is ignored.
     */
    public final void hideWindow(Window w) {
        if (w != null) {
            synchronized (vframes) {
                this.vframes.put(w, new Integer(0));
            }

            w.setVisible(false);
            w.dispose();
        }
    }

    /**
      * Note:  applet=null => not real applet
      */
    public final JApplet getApplet() {
        return applet;
    }

    /**
     * Keys are lower-cased so that getParameter, which lower-cases names, can find them. The user
     * settings are then added again, and init(0) rereads every parameter, which also sets
     * initlevel to 1.
     */
    public void setProperties(Properties props) {
        Enumeration keys = props.propertyNames();

        while (keys.hasMoreElements()) {
            String k = (String)keys.nextElement();
            String v = props.getProperty(k);
            properties.put(k.toLowerCase(), v);
        }

        userSettings.addWithLCKeysTo(properties);
        init(0);
    }

    public final Properties getProperties() {
        // Returns a copy, so callers cannot change the panel's parameters through it.
        return (Properties)properties.clone();
    }

    /**
      * Names are case-insensitive, alternative names are separated by '|'.
      */
    public final String getParameter(String name0) {
        // Alternative names are tried left to right and the first non-null value wins:
        // "sketchMolbg2d|sketchMolbg" reads sketchMolbg only when sketchMolbg2d is missing.
        String name = name0.toLowerCase();

        StringTokenizer st = new StringTokenizer(name, "|");

        while (st.hasMoreTokens()) {
            name = st.nextToken();
            String value = properties.getProperty(name);

            if ((value == null) && (applet != null)) {
                // A child panel does not inherit the applet's "mol" or "cell..." values; the whole
                // call returns null here and skips any later alternatives.
                if ((parentMolPanel != null) &&
                        (name.equals("mol") || name.startsWith("cell"))) {
                    return null;
                }

                value = applet.getParameter(name);
            }

            if (value != null) {
                // If decodeJs returns a different object, the value counts as JS-decoded. Only a
                // value left as it was gets the escape character applied, read as one token with
                // no separator.
                String decoded = EncodingUtil.decodeJs(value);

                char escape = this.escapeChar;

                // the escape character is applied only to values that were not JS-decoded
                if ((decoded == value) && (escape != 0)) {
                    decoded = new MStringTokenizer(decoded, (char)0, escape)
                                .nextToken();
                }

                return decoded;
            }
        }

        return null;
    }

    public void firePropertyChangeEvent(String property, Object oldValue,
        Object newValue) {
        // Does nothing until changeListeners exists.
        if (changeListeners != null) {
            changeListeners.firePropertyChange(property, oldValue, newValue);
        }
    }

    private void forwardPropertyChangeEvent(PropertyChangeEvent evt) {
        // Skips this panel, so an event it received from the user settings is not delivered back
        // to it.
        PropertyChangeListener[] pcls = changeListeners.getPropertyChangeListeners();

        for (int i = pcls.length - 1; i >= 0; i--) {
            if (pcls[i] != this) {
                pcls[i].propertyChange(evt);
            }
        }
    }

    @Override
	public void addPropertyChangeListener(PropertyChangeListener l) {
        // Registers the listener on the component's own support, on changeListeners and on the
        // image saving tool, so it hears all three sources.
        createVecs();
        super.addPropertyChangeListener(l);
        changeListeners.addPropertyChangeListener(l);
        if (saveImageTool == null)
        	saveImageTool = new SaveImageTool(this, this, this);
        saveImageTool.addPropertyChangeListener(l);
    }

    @Override
	public void removePropertyChangeListener(PropertyChangeListener l) {
        // Also detaches the listener from the user settings and the image saving tool.
        super.removePropertyChangeListener(l);
        createVecs();
        changeListeners.removePropertyChangeListener(l);
        userSettings.removePropertyChangeListener(l);
        saveImageTool.removePropertyChangeListener(l);
    }

    /**
     * Turns off lightweight popups for a popup menu, or for a menu's popup, so the popup can show
     * above heavyweight AWT components. It recurses through the items, so nested submenus get
     * heavyweight popups too; other components are left alone.
     */
    public static void setPopupHeavyWeight(Component comp) {
        JPopupMenu pm = null;

        if (comp instanceof JPopupMenu) {
            pm = (JPopupMenu)comp;
        } else if (comp instanceof JMenu) {
            pm = ((JMenu)comp).getPopupMenu();
        }

        if (pm != null) {
            pm.setLightWeightPopupEnabled(false);

            for (int i = 0; i < pm.getComponentCount(); i++) {
                setPopupHeavyWeight(pm.getComponent(i));
            }
        }
    }

    public void addMenuBarChangeListener(MenuBarChangeListener mbcl) {
        if (menuBarChangeListeners.contains(mbcl))
            return;
        menuBarChangeListeners.addElement(mbcl);
    }

    /**
     * Duplicates are ignored. If the plugin actions are already built, the listener is attached to
     * each of them as well.
     */
    public void addActionListener(ActionListener al) {
        if (actionListeners.contains(al))
            return;
        actionListeners.add(al);
        addActionListenerToPluginActions(al);
    }

    private void addActionListenerToPluginActions(ActionListener al) {
        if (pluginActions != null) {
            for (int i = 0; i < pluginActions.length; i++) {
                pluginActions[i].addActionListener(al);
            }
        }
    }

    public void removeActionListener(ActionListener l) {
        // The listener is also detached from each plugin action.
        actionListeners.remove(l);

        // remove from plugins as well:
        if (pluginActions != null) {
            for (int i = 0; i < pluginActions.length; i++) {
                pluginActions[i].removeActionListener(l);
            }
        }
    }

    public void addPasteListener(MDocPasteListener pl) {
        if (pasteListeners.contains(pl))
            return;
        pasteListeners.add(pl);
    }

    public void removePasteListener(MDocPasteListener pl) {
        pasteListeners.remove(pl);
    }

    @Override
	public void setBackground(Color c) {
        // setBackground can run from the JPanel constructor before this class's fields are
        // initialized, which is why changeListeners is null-checked here and changeProperty checks
        // its map. repaintMols runs only when the color actually changes, with null handled on
        // either side.
        Color oldc = super.getBackground();
        super.setBackground(c);
        changeProperty("background", ColorParser.toString(c));

        if (changeListeners != null) {
            changeListeners.firePropertyChange("background", oldc, c);
        }

        if (((oldc == null) && (c != null)) || ((oldc != null) && (c == null)) ||
            ((oldc != null) && (c != null) && !c.equals(oldc))) {
            repaintMols();
        }
    }

    /** the number of the loaded molecules */
    public abstract int getMolCount();

    public abstract void updateBounds();

    /**
     * It's mustn't return null!
     *
     * @param  i  the index of the mol
     *
     * @return    the document of mol
     */
    public abstract MDocument getDocument(int i);

    public abstract void repaintMolComponent(int i);

    public abstract String getHelpSetLocation();

    protected abstract String getHelpPropertyName();

    protected abstract String getQuickHelpPropertyName();

    public Color getMolbg() {
        return molbg;
    }

    public void setMolbg(Color molbg) {
        // Fires "molbg", and repaints only when the color changed or there was no old color.
        Color oldBg = this.molbg;
        this.molbg = molbg;

        if (changeListeners != null) {
            changeListeners.firePropertyChange("molbg", oldBg, molbg);
        }

        if ((oldBg == null) || !molbg.equals(oldBg)) {
            repaintMols();
        }
    }

    /**
     * Stores the preference in the parameter map and the user settings only; the background shown
     * now comes from setMolbg. The other three variants below work the same way.
     */
    public final void setSketchMolbg2d(Color molbg) {
        changeProperty("sketchMolbg2d", ColorParser.toString(molbg));
        this.userSettings.setSketchMolbg2d(molbg);
    }

    public final void setSketchMolbg3d(Color molbg) {
        changeProperty("sketchMolbg3d", ColorParser.toString(molbg));
        this.userSettings.setSketchMolbg3d(molbg);
    }

    public final void setViewMolbg2d(Color molbg) {
        changeProperty("viewMolbg2d", ColorParser.toString(molbg));
        this.userSettings.setViewMolbg2d(molbg);
    }

    public final void setViewMolbg3d(Color molbg) {
        changeProperty("viewMolbg3d", ColorParser.toString(molbg));
        this.userSettings.setViewMolbg3d(molbg);
    }

    /*
     * Methods that MolPanels need to implement
     */
    public abstract void addRecentFileToUserSettings(File file0);

    public abstract void setSaveCwdToUserSettings(File saveCwd);

    public abstract void setLoadCwdToUserSettings(File loadCwd);

    public abstract File getSaveCwdFromUserSettings();

    public abstract File getLoadCwdFromUserSettings();

    public abstract Color getDefaultMolbg();

    public abstract void setDefaultMolbg(Color molbg);

    public int getDispopts() {
        return painterCommon.getDispopts();
    }

    /**
     * Order matters. The bit field changes first, and changed fields are optionally copied into
     * the settings. Events and a repaint follow only if the value differs, and a change in the
     * navigation mode bits recomputes the cursor.
     */
    public void setDispopts(int newDispopts, boolean changeUserDispoptsProps,
        boolean fireEvents) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setDispopts(newDispopts);

        if (changeUserDispoptsProps)
            changeUserDispoptsProperties(oldDispopts, newDispopts);

        if (fireDispoptsChange(oldDispopts))
            repaintMols();

        // navigation mode bits
        if ((oldDispopts & MM_MASK) != (newDispopts & MM_MASK))
            initCursor();
    }

    public String getImplicitH() {
        return painterCommon.getImplicitH();
    }

    public boolean isImplicitHEnabled() {
        return painterCommon.isImplicitHEnabled();
    }

    /**
     * Set the implicit hydrogen visible option for sketching.
     *
     * @param impH String describing implicit hydrogen visibility, it can one of the following:
     * <ul>
     *  <li>hidden : implicit hydrogens are not visible</li>
     *  <li>on : implicit hydrogens are visible</li>
     *  <li>nonterminal : implicit hydrogens on the non-terminal atoms are visible</li>
     *  <li>terminalheteroatom : implicit hydrogens on the terminal heteroatoms are visible</li>
     *  <li>terminal : implicit hydrogens on the terminal non-carbon atoms are visible</li>
     * </ul>
     */
    public void setSketchImplicitH(String impH) {
        MolPainterCommon.getImplicitHFlagsOf(impH); // just to check the string

        // Only the sketch preference is stored; the active display options change through
        // setImplicitH.
        changeProperty("sketchImplicitH", impH);
        this.userSettings.setSketchImplicitH(impH);
    }

    public void setViewImplicitH(String impH) {
        MolPainterCommon.getImplicitHFlagsOf(impH); // just to check the string
        changeProperty("viewImplicitH", impH);
        this.userSettings.setViewImplicitH(impH);
    }

    protected abstract String getDefaultImplicitHPropertyName();

    public abstract String getDefaultImplicitH();

    public abstract void setDefaultImplicitH(String impH);

    public String getAnyBond() {
        return painterCommon.getAnyBond();
    }

    public void setAnyBond(String anybond) {
        // The usual pattern for painterCommon setters: save the bit field, change it, and repaint
        // only if fireDispoptsChange saw a difference.
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setAnyBond(anybond);

        if (fireDispoptsChange(oldDispopts)) {
            repaintMols();
        }
    }

    /**
     * Set the style of the undefined bonds for the sketching.
     *
     * @param anybond String describing the style of the undefined bonds, one of the following:
     * <ul>
     *  <li>off : undefined bonds are handled as a connection of the corresponding
     *            single bonds</li>
     *  <li>wave : undefined bonds are drawn in wave style</li>
     *  <li>question : undefined bonds are drawn with a question mark in the middle</li>
     *  <li>labeled : undefined bonds are labeled "any"</li>
     * </ul>
     */
    public void setSketchAnyBond(String anybond) {
        MolPainterCommon.getAnyBondFlagsOf(anybond); // just to check the string
        // Stores the sketch preference only; setAnyBond changes what is shown.
        changeProperty("sketchAnyBond", anybond);
        this.userSettings.setSketchAnyBond(anybond);
    }

    public void setViewAnyBond(String anybond) {
        MolPainterCommon.getAnyBondFlagsOf(anybond); // just to check the string
        changeProperty("viewAnyBond", anybond);
        this.userSettings.setViewAnyBond(anybond);
    }

    public abstract String getDefaultAnyBond();

    public abstract String getDefaultAnyBondPropertyName();

    public abstract void setCarbonVisibility(String carbonVisibility);

    public abstract String getCarbonVisibility();

    public String getDefaultCarbonVisibility() {
        return "inChain";
    }

    public abstract String getDefaultCarbonVisibilityPropertyName();

    public boolean isAtomSetVisible(int sequenceNo) {
        // One bit per set in a long, where a set bit means hidden; for example set 3 tests bit
        // value 8. Java masks long shift counts to six bits, so 64 acts like 0.
        return (painterCommon.invisibleSets & (1L << sequenceNo)) == 0;
    }

    public void setAtomSetVisible(int sequenceNo, boolean visible) {
        long oldInvisibleSets = painterCommon.invisibleSets;
        // Clears the set's bit to show it and sets the bit to hide it: hiding set 2 in a mask of 0
        // gives 4, and showing it again gives 0.
        long invisibleSets = visible
            ? oldInvisibleSets & ~(1L << sequenceNo)
            : oldInvisibleSets | (1L << sequenceNo);
        setInvisibleSets(invisibleSets);
    }

    public long getInvisibleSets() {
        return painterCommon.invisibleSets;
    }

    public void setInvisibleSets(long v) {
        // Fires and repaints only when the mask really changes.
        long old = painterCommon.invisibleSets;

        if (old != v) {
            painterCommon.invisibleSets = v;
            changeListeners.firePropertyChange("invisibleSets",
                new Long(old), new Long(v));
            repaintMols();
        }
    }

    public abstract Color getAtomSetColor(int sequenceNo);

    public void setAtomSetColor(int sequenceNo, Color color) {
        // painterCommon reports whether the color changed, so setting the same color again skips
        // the repaint.
        if (painterCommon.setAtomSetColor(sequenceNo, color)) {
            repaintMols();
        }
    }

    /**
     * @param set bond set sequence number, 1 -> 63
     */
    public void setBondSetColor(int set, Color color) {
        // Only 1 to 63 pass; for example 0 and 64 throw.
        if (0 >= set || set > 63) {
            throw new IllegalArgumentException("invalid bond set sequence number " +
                set);
        }

        if (painterCommon.setBondSetColor(set, color)) {
            repaintMols();
        }
    }

    protected abstract void nextTransformMode();

    /**
     * Stores the size in the user settings and the parameter map; nothing is passed to
     * painterCommon here.
     */
    public void setAtomsize(double atomsize) {
        this.userSettings.setAtomSize(atomsize);
        changeProperty("atomsize", String.valueOf(atomsize));
    }

    public double getBondSpacing() {
        return painterCommon.getBondSpacing();
    }

    public void setBondSpacing(double bondSpacing) {
        // Painter, user settings and parameter map all get the same value; setWireThickness,
        // setStickThickness and setBallRadius follow the same pattern.
        painterCommon.setBondSpacing(bondSpacing);
        this.userSettings.setBondSpacing(bondSpacing);
        changeProperty("bondSpacing", String.valueOf(bondSpacing));
    }

    /**
     * Only the font family name is recorded as a parameter; painterCommon and the settings keep
     * the whole font.
     */
    public void setAtomFont(Font font) {
        painterCommon.setBaseFont(font);
        this.userSettings.setAtomFont(font);
        changeProperty("atomFont", font.getFamily());
    }

    public boolean getAutoScale() {
        return autoScale;
    }

    public void setAutoScale(boolean isAutoscale) {
        // PropertyChangeSupport drops the event when the value is unchanged.
        Boolean old = new Boolean(autoScale);
        autoScale = isAutoscale;
        changeProperty("autoscale", String.valueOf(isAutoscale));

        changeListeners.firePropertyChange("autoscale", old,
            new Boolean(isAutoscale));
    }

    public void setWireThickness(double wireThickness) {
        painterCommon.setWireThickness(wireThickness);
        this.userSettings.setWireThickness(wireThickness);
        changeProperty("wireThickness", String.valueOf(wireThickness));
    }

    public void setStickThickness(double stickThickness) {
        painterCommon.setStickThickness(stickThickness);
        this.userSettings.setStickThickness(stickThickness);
        changeProperty("stickThickness", String.valueOf(stickThickness));
    }

    public double getBallRadius() {
        return painterCommon.getBallRadius();
    }

    public void setBallRadius(double ballRadius) {
        painterCommon.setBallRadius(ballRadius);
        this.userSettings.setBallRadius(ballRadius);
        changeProperty("ballRadius", String.valueOf(ballRadius));
    }

    public String getFormat() {
        return molFormat;
    }

    public void setFormat(String molFormat) {
        // Makes sure changeListeners exists before the event below.
        createVecs();

        String oldMolFormat = this.molFormat;
        this.molFormat = molFormat;
        changeProperty("format", molFormat);

        changeListeners.firePropertyChange("format", oldMolFormat,
            (this.molFormat = molFormat));
    }

    public int getChiralitySupport() {
        return painterCommon.getChiralitySupport();
    }

    /**
     * In 2D pure carbon c or C are displayed.
     * This setting affects on 3D.
     */
    public boolean isAtomSymbolsVisible() {
        // A set ATSYM_FLAG bit means the symbols are shown.
        return (painterCommon.getDispopts() & ATSYM_FLAG) != 0;
    }

    public void setAtomSymbolsVisible(boolean avis) {
        // The "noAtomSymbols3D" setting stores the inverse of avis.
        int dtAtomSymbols3D = avis ? ATSYM_FLAG : 0;
        setDispopts((painterCommon.getDispopts() & ~ATSYM_FLAG) |
            dtAtomSymbols3D, true, true);
        this.userSettings.put("noAtomSymbols3D", String.valueOf(!avis));
    }

    /**
     * Starts loading a path under the given id; a loader with the same id replaces any queued or
     * running one. The hourglass begun here is ended on creation failure, by the killer when the
     * loader is replaced, or in the second pass of molLoaderFinished.
     */
    public final void startLoader(String path, String options, long id,
        boolean inline) {
        InputStream is = null;

        // Null or blank paths are ignored without touching the hourglass.
        if ((path == null) || (path.trim().length() == 0)) {
            return;
        }

        // Inline content skips option splitting and resource lookup.
        if (!inline) {
            if (options == null) {
                // A path that carries options is split into file and options; missing options
                // become "", so createLoader receives a non-null string.
                String[] sresult = MFileFormatUtil.splitFileAndOptions(path);
                path = sresult[0];
                options = (sresult[1] == null) ? "" : sresult[1];
            }

            is = tryToGetResource(path);
        }

        // Paired with an endHourglass on each exit path of this method, or in molLoaderFinished.
        beginHourglass();

        MolLoader loader = null;

        try {
            loader = createLoader(is, path, id, options, inline);
        } catch (SecurityException e) {
            errorDisplay.error("Cannot load molecule file " + path + "\n\n",
                e);
        } catch (MalformedURLException e) {
            errorDisplay.error(
                "Cannot form valid URL for molecule file loading.\n" +
                "Filename: " + path + "\n" + "Internal molecule id: " + id, e);
        } finally {
            // Creation failed: the hourglass is released and nothing is queued.
            if (loader == null) {
                endHourglass();

                return;
            }
        }

        int nHaltedThreads = 0;

        // Replaced loaders are counted so that their hourglasses can be released after the lock is
        // left.
        synchronized (loaders) {
            // loaders with the same id are removed from the queue
            nHaltedThreads = killLoaders0(id, id);
            loaders.add(loader);

            // A loader whose content is already given runs at once on this thread, while the
            // loaders lock is held.
            if (loader.contentsSpecified()) {
                loader.run();
            } else {
                // at most two loader threads run at the same time,
                // the others wait in the queue
                int nRunningThreads = 0;

                // With two loader threads alive, the new loader waits; molLoaderFinished starts
                // the next waiting loader when one finishes.
                for (int i = 0; i < loaders.size(); i++)
                    if (loaders.get(i).isAlive())
                        nRunningThreads++;

                if (nRunningThreads < 2)
                    loader.startThread();
            }
        }

        // release the hourglass of each killed loader
        for (int i = 0; i < nHaltedThreads; i++)
            endHourglass();
    }

    public double getAnimFPS() {
        return animFPS;
    }

    public void setAnimFPS(double animFPS) {
        Double oldValue = new Double(this.animFPS);
        this.animFPS = animFPS;
        Double newValue = new Double(animFPS);
        changeListeners.firePropertyChange("animFPS", oldValue, newValue);
    }

    public double getAnimDelay() {
        return animDelay;
    }

    public void setAnimDelay(double animDelay) {
        Double oldValue = new Double(this.animDelay);
        this.animDelay = animDelay;
        Double newValue = new Double(animDelay);
        changeListeners.firePropertyChange("animDelay", oldValue, newValue);
    }

    protected abstract void repaintMols();

    /**
     * Copies each changed field of the bit field into the user settings and the parameter map, as
     * its string name. Explicit H and anybond are skipped when the subclass returns a null
     * property name, which is the default for explicit H. Fields are read as (bits & MASK) >>
     * OFFSET; for example, the color scheme name is COLOR_SCHEMES[(newDT & COLORS_MASK) >>
     * COLORS_OFFSET].
     */
    private void changeUserDispoptsProperties(int oldDT, int newDT) {
        // implicit H
        if ((newDT & IMPLICITH_MASK) != (oldDT & IMPLICITH_MASK)) {
            String newPropName = getDefaultImplicitHPropertyName();
            // The masked value is used as the index with no shift.
            String newPropVal = IMPLICITH_LEVELS[newDT & IMPLICITH_MASK];
            userSettings.put(newPropName, newPropVal);
            changeProperty(newPropName, newPropVal);
        }

        // explicit H
        if ((newDT & EXPLICITH_FLAG) != (oldDT & EXPLICITH_FLAG)) {
            String newPropName = getDefaultExplicitHPropertyName();

            if (newPropName != null) {
                String newPropVal = ((newDT & EXPLICITH_FLAG) != 0)
                    ? "on" : "off";
                userSettings.put(newPropName, newPropVal);
                changeProperty(newPropName, newPropVal);
            }
        }

        // color scheme
        if ((newDT & COLORS_MASK) != (oldDT & COLORS_MASK)) {
            String newPropName = getDefaultColorSchemePropertyName();
            String newPropVal = COLOR_SCHEMES[(newDT & COLORS_MASK) >> COLORS_OFFSET];
            userSettings.put(newPropName, newPropVal);
            changeProperty(newPropName, newPropVal);
        }

        // rendering style
        if ((newDT & RENDERING_MASK) != (oldDT & RENDERING_MASK)) {
            String newPropName = getDefaultRenderingPropertyName();
            String newPropVal = RENDERING_STYLES[(newDT & RENDERING_MASK) >> RENDERING_OFFSET];
            userSettings.put(newPropName, newPropVal);
            changeProperty(newPropName, newPropVal);
        }

        // anybond style
        if ((newDT & ANYBOND_MASK) != (oldDT & ANYBOND_MASK)) {
            String newPropName = getDefaultAnyBondPropertyName();

            if (newPropName != null) {
                String newPropVal = ANYBOND_STYLES[(newDT & ANYBOND_MASK) >> ANYBOND_OFFSET];
                userSettings.put(newPropName, newPropVal);
                changeProperty(newPropName, newPropVal);
            }
        }

        // carbon visibility
        if ((newDT & CARBON_VIS_MASK) != (oldDT & CARBON_VIS_MASK)) {
            String newPropName = getDefaultCarbonVisibilityPropertyName();
            String newPropVal = CARBON_VIS_STYLES[(newDT & CARBON_VIS_MASK) >> CARBON_VIS_OFFSET];
            userSettings.put(newPropName, newPropVal);
            changeProperty(newPropName, newPropVal);
        }

        // down wedge property
        if ((newDT & DAYLIGHT_DOWNWEDGE_FLAG) != (oldDT & DAYLIGHT_DOWNWEDGE_FLAG)) {
            // Stored under the fixed name "downWedge" rather than a name provided by the subclass.
            String newPropname = "downWedge";
            String newPropVal = DOWNWEDGE_MODES[(newDT & DAYLIGHT_DOWNWEDGE_FLAG) >> DOWNWEDGE_OFFSET];

            userSettings.put(newPropname, newPropVal);
            changeProperty(newPropname, newPropVal);
        }

        // chirality support
        if ((newDT & RS_MASK) != (oldDT & RS_MASK)) {
            String newPropval = RS_OPTIONS[(newDT & RS_MASK) >> RS_OFFSET];
            // Chirality support and the absolute label go through dedicated settings methods
            // rather than put.
            userSettings.setChiralitySupport(newPropval);
            changeProperty("chiralitySupport", newPropval);
        }

        // absolute label
        if ((newDT & ABS_FLAG) != (oldDT & ABS_FLAG)) {
            String newPropval = ((newDT & ABS_FLAG) != 0) ? "on"
                                                           : "off";

            userSettings.setAbsoluteLabelVisible(newPropval);
            changeProperty("absLabelVisible", newPropval);
        }
    }

    /*
     * Fires property change events for the display options that differ from
     * oldDT. Returns whether the display options changed.
     */
    protected boolean fireDispoptsChange(int oldDT) {
        int newDT = painterCommon.getDispopts();

        // Equal values fire nothing and report no change, so callers skip the repaint.
        if (oldDT == newDT) {
            return false;
        }

        createVecs();

        // One event per field. PropertyChangeSupport drops events whose old and new values are
        // equal, so listeners hear only the fields that changed.
        changeListeners.firePropertyChange("implicitH",
            IMPLICITH_LEVELS[oldDT & IMPLICITH_MASK],
            IMPLICITH_LEVELS[newDT & IMPLICITH_MASK]);

        changeListeners.firePropertyChange("explicitH",
            new Boolean((oldDT & EXPLICITH_FLAG) != 0),
            new Boolean((newDT & EXPLICITH_FLAG) != 0));

        // The navigation mode is the three bits at MM_OFFSET.
        changeListeners.firePropertyChange("navmode",
            MM_MODES[(oldDT >> MM_OFFSET) & 7], MM_MODES[(newDT >> MM_OFFSET) & 7]);

        changeListeners.firePropertyChange("colorScheme",
            COLOR_SCHEMES[(oldDT & COLORS_MASK) >> COLORS_OFFSET],
            COLOR_SCHEMES[(newDT & COLORS_MASK) >> COLORS_OFFSET]);

        changeListeners.firePropertyChange("setColoringEnabled",
            new Boolean((oldDT & SET_SCHEME_FLAG) != 0),
            new Boolean((newDT & SET_SCHEME_FLAG) != 0));

        changeListeners.firePropertyChange("grinvVisible",
            new Boolean((oldDT & GRINV_FLAG) != 0),
            new Boolean((newDT & GRINV_FLAG) != 0));

        changeListeners.firePropertyChange("atomNumbersVisible",
            new Boolean((oldDT & ATNUM_FLAG) != 0),
            new Boolean((newDT & ATNUM_FLAG) != 0));

        changeListeners.firePropertyChange("atomMappingVisible",
            new Boolean((oldDT & ATMAP_FLAG) != 0),
            new Boolean((newDT & ATMAP_FLAG) != 0));

        changeListeners.firePropertyChange("lonePairsVisible",
            new Boolean((oldDT & LP_FLAG) != 0),
            new Boolean((newDT & LP_FLAG) != 0));

        changeListeners.firePropertyChange("lonePairsAutoCalc",
            new Boolean((oldDT & LP_AUTO_FLAG) != 0),
            new Boolean((newDT & LP_AUTO_FLAG) != 0));

        changeListeners.firePropertyChange("bondLengthVisible",
            new Boolean((oldDT & BONDLEN_FLAG) != 0),
            new Boolean((newDT & BONDLEN_FLAG) != 0));

        changeListeners.firePropertyChange("rgroupsVisible",
            new Boolean((oldDT & RGROUPS_FLAG) != 0),
            new Boolean((newDT & RGROUPS_FLAG) != 0));

        changeListeners.firePropertyChange("ezVisible",
            new Boolean((oldDT & EZ_FLAG) != 0),
            new Boolean((newDT & EZ_FLAG) != 0));

        changeListeners.firePropertyChange("atomSymbolsVisible",
            new Boolean((oldDT & ATSYM_FLAG) != 0),
            new Boolean((newDT & ATSYM_FLAG) != 0));

        changeListeners.firePropertyChange("rendering",
            RENDERING_STYLES[(oldDT & RENDERING_MASK) >> RENDERING_OFFSET],
            RENDERING_STYLES[(newDT & RENDERING_MASK) >> RENDERING_OFFSET]);

        changeListeners.firePropertyChange("dispQuality",
            new Integer((oldDT & QUALITY_MASK) >> QUALITY_OFFSET),
            new Integer((newDT & QUALITY_MASK) >> QUALITY_OFFSET));

        changeListeners.firePropertyChange("downWedge",
            DOWNWEDGE_MODES[(oldDT & DAYLIGHT_DOWNWEDGE_FLAG) >> DOWNWEDGE_OFFSET],
            DOWNWEDGE_MODES[(newDT & DAYLIGHT_DOWNWEDGE_FLAG) >> DOWNWEDGE_OFFSET]);

        changeListeners.firePropertyChange("anybond",
            ANYBOND_STYLES[(oldDT & ANYBOND_MASK) >> ANYBOND_OFFSET],
            ANYBOND_STYLES[(newDT & ANYBOND_MASK) >> ANYBOND_OFFSET]);

        changeListeners.firePropertyChange("carbonVisibility",
            CARBON_VIS_STYLES[(oldDT & CARBON_VIS_MASK) >> CARBON_VIS_OFFSET],
            CARBON_VIS_STYLES[(newDT & CARBON_VIS_MASK) >> CARBON_VIS_OFFSET]);

        int oldChirality = (oldDT & RS_MASK) >> RS_OFFSET;
        int newChirality = (newDT & RS_MASK) >> RS_OFFSET;

        if (oldChirality != newChirality) {
            changeListeners.firePropertyChange("chiralitySupport",
                new Integer(oldChirality), new Integer(newChirality));
        }

        changeListeners.firePropertyChange("absLabelVisible",
            new Boolean((oldDT & ABS_FLAG) != 0),
            new Boolean((newDT & ABS_FLAG) != 0));

        return true;
    }

    /**
     * Only names that look like a URL or a file name are tried. Outside an applet the name is
     * resolved on this class's classpath with a leading slash added; in an applet it is resolved
     * against the applet's class. Any failure returns null, which sends createLoader to URL
     * loading.
     */
    private InputStream tryToGetResource(String path) {
        InputStream is = null;

        if (MFileFormatUtil.isURLOrFileName(path)) {
            beginHourglass();

            try {
                Container container = applet;

                if (applet == null) {
                    container = this;

                    if (!path.startsWith("/"))
                        path = "/" + path;
                }

                is = Environment.getResourceAsStream(container.getClass(),
                        path);
            } catch (Exception e) {
                // not a URL or unable to load resource
            } finally {
                endHourglass();
            }
        }

        return is;
    }

    /**
     * Read molecules from a file.
     */
    protected Molecule[] readMols(File file, String formatAndOptions) {
        MolInputStream mis = null;
        MRecordImporter mri = null;
        int options = 0;
        FileInputStream fileInput = null;

        try {
            // The format part opens the stream and the option part configures the importer;
            // preprocessFormatAndOptions returns flag bits that are tested below.
            String[] sresult = MFileFormatUtil.splitFormatAndOptions(formatAndOptions);
            options = MFileFormatUtil.preprocessFormatAndOptions(sresult);

            fileInput = new FileInputStream(file);
            mis = new MolInputStream(fileInput, sresult[0]);
            mri = MolLoader.createImporter(mis, sresult[1], debug);
        } catch (SecurityException se) {
            JOptionPane.showMessageDialog(this,
                "Cannot load file " + file.getName() + ":\n" + se.toString(),
                "Security error", JOptionPane.ERROR_MESSAGE);
        } catch (IncompatibleClassChangeError icce) {
            errorDisplay.error(icce);
        } catch (FileNotFoundException fnfe) {
            JOptionPane.showMessageDialog(this,
                "File " + file.getName() + " not found", "File not found",
                JOptionPane.ERROR_MESSAGE);
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(this,
                "Cannot read file " + file.getName() + "\n" + ioe.toString(),
                "File not found", JOptionPane.ERROR_MESSAGE);
        }

        // Any opening failure has already been shown to the user; the stream is closed and null is
        // returned.
        if (mri == null) {
            Utils.close(fileInput);
            return null;
        }

        Molecule m = mri.createMol();

        try {
            if ((options & 1) != 0) { // read as a single multi-set molecule
                Molecule macro;

                if ((macro = MolLoader.readMultiSet(mri, m)) == null)
                    return null;
                else {
                    Molecule[] molArr = new Molecule[1];
                    molArr[0] = macro;
                    return molArr;
                }
            }
            List molList = new ArrayList();

            // Each record read into m is kept, and a new m is made for the next read; a null
            // result ends the file.
            while (mri.readMol(m) != null) {
                molList.add(m);
                m = mri.createMol();
            }

            // An empty file gives null rather than an empty array.
            if (molList.size() <= 0)
                return null;

            Molecule[] molArr = new Molecule[molList.size()];
            molList.toArray(molArr);
            return molArr;
        } catch (MRecordParseException mre) {
            // Parse failures report the stream's current line and return null; the finally block
            // closes the file on every path, including the multi-set returns above.
            JOptionPane.showMessageDialog(this,
                "Cannot split file into records: " + file.getName() +
                "\nError in line " + mis.getLineCount() + "\n" +
                mre.toString(), "Read error", JOptionPane.ERROR_MESSAGE);
        } catch (MolFormatException mre) {
            JOptionPane.showMessageDialog(this,
                "Cannot read molecule from file " + file.getName() +
                "\nError in line " + mis.getLineCount() + "\n" +
                mre.toString(), "Read error", JOptionPane.ERROR_MESSAGE);
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(this,
                "Cannot read file " + file.getName() + "\nError in line " +
                mis.getLineCount() + "\n" + ioe.toString(), "Read error",
                JOptionPane.ERROR_MESSAGE);
        } finally {
            Utils.close(fileInput);
        }

        return null;
    }

    /**
     * The stream path uses the options as given, adding a format derived from the path when the
     * options name none: format F with option part "o" becomes "F:o". Without a stream, the loader
     * reads from a URL, resolved against the applet's document base when there is one.
     */
    private MolLoader createLoader(InputStream is, String path, long id,
        String options, boolean inline)
        throws MalformedURLException, SecurityException {
        MolLoader loader = null;

        if (is != null) { // from InputStream
            String[] sresult = MFileFormatUtil.splitFormatAndOptions(options);

            if ((sresult[0] == null) &&
                    ((sresult[0] = MFileFormatUtil.getUnguessableFormat(
                            path)) != null)) {
                options = sresult[0] + ":";

                if (sresult[1] != null) {
                    options += sresult[1];
                }
            }

            loader = new MolLoader(is, options, id, this, getErrorDisplay(),
                    this, inline, getDebug());
        } else { // try to load from URL
            URL url = (applet == null) ? null : applet.getDocumentBase();
            loader = new MolLoader(url, path, id, this, getErrorDisplay(),
                    this, options, inline, getDebug());
        }

        return loader;
    }

    /**
     * kills the loaders with the specified range of ids
     */
    protected final void killLoaders(long minID, long maxID) {
        // Releases one hourglass per stopped loader, balancing the beginHourglass of the
        // startLoader call that queued it.
        int nHaltedThreads = killLoaders0(minID, maxID);

        for (int i = 0; i < nHaltedThreads; i++)
            endHourglass();
    }

    /** @return the number of killed threads */
    private final int killLoaders0(long minID, long maxID) {
        // Walks backwards so that removing by index skips nothing; the range is inclusive, so (5,
        // 5) stops only id 5.
        int n = 0;

        synchronized (loaders) {
            for (int i = loaders.size() - 1; i >= 0; i--) {
                MolLoader loader = loaders.get(i);
                long id = loader.getId();

                if ((id >= minID) && (id <= maxID)) {
                    loaders.remove(i);
                    n++;
                    loader.die();
                }
            }
        }

        return n;
    }

    public File getFile() {
        return moleculeFile;
    }

    public static String getColorChooserTitle() {
        return GRESOURCES.getString("colorChooseDialogTitle");
    }

    /**
     * Opens a JColorChooser dialog to choose a color.
     */
    public Color showColorChooserDialog(Color background) {
        // A null argument starts the chooser on white; JColorChooser returns null on cancel.
        return JColorChooser.showDialog(this,
            GRESOURCES.getString("colorChooseDialogTitle"),
            (background == null) ? Color.white : background);
    }

    /**
     * Set the contained moleculeFile to file, update the directory,
     * and fire a "file" property change.
     * Sets moleculeFile to null, if file is a directory and stores the directory
     * file into the moleculeDirectory field.
     */
    public void setFile(File file) {
        File oldValue = moleculeFile;

        if (file == null) {
            moleculeFile = null;
            setDirectory(null);
        } else if (file.isDirectory()) {
            moleculeFile = null;
            setDirectory(file);
        } else {
            moleculeFile = file;

            String path = file.getParent();
            setDirectory((path != null) ? new File(path) : null);

            // The load directory setting gets the file's absolute path, not its parent.
            setLoadCwdToUserSettings(new File(file.getAbsolutePath()));
        }

        changeListeners.firePropertyChange("file", oldValue, file);
    }

    public File getDirectory() {
        return moleculeDirectory;
    }

    /**
     * Sets the current directory and fires a "directory" property change.
     * @param dir the new directory
     */
    public final void setDirectory(File dir) {
        File oldValue = moleculeDirectory;
        moleculeDirectory = dir;
        changeListeners.firePropertyChange("directory", oldValue, dir);
    }

    public final SaveImageTool getSaveImageTool() {
        return saveImageTool;
    }

    /**
     * Called twice per loader. The first pass caches the results, takes the loader off the queue,
     * starts the next waiting loader and schedules a second run on the event queue. The second
     * pass sets the file for id 0 and releases the hourglass.
     */
    public boolean molLoaderFinished(MolLoader loader) {
        // a finished loader runs a second pass on the event queue;
        // the hourglass is released at the end of the second pass

        long moleculeID = loader.getId();

        File file;

        // Only the second pass of a loader with id 0 changes the panel's file.
        if (((file = loader.getFile()) != null) && (moleculeID == 0) &&
                loader.isSecondRun()) {
            synchronized (getMolPanelLock()) {
                this.setFile(file);
            }
        }

        if (!loader.isSecondRun()) {
            // molecules loaded with the internal ids of "loadMols" are cached
            boolean fromMolCache = (moleculeID >= 196608) &&
                (moleculeID < 262144);

            if (!loader.isSecondRun()) {
                Molecule[] mols = loader.getMols();
                String path = loader.getPath();

                // Caching covers the loadMols id range, or every path when cacheMols is set; for
                // example id 196610 is cached even with cacheMols off.
                if ((fromMolCache || cacheMols) && (path != null) &&
                        (mols != null)) {
                    int oldSize = molCache.size();
                    molCache.put(path, mols);

                    // Traced only when the path is new to the cache.
                    if ((debug > 0) && (molCache.size() > oldSize))
                        System.err.println("CACHE <-- " + path);
                }
            }

            synchronized (loaders) {
                int n = loaders.size();
                loaders.remove(loader);

                // The loader was already removed by killLoaders0, which also released its
                // hourglass, so no second pass is scheduled.
                if (loaders.size() != n - 1) {
                    return true;
                }

                // invoke the loading of the next loader...
                for (MolLoader l : loaders) {
                    // Loaders that are still queued and not alive are waiting; only the first of
                    // them is started.
                    if (!l.isAlive()) {
                        l.startThread();

                        break;
                    }
                }
            }

            loader.initSecondRun(this, this); // set up a second run

            // the second run is done on the event queue
            SwingUtilities.invokeLater(loader);

            return false;
        }

        endHourglass();

        return false;
    }

    public Molecule[] getFromMolCache(String path) {
        // Null when the path was never cached.
        Molecule[] result = molCache.get(path);

        if ((result != null) && (debug > 0)) {
            System.err.println("CACHE --> " + path);
        }

        return result;
    }

    public Object callback(String op, Object param) {
        // Dispatches on the operation string; unknown operations and the setters return null.
        if (op.equals("setFileFromLoadSave")) {
            setFile((File)loadsave.callback("getFile", null));
            fireActionEvent(new ActionEvent(this, 0, "file"));

            return null;
        } else if (op.equals("getParameter")) {
            return this.getParameter((String)param);
        } else if (op.equals("setAutoScale")) {
            this.setAutoScale(((Boolean)param).booleanValue());
        } else if (op.equals("getApplet")) {
            return this.getApplet();
        }
        else if (op.equals("getDebug")) {
            return new Integer(debug);
        } else if (op.equals("savePerformed")) {
            // the saved file becomes the panel's file; update the recent files list and the
            // saving directory
            setFile((File)((LoadSave)param).callback("getFile", null));
            addRecentFileToUserSettings((File)((LoadSave)param).callback(
                    "getFile", null));
            setSaveCwdToUserSettings((File)((LoadSave)param).callback("getCwd",
                    null));
        }

        return null;
    }

    protected final void fireActionEvent(ActionEvent ae) {
        // Listeners are called in registration order on the calling thread.
        for (int i = 0; i < actionListeners.size(); i++) {
            (actionListeners.get(i)).actionPerformed(ae);
        }
    }

    /**
     * Loads the view frame module, hands it this panel and the document, and asks for a new panel
     * with mode 3 when visible and 2 otherwise. A security failure is reported and nothing is
     * shown.
     */
    public void setMarvinViewVisible(boolean visible, MDocument document,
        String sketchSelector, String title) {
        CallbackIface marvinView = null;

        try {
            marvinView = (CallbackIface)MarvinModule.load("view.swing.MViewFrame",
                    this);
        } catch (SecurityException se) {
            errorDisplay.firewallError(se, null);
        }

        if (marvinView != null) {
            marvinView.callback("setIndex", new Integer(0));

            marvinView.callback("setMolPanel", this);
            marvinView.callback("setSketchDoc", document);

            marvinView.callback("setText", sketchSelector);
            marvinView.callback("newPanel",
                new Object[] {
                    new Integer(visible ? 3 : 2),
                    title
                });
        }
    }

    public abstract void doSaveImage();

    public abstract void doOpenMSpace();

    public abstract void doSource();

    public abstract void doCopy();

    public abstract void doCopySMILES();

    public abstract void doCopyAs();

    public abstract void doPaste();

    /* molecule menu actions */
    public abstract void doAromatize(boolean into3D);

    public final void doAromatizeMethod(int method) {
        // The method is stored in the user settings first, because aromatize reads it from there.
        setAromatizeMethod(method);
        doAromatize(true);
    }

    public void setAromatizeMethod(int method) {
        userSettings.setAromatizeMethod(method);
    }

    /**
     * The lock order is the panel lock, then each molecule's own lock. An op of "dearomatize"
     * dearomatizes, any op starting with "aromatize" uses the method from the settings, and other
     * ops leave the molecules alone; a null array is ignored.
     */
    protected void aromatize(Molecule[] reactants, String op) {
        synchronized (getMolPanelLock()) {
            if (reactants != null) {
                for (int i = 0; i < reactants.length; i++) {
                    Molecule mCurrent = reactants[i];

                    synchronized (mCurrent.getLock()) {
                        if (op.equals("dearomatize")) {

                            mCurrent.dearomatize();
                        } else if (op.startsWith("aromatize")) {
                            mCurrent.aromatize(userSettings.getAromatizeMethod());
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses aromatize(false), with the same lock order as aromatize.
     */
    protected void dearomatize(Molecule[] reactants) {
        synchronized (getMolPanelLock()) {
            if (reactants != null) {
                for (int i = 0; i < reactants.length; i++) {
                    Molecule mCurrent = reactants[i];

                    synchronized (mCurrent.getLock()) {
                        mCurrent.aromatize(false);
                    }
                }
            }
        }
    }

    public int getAtomMappingMethod() {
        return this.userSettings.getAtomMappingMethod();
    }

    public void setAtomMappingMethod(int atomMappingMethod) {
        this.userSettings.setAtomMappingMethod(atomMappingMethod);
    }

    // === Options ==========================================================
    public void doPreferences() {
        beginHourglass();

        try {
            CallbackIface prefsDlg = (CallbackIface)MarvinModule.load("common.swing.Preferences",
                    this);
            prefsDlg.callback("setMolPanel", this);
            prefsDlg.callback("show", null);
        } catch (SecurityException se) {
            errorDisplay.firewallError(se, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * A canceled chooser returns null and changes nothing.
     */
    public final void doChoosebg() {
        Color c = showColorChooserDialog(molbg);

        if (c != null) {
            doBg(c);
        }
    }

    public final void doBg(Color color) {
        // The default is set before the current background.
        setDefaultMolbg(color);
        setMolbg(color);
    }

    // === Help =============================================================
    public void doHelp(int helpType) {
        beginHourglass();

        URL helpURL = null;

        try {
            // Outside an applet, contents first try the help library. When that loads, its window
            // is shown and the method returns, with the finally block still ending the hourglass.
            // Otherwise the contents URL is shown in the same way as quick help.
            if (helpType == 0) {
                if ((applet == null) &&
                        doHelp(isParentWindowDialog() ? getParentDialog()
                                                      : getParentFrame())) {
                    helpModule.callback("setDisplayed", Boolean.TRUE);
                    return;
                }

                helpURL = getHelpURL();
            } else if (helpType == 1)
                helpURL = getQuickHelpURL();

            // The about dialog and the license dialog take the place of a URL. Every other type
            // shows helpURL, in the help window outside an applet or in a new browser window from
            // an applet.
            if (helpType == 4) {
                AboutDialog aboutDlg = (AboutDialog)MarvinModule.load("common.swing.AboutDialogImpl",
                        this);

                aboutDlg.setParent(isParentWindowDialog() ? getParentDialog()
                                                          : getParentFrame());
                aboutDlg.setProgramName(getProgName());
                aboutDlg.setVersion(getVersion());
                aboutDlg.show();
            } else if (helpType == 2) {
                final JDialog ld = LicenseManagerGUI.createDialog(this);

                ld.setVisible(true);
                LicenseManagerGUI.doLicenseCheck(ld);
            } else {
                if (applet == null) {
                    CallbackIface helpWindow = (CallbackIface)MarvinModule.load("common.swing.Help",
                            this);
                    helpWindow.callback("setMolPanel", this);
                    helpWindow.callback("showURL", helpURL);
                } else {
                    applet.getAppletContext()
                          .showDocument(helpURL, "_blank");
                }
            }
        } catch (SecurityException se) {
            errorDisplay.firewallError(se, null);
        } finally {
            endHourglass();
        }
    }

    public void enableHelpOnButton(JButton button, String helpSetLocation) {
        // Makes sure the help module is loaded; the button is wired only when it is.
        doHelp(isParentWindowDialog() ? getParentDialog() : getParentFrame());

        if (helpModule != null) {
            helpModule.callback("enableHelpOnButton",
                new Object[] { button, helpSetLocation });
        }
    }

    /**
     * Make sure that the help window is loaded.
     * This function tries to load the helpModule if it is not yet
     * loaded and javaHelpRequested is false.
     * @return Whether it should be immediately called setDisplayed after calling this method.
     * @throws SecurityException
     */
    boolean doHelp(Window parentWindow) throws SecurityException {
        // Three states: loaded, tried and failed, or not tried yet. A missing help library class,
        // a module that fails to load, and a module without a help set all leave helpModule null
        // and javaHelpRequested true.
        if (javaHelpRequested && (helpModule != null)) { // already initialized

            return true;
        } else if (javaHelpRequested) {
            return false; // tried earlier, wasn't successful
        } else {
            // JAVAHELP
            try {
                // Only checks that the help library is on the classpath.
                Class.forName("javax.help.JHelp");
            } catch (ClassNotFoundException e) {
                // there is no Java Help installed
                javaHelpRequested = true;

                return false;
            }

            helpModule = (CallbackIface)MarvinModule.load("common.swing.JavaHelp",
                    this);

            if (helpModule == null) {
                javaHelpRequested = true;

                return false;
            }

            helpModule.callback("setParent", parentWindow);
            helpModule.callback("setMolPanel", this);
            javaHelpRequested = true;

            // without a help set the plain help window shows the help URL
            if (!Boolean.TRUE.equals(helpModule.callback("doJavaHelp", null))) {
                helpModule = null;

                return false;
            }

            return true;
        }
    }

    public abstract void doRegenBonds();

    /**
     * The dialog is loaded under the hourglass. It then gets the panel, the molecule index and the
     * current tolerance, guess flag and limits, and the three values are read back afterwards.
     * Returns true whenever the dialog loaded.
     */
    protected boolean regenBonds(int reactant) {
        beginHourglass();

        CallbackIface regenDialog = null;

        try {
            regenDialog = (CallbackIface)MarvinModule.load("common.swing.RegenBonds",
                    this);
        } catch (SecurityException se) {
            errorDisplay.firewallError(se, null);

            return false;
        } finally {
            endHourglass();
        }

        if (regenDialog != null) {
            regenDialog.callback("show",
                new Object[] {
                    this, new Integer(reactant),
                    new Double(bondFudge), new Boolean(guessBonds),
                    maxBonds
                });
            bondFudge = ((Double)regenDialog.callback("getBondFudge", null)).doubleValue();
            guessBonds = ((Boolean)regenDialog.callback("getGuessBonds", null)).booleanValue();
            maxBonds = (int[])regenDialog.callback("getMaxBonds", null);

            return true;
        }

        return false;
    }

    /* molecule menu actions */
    public abstract void doHydrogenize(boolean addhydrogen);

    public abstract void doExpandSgroup(Object reactant);

    public abstract void doContractSgroup(Object reactant);

    public abstract void doClean(int dim);

    public abstract void doClean2dWedgeBonds();

    public boolean getCleanHOption() {
        return userSettings.isCleanHOptionEnabled();
    }

    public void setCleanHOption(boolean cleanHOption) {
        changeProperty("cleanHOption",
            new Boolean(cleanHOption).toString());
        this.userSettings.setCleanHOption(cleanHOption);
    }

    /**
     * Runs stereoClean on a background thread under the hourglass and updates the molecule only
     * when stereoClean reports a change. A null or empty molecule is reported at once, with no
     * thread started.
     */
    protected final void clean2dWedgeBonds(final int reactant,
        final Molecule mol) {
        if ((mol == null) || mol.isEmpty()) {
            errorDisplay.error("No molecule to clean",
                new Exception("No molecule to clean"));

            return;
        }

        (new Thread() {
                @Override
				public void run() {
                    beginHourglass();

                    try {
                        boolean cleaned = mol.stereoClean();

                        if (cleaned) {
                            updateMol(reactant, mol);
                        } else {
                            errorDisplay.error("Unsuccessful wedge bonds cleaning",
                                null);
                        }
                    } finally {
                        endHourglass();
                    }
                }
            }).start();
    }

    public abstract void doClean3dSelConf();

    /**
     * Calculates the conformers of the molecule (conformer plugin) for {@link #showConformers}.
     * @return the conformers, or null once the error or "none found" has been shown
     */
    protected Molecule[] calculateConformers(Molecule mol) {
        Molecule[] conf;
        try {
            // The conformer plugin is created by class name, so a missing plugin shows up as the
            // exception reported below; the first result under "conformers" is taken.
            beldetia.marvin.plugin.CalculatorPlugin p = beldetia.marvin.plugin.CalculatorPlugin.create(
                    "beldetia.marvin.calculations.ConformerPlugin", null);
            p.setMolecule(mol);
            p.run();
            conf = (Molecule[]) p.getResult("conformers", 0);
        } catch (Exception e) {
            getErrorDisplay().error("No conformers: ", e);
            return null;
        }
        // An empty result gets a warning rather than an error.
        if (conf.length == 0) {
            getErrorDisplay().warning("No conformers found.", this);
            return null;
        }
        return conf;
    }

    protected void clean3dSelConf(final int reactant, final Molecule mol) {
        // Empty input is only a warning here, while clean2dWedgeBonds reports it as an error.
        if ((mol == null) || mol.isEmpty()) {
            errorDisplay.warning("No molecule.", null);

            return;
        }

        (new Thread() {
                @Override
				public void run() {
                    beginHourglass();

                    try {
                        showConformers(reactant, mol);
                    } finally {
                        endHourglass();
                    }
                }
            }).start();
    }

    public abstract void doResetView();

    /**
     * An unknown mode falls back to bit value 0, the first entry of MM_MODES, instead of throwing
     * as setNavmode does; the name given is still stored as the default.
     */
    public void doSetNavmode(String navmode) {
        int oldDispopts = getDispopts();
        int dtnm = getNavmodeFlags(navmode);

        if (dtnm < 0) {
            dtnm = 0;
        }

        setDispopts((oldDispopts & ~MM_MASK) | dtnm, true, false);

        // changing the default navmode property
        setDefaultNavmode(navmode);
    }

    //this method is possibly used by GUI Beans
    public void setViewNavmode2d(String s) {
        this.userSettings.setViewNavmode2d(s);
    }

    //this method is possibly used by GUI Beans
    public void setViewNavmode3d(String s) {
        this.userSettings.setViewNavmode3d(s);
    }

    public abstract void setDefaultNavmode(String navmode);

    public String getNavmode() {
        // The three bits at MM_OFFSET index MM_MODES.
        int navCode = (painterCommon.getDispopts() >> MM_OFFSET) & 7;

        return MM_MODES[navCode];
    }

    public void setNavmode(String navmode) {
        int dtnm = getNavmodeFlags(navmode);

        if (dtnm >= 0) {
            setDispopts((painterCommon.getDispopts() & ~MM_MASK) | dtnm,
                false, true);
        } else
            throw new IllegalArgumentException("setNavmode(\"" + navmode +
                "\"): bad argument");
    }

    /**
     * Returns the mode's index shifted into place, for example the entry at index 2 gives 2 <<
     * MM_OFFSET, or -1 for an unknown name.
     */
    private static int getNavmodeFlags(String navmode) {
        for (int i = 0; i < MM_MODES.length; i++) {
            if (MM_MODES[i].equals(navmode)) {
                return i << MM_OFFSET;
            }
        }

        return -1;
    }

    //this method is possibly used by GUI Beans
    public void doSetImplicitH(int implicitHOpt) {
        // implicitHOpt is ORed in without a shift, so it must already be in field position.
        setDispopts((getDispopts() & ~IMPLICITH_MASK) | implicitHOpt, true,
            false);
    }

    public void setImplicitH(String s) {
        int i = MolPainterCommon.getImplicitHFlagsOf(s);
        setDispopts((painterCommon.getDispopts() & ~IMPLICITH_MASK) | i, true,
            true);
    }

    /**
     * Set the color scheme for 2d and 3d.
     */
    //this method is possibly used by GUI Beans
    public void doSetColorScheme(int colorSchemeOpt) {
        int oldDT = getDispopts();
        // Compared as an index, so colorSchemeChangedFromGUI is set only for a real change; for
        // example, choosing 1 while 1 is active leaves it unset.
        int oldColorScheme = (oldDT & COLORS_MASK) >> COLORS_OFFSET;
        setDispopts((oldDT & ~COLORS_MASK) |
            (colorSchemeOpt << COLORS_OFFSET), true, false);

        if (colorSchemeOpt != oldColorScheme) {
            colorSchemeChangedFromGUI = true;
        }
    }

    /*
     * setting the rendering bit field.
     */
    public void doSetRendering(int renderingOpt) {
        // renderingOpt is shifted into place, and is also used as the RENDERING_STYLES index for
        // the default.
        setDispopts((getDispopts() & ~RENDERING_MASK) |
            (renderingOpt << RENDERING_OFFSET), true, false);

        // changing the default rendering style property
        setDefaultRendering(RENDERING_STYLES[renderingOpt]);
    }

    public String getRendering() {
        return painterCommon.getRendering();
    }

    public void setRendering(String rendering) {
        // Validates the name before the old bit field is saved.
        MolPainterCommon.getRenderingFlagsOf(rendering);

        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setRendering(rendering);
        createVecs();

        if (fireDispoptsChange(oldDispopts)) {
            repaintMols();
        }
    }

    public void setSketchRendering2d(String rendering) {
        MolPainterCommon.getRenderingFlagsOf(rendering); // just to check the string
        changeProperty("sketchRendering2d", rendering);
        this.userSettings.setSketchRendering2d(rendering);
    }

    public void setSketchRendering3d(String rendering) {
        MolPainterCommon.getRenderingFlagsOf(rendering); // just to check the string
        changeProperty("sketchRendering3d", rendering);
        this.userSettings.setSketchRendering3d(rendering);
    }

    public void setViewRendering2d(String rendering) {
        MolPainterCommon.getRenderingFlagsOf(rendering); // just to check the string
        changeProperty("viewRendering2d", rendering);
        this.userSettings.setViewRendering2d(rendering);
    }

    public void setViewRendering3d(String rendering) {
        MolPainterCommon.getRenderingFlagsOf(rendering); // just to check the string
        changeProperty("viewRendering3d", rendering);
        this.userSettings.setViewRendering3d(rendering);
    }

    public abstract String getDefaultRendering();

    public abstract void setDefaultRendering(String rendering);

    public abstract String getDefaultRenderingPropertyName();

    public void doSetDispQuality(int dispQuality) {
        setDispopts((getDispopts() & ~QUALITY_MASK) |
            (dispQuality << QUALITY_OFFSET), true, false);
        // Quality 0 stores noAntialias as "true"; 1 or more stores "false". setDispQuality does
        // the same.
        userSettings.put("noAntialias", (dispQuality >= 1) ? "false" : "true");
    }

    public int getDispQuality() {
        return painterCommon.getDispQuality();
    }

    public void setDispQuality(int qualityOpt) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setDispQuality(qualityOpt);
        changeProperty("dispQuality", String.valueOf(qualityOpt));

        if (fireDispoptsChange(oldDispopts)) {
            repaintMols();
        }

        userSettings.put("noAntialias", (qualityOpt >= 1) ? "false" : "true");
    }

    //this method is possibly used by GUI Beans
    public void doSetChiralitySupport(int chirality) {
        setChiralitySupport(chirality);
    }

    public void setChiralitySupport(int chirality) {
        // The stored name is read back from the bit field after the change, so the setting matches
        // what the painter holds.
        setDispopts((painterCommon.getDispopts() & ~RS_MASK) |
            (chirality << RS_OFFSET), true, true);

        this.userSettings.setChiralitySupport(String.valueOf(RS_OPTIONS[(painterCommon.getDispopts() & RS_MASK) >> RS_OFFSET]));
    }

    //this method is possibly used by GUI Beans
    public void doSetSetColoringEnabled(boolean v) {
        setDispopts((getDispopts() & ~SET_SCHEME_FLAG) |
            (v ? SET_SCHEME_FLAG : 0), true, false);
    }

    //this method is possibly used by GUI Beans
    public void doSetExplicitH(boolean explicitH) {
        setDispopts((getDispopts() & ~EXPLICITH_FLAG) |
            (explicitH ? EXPLICITH_FLAG : 0), true, false);
        userSettings.put("explicitH", Boolean.toString(explicitH));
    }

    public boolean getExplicitH() {
        return painterCommon.isExplicitHVisible();
    }

    public void setExplicitH(boolean explicitH) {
        int dtHyd = explicitH ? EXPLICITH_FLAG : 0;
        setDispopts((painterCommon.getDispopts() & ~EXPLICITH_FLAG) |
            dtHyd, true, true);
        userSettings.put("explicitH", Boolean.toString(explicitH));
    }

    public void setViewExplicitH(boolean v) {
        changeProperty("viewExplicitH", (v) ? "on" : "off");
        this.userSettings.setViewExplicitH(v);
    }

    /**
     * Defaults for subclasses that keep no explicit H preference. The null property name makes
     * changeUserDispoptsProperties skip explicit H.
     */
    public boolean getDefaultExplicitH() {
        return true;
    }

    public void setDefaultExplicitH(boolean v) {
    }

    public String getDefaultExplicitHPropertyName() {
        return null;
    }

    public void doSetAtomSymbolsVisible(boolean avis) {
        setDispopts((getDispopts() & ~ATSYM_FLAG) |
            (avis ? ATSYM_FLAG : 0), true, false);
        this.userSettings.put("noAtomSymbols3D", String.valueOf(!avis));
    }

    public void doSetGrinvVisible(boolean v) {
        setDispopts((getDispopts() & ~GRINV_FLAG) |
            (v ? GRINV_FLAG : 0), true, false);
    }

    public boolean isGrinvVisible() {
        return painterCommon.isGrinvVisible();
    }

    public void setGrinvVisible(boolean v) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setGrinvVisible(v);
        changeProperty("grinvVisible", String.valueOf(v));

        if (fireDispoptsChange(oldDispopts)) {
            repaintMols();
        }
    }

    public void doSetAtomNumbersVisible(boolean v) {
        setDispopts((getDispopts() & ~ATNUM_FLAG) |
            (v ? ATNUM_FLAG : 0), true, false);
        this.userSettings.put("atomNumbersVisible", String.valueOf(v));
    }

    public boolean isAtomNumbersVisible() {
        return painterCommon.isAtomNumbersVisible();
    }

    public void setAtomNumbersVisible(boolean v) {
        // Goes through painterCommon's own setter and compares against the saved value; the
        // settings are written separately below, not through changeUserDispoptsProperties.
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setAtomNumbersVisible(v);
        changeProperty("atomNumbersVisible", String.valueOf(v));

        if (fireDispoptsChange(oldDispopts)) {
            repaintMols();
        }

        this.userSettings.put("atomNumbersVisible", String.valueOf(v));
    }

    public void doSetAtomMappingVisible(boolean v) {
        setDispopts((getDispopts() & ~ATMAP_FLAG) |
            (v ? ATMAP_FLAG : 0), true, false);
        this.userSettings.put("atomMappingVisible", String.valueOf(v));
    }

    public boolean isAtomMappingVisible() {
        return painterCommon.isAtomMappingVisible();
    }

    public void setAtomMappingVisible(boolean v) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setAtomMappingVisible(v);
        changeProperty("atomMappingVisible", String.valueOf(v));

        if (fireDispoptsChange(oldDispopts)) {
            repaintMols();
        }

        this.userSettings.put("atomMappingVisible", String.valueOf(v));
    }

    public void doSetLonePairsVisible(boolean v) {
        setDispopts((getDispopts() & ~LP_FLAG) |
            (v ? LP_FLAG : 0), true, false);
        this.userSettings.put("lonePairsVisible", String.valueOf(v));
    }

    public void doSetLonePairsAutoCalc(boolean v) {
        setDispopts((getDispopts() & ~LP_AUTO_FLAG) |
            (v ? LP_AUTO_FLAG : 0), true, false);
    }

    public boolean getLonePairsVisible() {
        return painterCommon.areLonePairsVisible();
    }

    public void setLonePairsVisible(boolean v) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setLonePairsVisible(v);
        changeProperty("lonePairsVisible", String.valueOf(v));

        if (fireDispoptsChange(oldDispopts)) {
            repaintMols();
        }

        this.userSettings.put("lonePairsVisible", String.valueOf(v));
    }

    public void setLonePairsAutoCalc(boolean v) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setLonePairsAutoCalc(v);
        changeProperty("lonePairsAutoCalc", String.valueOf(v));

        if (fireDispoptsChange(oldDispopts)) {
            repaintMols();
        }

        this.userSettings.setLonePairAutoCalc(v);
    }

    //this method is possibly used by GUI Beans
    public void doSetBondLengthVisible(boolean bondLengthVisible) {
        setDispopts((painterCommon.getDispopts() & ~BONDLEN_FLAG) |
            (bondLengthVisible ? BONDLEN_FLAG : 0), true, false);
    }

    public boolean isBondLengthVisible() {
        return (painterCommon.getDispopts() & BONDLEN_FLAG) != 0;
    }

    public void setBondLengthVisible(boolean v) {
        int dtbl = v ? BONDLEN_FLAG : 0;
        // Passes false, so this bit is not copied into the user settings.
        setDispopts((painterCommon.getDispopts() & ~BONDLEN_FLAG) | dtbl,
            false, true);
    }

    //this method is possibly used by GUI Beans
    public void doSetRgroupsVisible(boolean rgroupsVisible) {
        setDispopts((painterCommon.getDispopts() & ~RGROUPS_FLAG) |
            (rgroupsVisible ? RGROUPS_FLAG : 0), true, false);
        // Bounds are recomputed after the bit changes.
        updateBounds();
    }

    public boolean isRgroupsVisible() {
        return (painterCommon.getDispopts() & RGROUPS_FLAG) != 0;
    }

    public void setRgroupsVisible(boolean v) {
        setDispopts((painterCommon.getDispopts() & ~RGROUPS_FLAG) |
            (v ? RGROUPS_FLAG : 0), false, true);
        changeProperty("rgroupsVisible", String.valueOf(v));
    }

    public void doSetEzVisible(boolean v) {
        setDispopts((painterCommon.getDispopts() & ~EZ_FLAG) |
            (v ? EZ_FLAG : 0), true, false);
        this.userSettings.setEZVisible(v);
    }

    public boolean isEzVisible() {
        return (painterCommon.getDispopts() & EZ_FLAG) != 0;
    }

    public void setEzVisible(boolean v) {
        setDispopts((painterCommon.getDispopts() & ~EZ_FLAG) |
            (v ? EZ_FLAG : 0), true, true);
        this.userSettings.setEZVisible(v);
    }

    public void doSetAbsLabelVisible(boolean v) {
        setDispopts((painterCommon.getDispopts() & ~ABS_FLAG) |
            (v ? ABS_FLAG : 0), true, false);
    }

    public boolean isAbsLabelVisible() {
        return painterCommon.isAbsLabelVisible();
    }

    public void setAbsLabelVisible(boolean v) {
        setDispopts((painterCommon.getDispopts() & ~ABS_FLAG) |
            (v ? ABS_FLAG : 0), true, true);
    }

    public void doSetClean2dOpts(String clean2dOpts) {
        // The options are stored in the settings before the 2D clean reads them.
        setClean2dOpts(clean2dOpts);
        doClean(2);
    }

    /**
     * Creates a tokenizer that uses this panel's escape character
     * unless the string specifies its own.
     */
    public MStringTokenizer createMStringTokenizer(String str) {
        // A tokenizer whose string sets no escape character gets the panel's; null input gives
        // null.
        if (str != null) {
            MStringTokenizer mst = new MStringTokenizer(str);

            if (mst.getEscapeChar() == 0)
                mst.setEscapeChar(escapeChar);

            return mst;
        }

        return null;
    }

    public String getClean2dOpts() {
        return userSettings.getClean2dOpts();
    }

    public void setClean2dOpts(String opts) {
        userSettings.setClean2dOpts(opts);
    }

    public void doSetClean3dOpts(String clean3dOpts) {
        setClean3dOpts(clean3dOpts);
        doClean(3);
    }

    public String getClean3dOpts() {
        return userSettings.getClean3dOpts();
    }

    public void setClean3dOpts(String opts) {
        userSettings.setClean3dOpts(opts);
    }

    public Clipboard getMClipboard() {
        return ClipboardHandler.getClipboard();
    }

    /**
     * <p>
     * Opens the CopyAsDialog to chose the export format then puts the selected
     * format to the clipboard.
     *
     * @throws SecurityException If the dialog cannot be loaded.
     */
    public void openCopyAsDialog(final MDocument doc, final MolPainter painter)
        throws SecurityException {
        CallbackIface dialog = null;
        Exception e = null;
        Class[] paramTypes = new Class[2];
        Object[] args = new Object[2];
        // The owner is the parent dialog, or the parent frame if there is no dialog, and the
        // matching parameter type selects the dialog's constructor.
        args[0] = getParentDialog();
        paramTypes[0] = Dialog.class;

        if (args[0] == null) {
            args[0] = getParentFrame();
            paramTypes[0] = Frame.class;
        }

        args[1] = userSettings.getCopyAsFormat();
        paramTypes[1] = String.class;

        // Any reflection failure becomes a SecurityException carrying the original stack trace,
        // thrown from the finally block.
        try {
            dialog = (CallbackIface)MarvinModule.loadClass("beldetia.marvin.modules.datatransfer.CopyAsDialog",
                    paramTypes, args, this);
        } catch (IllegalAccessException iae) {
            e = iae;
        } catch (InstantiationException ie) {
            e = ie;
        } catch (NoSuchMethodException nsme) {
            e = nsme;
        } catch (ClassNotFoundException cnfe) {
            e = cnfe;
        } catch (InvocationTargetException ite) {
            e = ite;
        } finally {
            if (e != null) {
                SecurityException se = new SecurityException();
                se.setStackTrace(e.getStackTrace());
                throw se;
            }
        }

        if (dialog != null) {
            dialog.callback("open", null);

            // The dialog reports cancellation as a string, which is parsed here; null parses as
            // false.
            if (!Boolean.parseBoolean((String)dialog.callback("canceled", null))) {
                String format = (String)dialog.callback("getFormat", null);
                boolean saveProperties = true;
                Molecule m = (Molecule)doc.getMainMoleculeGraph();
                Rectangle bounds = painter.getBoundsFor(m.getDocument(),
                        painter.getScale());

                // Saving GUI properties is forced on while the export properties are merged and
                // then restored, so the copy carries them whatever the user's choice.
                boolean saveGUIPropertiesTmp = userSettings.getSaveGUIPropertiesInMRV();
                userSettings.setSaveGUIPropertiesInMRV(saveProperties);

                m.getDocument()
                 .setGUIPropertyContainer(getGlobalGUIProperties());

                Properties props = ImageExportUtil.mergeProperties(userSettings,
                        getGlobalGUIProperties(), bounds);

                userSettings.setSaveGUIPropertiesInMRV(saveGUIPropertiesTmp);

                beginHourglass();
                ClipboardHandler.putMoleculeToClipboard(m, props, format);
                endHourglass();
                // The chosen format becomes the preset for the next dialog.
                userSettings.setCopyAsFormat(format);
            }
        }
    }

    /**
     * <p>
     * Puts the selected text of a text box, or the current molecule, to the
     * clipboard.
     *
     * @throws java.lang.SecurityException If the copy as dialog cannot be loaded.
     */
    public void setMClipboardMol(MDocument doc, MolPainter painter, String f)
        throws SecurityException {
        // If a text box holds the selection, only the selected text is copied; otherwise f chooses
        // between the dialog, SMILES and the default molecule copy.
        MObject selObj = (doc == null) ? null
                                       : doc.getObjectContainingSelection();

        if ((selObj != null) && (selObj instanceof MTextBox)) {
            MTextBox tb = (MTextBox)selObj;
            beginHourglass();
            ClipboardHandler.putStringToClipboard(tb.getSelectedString());
            endHourglass();
        } else if ("dialog".equals(f)) {
            openCopyAsDialog(doc, painter);
        } else {
            Molecule m = (Molecule)doc.getMainMoleculeGraph();

            if ("smiles".equals(f)) {
                try {
                    String[] values;
                    values = MFileFormatUtil.convertToSmilingFormat(m);

                    beginHourglass();
                    ClipboardHandler.putStringToClipboard(values[0]);
                    endHourglass();

                    return;
                } catch (MolExportException mee) {
                    // If the SMILES export fails, the trace is printed and the default molecule
                    // copy below runs instead.
                    mee.printStackTrace();
                }
            }

            Rectangle bounds = painter.getBoundsFor(m.getDocument(),
                    painter.getScale());

            boolean saveGUIPropertiesTmp = userSettings.getSaveGUIPropertiesInMRV();
            userSettings.setSaveGUIPropertiesInMRV(true);

            m.getDocument()
             .setGUIPropertyContainer(getGlobalGUIProperties());

            Properties props = ImageExportUtil.mergeProperties(userSettings,
                    getGlobalGUIProperties(), bounds);

            userSettings.setSaveGUIPropertiesInMRV(saveGUIPropertiesTmp);

            ClipboardHandler.putMoleculeToClipboard(m, props, null);
        }
    }

    public Molecule getMClipboardMol() {
        try {
            // Clipboard content that is not a Molecule gives null.
            return (Molecule)ClipboardHandler.getObjectFromClipboard();
        } catch (ClassCastException cce) {
            return null;
        }
    }

    public abstract String getProgName();

    public abstract String getAboutPath();

    private URL getURLProperty(String propertyname) {
        // The value names a classpath resource and a leading slash is added, so "help/a.html"
        // looks up "/help/a.html".
        String imagePath = getParameter(propertyname);

        if (imagePath != null) {
            String path = imagePath;

            if (!path.startsWith("/")) {
                path = "/" + path;
            }

            try {
                return this.getClass().getResource(path);
            } catch (SecurityException s) {
                s.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns the URL given by the help property, or the default help URL.
     */
    public URL getHelpURL() {
        URL helpURL = getURLProperty(getHelpPropertyName());

        return (helpURL != null) ? helpURL : defaultHelpURL;
    }

    public URL getQuickHelpURL() {
        URL helpURL = getURLProperty(getQuickHelpPropertyName());

        return (helpURL != null) ? helpURL : defaultQuickHelpURL;
    }

    /**
     * Finds the menu named uniqueNameId, or creates one right after the menu named
     * beforeThisEntry, at index 0 when that menu is missing. With menus [file, edit, help] and
     * beforeThisEntry "edit", a new menu goes to index 2. An existing menu gets its label set
     * again, and either way the menu is emptied for the caller to fill.
     */
    protected static JMenu insertMenu(ResourceBundle rb, String menuTitle,
        String uniqueNameId, String beforeThisEntry, JRootPane rootPane) {
        JMenuBar mb = getMarvinMenuBar(rootPane);
        int pos = -1;
        JMenu menu = null;

        for (int i = 0;
                (mb != null) && (i < mb.getMenuCount()) && (menu == null);
                i++) {
            JMenu mi = mb.getMenu(i);
            String n = mi.getName();

            if (n != null) {
                if (n.equals(uniqueNameId)) {
                    menu = mi;
                } else if (n.equals(beforeThisEntry)) {
                    pos = i;
                }
            }
        }

        if (menu == null) {
            menu = SwingUtil.createMenu(rb, menuTitle);
            menu.setName(uniqueNameId);

            if (mb != null) {
                mb.add(menu, pos + 1);
                updateMarvinMenuBar(rootPane, mb);
            }
        } else {
            SwingUtil.initButton(menu, rb, menuTitle);
        }

        menu.removeAll();

        return menu;
    }

    /**
     * Returns null when no plugins are available. Plugins with no group go straight into the tools
     * menu. The others go into one submenu per group, created at the group's first plugin with
     * that plugin's group mnemonic.
     */
    public JMenu addToolsMenu(Container menuBar, Object listener) {
        if (!pluginsAvailable()) {
            return null;
        }

        if (pluginActions == null) {
            initPluginActions();
        }

        toolsMenu = createMenuG("tools");

        if (menuBar != null) {
            menuBar.add(toolsMenu);
        }

        HashMap groupMap = new HashMap();

        for (int i = 0; i < pluginActions.length; i++) {
            if ((pluginGroups[i] == null) || pluginGroups[i].equals("")) {
                toolsMenu.add(pluginActions[i]);
            } else {
                if (!groupMap.containsKey(pluginGroups[i])) {
                    JMenu groupMenu = new JMenu(pluginGroups[i]);
                    groupMenu.setMnemonic(pluginGroupMnemonics[i]);
                    toolsMenu.add(groupMenu);
                    groupMap.put(pluginGroups[i], groupMenu);
                }

                ((JMenu)groupMap.get(pluginGroups[i])).add(pluginActions[i]);
            }
        }

        toolsMenu.setName("tools");

        return toolsMenu;
    }

    public JMenu addHelpMenu(Container mainMenuBar, boolean isQuickHelpVisible,
        Object actionListener) {
        // The help menu gets a mnemonic only when quick help is hidden.
        JMenu jMenuHelp = createMenuG("help", !isQuickHelpVisible);
        mainMenuBar.add(jMenuHelp);
        makeHelpMenu(jMenuHelp, isQuickHelpVisible, actionListener);

        return jMenuHelp;
    }

    public abstract void makeHelpMenu(Container helpMenu,
        boolean isQuickHelpVisible, Object actionListener);

    /**
     * When files cannot be written but an upload URL is set, images are posted there and no file
     * chooser is needed.
     */
    protected boolean isImagePosted() {
        return !writeEnabled && (saveImageTool.getImageSaveURL() != null);
    }

    public boolean showSaveImageFileChooser(int imageType) {
        if (isImagePosted())
            return true;

        String fileName = null;

        if (moleculeFile != null)
            fileName = moleculeFile.getName();

        // The current molecule file name is suggested, if there is one.
        return saveImageTool.showFileChooser(imageType, fileName);
    }

    public int getCleanDim() {
        return cleanDim;
    }

    public void setCleanDim(int dim) {
        cleanDim = dim;
        this.userSettings.put("dimension", Integer.toString(dim));
    }

    public String getCleanOpts(int dim) {
        return (dim == 3) ? userSettings.getClean3dOpts()
                          : userSettings.getClean2dOpts();
    }

    /**
      * Unregisters the source editor window and forgets it.
      */
    public void closeEditSource(Window win) {
        // Only a registered window is disposed; the cached editor is forgotten either way.
        synchronized (vframes) {
            if (vframes.containsKey(win)) {
                unregWindow(win);
            }
        }

        edsrcwin = null;
    }

    public void closePreferences(CallbackIface win) {
        // nothing to do by default
    }

    protected void editSource(MDocument doc, int index, MolPainter p) {
        editSource(doc, index, p, false);
    }

    /**
     * Stores the painter's transform in the document through storeRTransformInDocument, builds the
     * editor window once and reuses it, then passes it the naming flag, the index and the
     * document. A load failure is reported and nothing is shown.
     */
    protected void editSource(MDocument doc, int index, MolPainter p,
        boolean nameActivated) {
        p.storeRTransformInDocument(doc);

        CallbackIface edsrcwin = this.edsrcwin;

        try {
            if (edsrcwin == null) {
                edsrcwin = (CallbackIface)MarvinModule.load("common.swing.EditMolfileFrame",
                        null, null, this);
                edsrcwin.callback("setMolPanel", this);
                this.edsrcwin = edsrcwin;
            }
        } catch (SecurityException se) {
            errorDisplay.firewallError(se, null);

            return;
        } catch (Exception e) {
            e.printStackTrace();

            return;
        }

        edsrcwin.callback("setNaming", Boolean.valueOf(nameActivated));
        edsrcwin.callback("setIndex", new Integer(index));
        edsrcwin.callback("show", doc);
    }

    /**
     * @param dim the dimension of cleaning (2 or 3).
     */
    protected void cleanActionPerformed(int dim, final int icell) {
        // The dimension is recorded before the background clean starts.
        setCleanDim(dim);

        (new Thread() {
                @Override
				public void run() {
    				beginHourglass();

    				try {
                        clean(icell);
                    } finally {
                        endHourglass();
                    }
                }
            }).start();
    }

    // === Molecule menu ====================================================

    /**
     * The general method to update molecules from an algorithm module.
     *
     * @param icell Zero based index
     */
    public abstract void updateMol(int icell, Molecule m);

    public abstract void updateConformerGrinvCC(Molecule clone);

    protected abstract void showConformers(final int icell, final Molecule mol);

    protected void calcConformersUpdateGrinvCC(final Molecule mol) {
        // empty by default
    }

    /**
     * Opens the selected plugin.
     *
     * @param command The command is the ID of the plugin.
     * @param reactant The zero based index of the selected molecule.
     */
    protected void pluginActionPerformed(final String command,
        final int reactant) {
        if (pluginManager == null) {
            initPluginManager();
        }

        // Commands look like "plugin_" followed by the key, so "plugin_charge" gives the key
        // "charge"; other commands are ignored.
        if (!command.startsWith("plugin_") || (pluginManager == null)) {
            return;
        }

        final String key = command.substring("plugin_".length());
        final Integer indexObj = new Integer(reactant);
        // The molecule comes from callback("getMol"), which this class answers with null, so a
        // subclass must handle it before any plugin can run.
        Molecule m = (Molecule)callback("getMol", indexObj);

        if (m == null) {
            return;
        }

        // The tools menu stays disabled while the plugin runs and is then set back to the panel's
        // enabled state.
        toolsMenu.setEnabled(false);

        final Molecule mol = m;
        // Runs in a LicenseThread under the hourglass, and builds the manager there if it is still
        // null.
        new LicenseThread() {
                @Override
				public void run() {
                    beginHourglass();

                    try {
                        if (pluginManager == null) {
                            initPluginManager();
                        }

                        try {
                            pluginManager.callback("runPlugin",
                                new Object[] {
                                    key, mol, indexObj, ""
                                });
                        } finally {
                            toolsMenu.setEnabled(MolPanel.this.isEnabled());
                        }
                    } finally {
                        endHourglass();
                    }
                }
            }
        .start();
    }

    // === Applet ===========================================================
    public void showStatus(String status) {
        if (applet != null) {
            applet.showStatus(status);
        }
    }

    public void showPage(String page) {
        URL url = null;
        URL helpURL = null;

        beginHourglass();

        // From an applet, the page is resolved against the code base and opened in a new browser
        // window.
        if (applet != null) {
            try {
                helpURL = new URL(applet.getCodeBase(), page);
                applet.getAppletContext()
                      .showDocument(helpURL, "_blank");
            } catch (MalformedURLException mue) {
                errorDisplay.error("Invalid URL:" + page, mue);
            } catch (SecurityException se) {
                errorDisplay.firewallError(se, null);
            } finally {
                endHourglass();
            }

            return;
        } else {
            try {
                // Outside an applet, the page is a classpath resource shown in the help window;
                // each path ends the hourglass once.
                if (!page.startsWith("/")) {
                    page = "/" + page;
                }

                url = this.getClass().getResource(page);
            } catch (SecurityException s) {
                s.printStackTrace();
                page = null;
            }

            if (url == null) {
                errorDisplay.error(page + " is not found", new IOException());
                endHourglass();

                return;
            }

            try {
                CallbackIface helpWindow = (CallbackIface)MarvinModule.load("common.swing.Help",
                        this);
                helpWindow.callback("setMolPanel", this);
                helpWindow.callback("showURL", url);
            } catch (SecurityException se) {
                errorDisplay.firewallError(se, null);
            } finally {
                endHourglass();
            }
        }
    }

    /**
      * Shows the wait cursor; every call must be paired with endHourglass().
      */
    public final void beginHourglass() {
        // The status text is set on every call, but the cursor is recomputed only when the count
        // reaches 1, so nested calls keep the wait cursor without redrawing it. Two nested begins
        // need two ends.
        synchronized (getMolPanelLock()) {
            showStatus("Module is loading...");
            waitcount++;

            if (waitcount <= 1) {
                this.initCursor();
            }
        }
    }

    public final void endHourglass() {
        synchronized (getMolPanelLock()) {
            // The cursor is restored when the count reaches 0. Calls must pair: an extra end
            // leaves the count below 0, and a later begin then brings it only back to 0, with no
            // wait cursor.
            waitcount--;

            if (waitcount <= 0) {
                this.initCursor();
            }

            showStatus("");
        }
    }

    public ErrorDisplay getErrorDisplay() {
        return errorDisplay;
    }

    public String getColorScheme() {
        return painterCommon.getColorScheme();
    }

    public void setColorScheme(String colorScheme) {
        int dt_old = painterCommon.getDispopts();
        painterCommon.setColorScheme(colorScheme);

        if (fireDispoptsChange(dt_old)) {
            repaintMols();
        }

        // Also stored under the user setting "setColorScheme".
        this.userSettings.put("setColorScheme", colorScheme);
    }

    public boolean isSetColoringEnabled() {
        return painterCommon.isSetColoringEnabled();
    }

    public void setSetColoringEnabled(boolean v) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setSetColoringEnabled(v);

        if (fireDispoptsChange(oldDispopts)) {
            repaintMols();
        }
    }

    public void setSketchColorScheme(String s) {
        changeProperty("sketchColorScheme", s);
        this.userSettings.setSketchColorScheme(s);
    }

    public void setViewColorScheme(String s) {
        changeProperty("viewColorScheme", s);
        this.userSettings.setViewColorScheme(s);
    }

    protected abstract String getDefaultColorSchemePropertyName();

    public abstract String getDefaultColorScheme();

    public abstract void setDefaultColorScheme(String colorScheme);

    /**
     * Set the down wedge options.
     *
     * @param s String describing the down wedge options, one of the following:
     * <ul>
     *  <li>dotted : dotted down wedge lines are used</li>
     *  <li>bold : filled down wedge lines are used</li>
     *  <li>no : no down wedge lines are used</li> *
     * </ul>
     */
    //this method is possibly used by GUI Beans
    public void setDownWedge(String s) {
        // Only the down wedge bit decides whether to repaint; fireDispoptsChange is not called
        // here.
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setDownWedge(s);

        int newDispopts = painterCommon.getDispopts();
        changeProperty("downWedge", s);
        this.userSettings.setDownWedge(s);

        if ((oldDispopts & DAYLIGHT_DOWNWEDGE_FLAG) !=
                (newDispopts & DAYLIGHT_DOWNWEDGE_FLAG))
            repaintMols();
    }

    public void setBondDraggedAlong(boolean b) {
        changeProperty("bondDraggedAlong", String.valueOf(b));
        this.userSettings.setBondDraggedAlong(b);
    }

    public void setValenceErrorVisible(boolean b) {
        changeProperty("valenceErrorVisible", String.valueOf(b));
        this.userSettings.setValenceErrorVisible(b);
    }

    public void setValenceErrorVisibleInView(boolean b) {
        changeProperty("valenceErrorVisibleInView", String.valueOf(b));
        this.userSettings.setValenceErrorVisibleInView(b);
    }

    @Deprecated
    public void setReactionErrorVisible(boolean b) {
        changeProperty("reactionErrorVisible", String.valueOf(b));
        this.userSettings.setReactionErrorVisible(b);
    }

    public boolean arePopupMenusEnabled() {
        return popupMenusEnabled;
    }

    public void setPopupMenusEnabled(boolean b) {
        boolean oldB = arePopupMenusEnabled();
        popupMenusEnabled = b;
        changeProperty("popupMenusEnabled", String.valueOf(b));
        changeListeners.firePropertyChange("popupMenusEnabled", oldB, b);
    }

    public int getAutoAromatize() {
        return autoAromatize;
    }

    public void setAutoAromatize(int autoAromatize0) {
        autoAromatize = autoAromatize0;
    }

    public int getAutoHydrogenize() {
        return autoHydrogenize;
    }

    public void setAutoHydrogenize(int autoHydrogenize0) {
        autoHydrogenize = autoHydrogenize0;
    }

    public boolean getAutoClean() {
        return autoClean;
    }

    public void setAutoClean(boolean autoClean0) {
        autoClean = autoClean0;
    }

    // ==== Debug ============================================================
    public int getDebug() {
        return debug;
    }

    public void setDebug(int debug0) {
        Integer oldDebugO = new Integer(debug);
        debug = debug0;
        changeProperty("debug", String.valueOf(debug));
        changeListeners.firePropertyChange("debug", oldDebugO,
            new Integer(debug0));
    }

    public abstract Object[] getLoadSaveArgs(File file, String inputInfo,
        String dialogTitle, Molecule m);

    public final void saveMolfile(File names, String fltlabel, String saveaws,
        Molecule multimols, MolPainter p, boolean appModal) {
        // Saves in a new thread by default.
        saveMolfile(names, fltlabel, saveaws, multimols, p, appModal, true);
    }

    public final void saveMolfile(File names, String fltlabel, String saveaws,
        Molecule multimols, MolPainter p, boolean appModal,
        boolean inNewThread) {
        // With a painter, the view transform, and the zoom factor if the settings ask for it, go
        // into the document before saving.
        if (multimols != null) {
            MDocument doc = multimols.getDocument();

            if ((doc != null) && (p != null)) {
                p.storeRTransformInDocument(doc);

                if ((userSettings != null) &&
                        userSettings.getSaveLoadZoomFactorToMRV())
                    doc.properties()
                       .setObject("scale",
                        new Double(p.getScale()));
            }
        }

        loadLoadSaveModule(appModal);

        Object[] pdList = getLoadSaveArgs(names, fltlabel, saveaws, multimols);
        // The working directory and the thread mode are set before setCommand, which is sent last.
        loadsave.callback("setCwd", getSaveCwdFromUserSettings());
        loadsave.callback("setInNewThread", Boolean.valueOf(inNewThread));
        loadsave.callback("setCommand", pdList);
    }

    public final void openMolfile(File names, String fltlabel) {
        loadLoadSaveModule(false);

        Object[] pdList = getLoadSaveArgs(names, fltlabel, "open", null);

        // The load directory preset is used only when no file is given.
        if (names == null)
            loadsave.callback("setCwd", getLoadCwdFromUserSettings());

        loadsave.callback("setCommand", pdList);
    }

    protected String getLoadSaveModuleName() {
        return "common.swing.LoadSave";
    }

    private void loadLoadSaveModule(boolean appModal) {
        // Built once. Only the first build seeds the chooser, with the current file, or with the
        // directory when appModal is set or there is no file.
        if (loadsave == null) {
            loadsave = (CallbackIface)MarvinModule.load(getLoadSaveModuleName(),
                    this);

            if (loadsave != null) {
                loadsave.callback("setMolPanel", this);

                /* initialize the file selector with the current file
                 * or directory
                 */
                File file = null;

                if (!appModal)
                    file = moleculeFile;

                if (file == null)
                    file = moleculeDirectory;

                if (file != null) {
                    loadsave.callback("setFile", file);
                }
            }
        }
    }

    public final void showMultiMoleculeSaveDialog(Molecule[] mols) {
        // Built once and seeded with the current directory; later calls only pass the molecules.
        if (multiMoleculeSave == null) {
            multiMoleculeSave = (CallbackIface)MarvinModule.load("common.swing.MultiMoleculeSave",
                    this);

            if (multiMoleculeSave != null) {
                multiMoleculeSave.callback("setMolPanel", this);

                if (moleculeDirectory != null) {
                    multiMoleculeSave.callback("setFile", moleculeDirectory);
                }
            }
        }

        multiMoleculeSave.callback("setMols", mols);
    }

    // static utilities
    public static boolean isButton1(final InputEvent e) {
        // True when neither the button 2 mask nor the button 3 mask is set, so an event with no
        // button masks at all also counts as button 1.
        return (e.getModifiers() & (InputEvent.BUTTON2_MASK |
            InputEvent.BUTTON3_MASK)) == 0;
    }

    public static int getNavMode(Object obj) {
        // Index of the mode name, or 0 for anything unknown.
        for (int i = 0; i < MM_MODES.length; i++)
            if (MM_MODES[i].equals(obj))
                return i;

        return 0;
    }

    /**
     * Applies the import conversions to each loaded molecule. It first sets GUI contraction, then
     * aromatizes and hydrogenizes by sign. Last, it cleans in cleanDim with its options when the
     * molecule has dimension 0 or auto clean is on. Null entries are skipped, and the first
     * failure ends the loop and is reported, all under the hourglass.
     */
    public void molLoaded(Molecule[] mols, long molID) {
        if (mols == null) {
            return;
        }

        try {
            beginHourglass();

            int aroma = getAutoAromatize();
            int hydrogenize = getAutoHydrogenize();

            // loop through the molecules and set GUI properties
            for (int j = 0; j < mols.length; j++) {
                Molecule mol = mols[j];

                if (mol == null) {
                    continue;
                }

                mol.setGUIContracted(true);

                if (aroma != 0) {
                    mol.aromatize(aroma > 0);
                }

                if (hydrogenize != 0) {
                    mol.hydrogenize(hydrogenize > 0);
                }

                // molecules without coordinates, or all with automatic cleaning, are cleaned
                int dim = mol.getDim();

                if ((dim == 0) || getAutoClean()) {
                    mol.clean(cleanDim, getCleanOpts(cleanDim));
                }
            }
        } catch (SecurityException e) {
            errorDisplay.firewallError(e, null);
        } catch (Throwable t) {
            errorDisplay.error("Error in module Clean" + cleanDim + "D", t);
        } finally {
            endHourglass();
        }
    }

    /**
     * Reads the parameters in a fixed order, so later ones override earlier ones: cleanDim comes
     * before cleanOpts, which it routes, and molbg comes after the four per-mode backgrounds.
     * Numbers that cannot be parsed throw out to init, which shows the error.
     */
    protected void molInit() throws Throwable {
        if (applet != null) {
            // A trusted applet enables loading.
            if (!Environment.UNTRUSTED)
                this.setLoadingEnabled(true);
        }

        String val;

        if ((val = getParameter("licenseFile")) != null) {
            LicenseManager.setLicenseFile(val);
        }

        if ((val = getParameter("license")) != null) {
            LicenseManager.setLicense(val);
        }

        if ((val = getParameter("devel")) != null) {
            experimentalEnabled = isTrue(val);
        }

        // An empty value clears the escape character; every later getParameter call in this method
        // applies it.
        if ((val = getParameter("escapeChar")) != null) {
            escapeChar = (val.length() != 0) ? val.charAt(0) : 0;
        }

        if ((val = getParameter("cleanDim")) != null) {
            this.setCleanDim(Integer.parseInt(val));
        }

        if ((val = getParameter("cleanOpts")) != null) {
            // Older values map to named options: "O0" becomes "S{fast}" and "OD" becomes
            // "S{fine}".
            if (cleanDim == 3) {
                if (val.equals("O0")) {
                    val = "S{fast}";
                } else if (val.equals("OD")) {
                    val = "S{fine}";
                }

                this.setClean3dOpts(val);
            } else {
                this.setClean2dOpts(val);
            }
        }

        // Read after cleanOpts, so it wins.
        if ((val = getParameter("clean2dOpts")) != null) {
            this.setClean2dOpts(val);
        }

        if ((val = getParameter("clean3dOpts")) != null) {
            if (val.equals("O0")) {
                val = "S{fast}";
            } else if (val.equals("OD")) {
                val = "S{fine}";
            }

            this.setClean3dOpts(val);
        }

        // color0 is the fallback for the per-mode backgrounds below, which are decoded only from
        // values starting with '#'.
        Color color0 = this.getBackground();

        // Uses the applet's background when the panel has none.
        if ((color0 == null) && (applet != null)) {
            color0 = applet.getBackground();
        }

        //=======================
        if (((val = getParameter("sketchMolbg2d|sketchMolbg")) != null) &&
                (val.length() != 0) && (val.charAt(0) == '#')) {
            this.setSketchMolbg2d(Color.decode(val));
        } else
            this.setSketchMolbg2d(color0);

        if (((val = getParameter("sketchMolbg3d")) != null) &&
                (val.length() != 0) && (val.charAt(0) == '#')) {
            this.setSketchMolbg3d(Color.decode(val));
        } else
            this.setSketchMolbg3d(color0);

        //=======================
        if (((val = getParameter("viewMolbg2d")) != null) &&
                (val.length() != 0) && (val.charAt(0) == '#')) {
            // A 3D panel keeps its 2D view background when the parameter is missing, and the 3D
            // view background below defaults to black rather than color0.
            this.setViewMolbg2d(Color.decode(val));
        } else if (cleanDim != 3)
            this.setViewMolbg2d(color0);

        if (((val = getParameter("viewMolbg3d")) != null) &&
                (val.length() != 0) && (val.charAt(0) == '#')) {
            this.setViewMolbg3d(Color.decode(val));
        } else
            this.setViewMolbg3d(Color.black);

        //=======================
        //molbg should be set last
        if (((val = getParameter("molbg")) != null) && (val.length() != 0) &&
                (val.charAt(0) == '#')) {
            // Only the first color of a comma list counts, so "#ffffff,#000000" gives white, which
            // then overrides all four per-mode backgrounds.
            int ti = val.indexOf(',');

            if (ti >= 0) {
                val = val.substring(0, ti);
            }

            Color color = Color.decode(val);
            this.setSketchMolbg2d(color);
            this.setSketchMolbg3d(color);
            this.setViewMolbg2d(color);
            this.setViewMolbg3d(color);
            this.setMolbg(color);
        } else
            this.setMolbg(this.getDefaultMolbg());

        if ((val = getParameter("atomFont")) != null) {
            // The font family is taken as given, plain, at 12 points.
            this.setAtomFont(new Font(val, Font.PLAIN, 12));
        }

        if ((val = getParameter("atomsize")) != null) {
            this.setAtomsize(Double.valueOf(val).doubleValue());
        }

        if ((val = getParameter("bondSpacing|bondWidth")) != null) {
            this.setBondSpacing(Double.valueOf(val).doubleValue());
        }

        if ((val = getParameter("wireThickness")) != null) {
            this.setWireThickness(Double.valueOf(val).doubleValue());
        }

        if ((val = getParameter("stickThickness")) != null) {
            this.setStickThickness(Double.valueOf(val).doubleValue());
        }

        if ((val = getParameter("ballRadius")) != null) {
            this.setBallRadius(Double.valueOf(val).doubleValue());
        }

        if ((val = getParameter("sketchArrowHeadLength")) != null) {
            userSettings.setSketchArrowHeadLength(Double.valueOf(val)
                                                        .doubleValue());
        }

        if ((val = getParameter("sketchArrowHeadWidth")) != null) {
            userSettings.setSketchArrowHeadWidth(Double.valueOf(val)
                                                       .doubleValue());
        }

        if ((val = getParameter("sketchArrowTailLength")) != null) {
            userSettings.setSketchArrowTailLength(Double.valueOf(val)
                                                        .doubleValue());
        }

        if ((val = getParameter("sketchArrowTailWidth")) != null) {
            userSettings.setSketchArrowTailWidth(Double.valueOf(val)
                                                       .doubleValue());
        }

        if ((val = getParameter("molFormat")) != null) {
            molFormat = val;
        }

        if ((val = getParameter("showSets")) != null) {
            MStringTokenizer mst = new MStringTokenizer(val, ',', (char)0);
            // Starts with every set hidden and clears the listed ones, so "0,2" leaves only sets 0
            // and 2 visible. The mask is written straight into painterCommon, so no event fires.
            long sets = 0xffffffffffffffffL;
            String set;

            while ((set = mst.trimNextToken()) != null)
                sets &= ~(1L << Integer.parseInt(set));

            painterCommon.invisibleSets = sets;
        }

        if ((val = getParameter("cacheMols")) != null) {
            cacheMols = isTrue(val);
        }

        if ((val = getParameter("imageSaveURL")) != null) {
          if (applet!=null) {
            // In an applet the URL is relative to the document base; otherwise it must be
            // absolute, and a malformed URL ends molInit with an error.
            saveImageTool.setImageSaveURL(new URL(applet.getDocumentBase(), val));
          } else {
            saveImageTool.setImageSaveURL(new URL(val));
          }
        }

        if ((val = getParameter("imageSaveFormat")) != null) {
          saveImageTool.setFormat(val);
        }
        // the displayed image may come from a different URL than the saved one
        if ((val = getParameter("imageShowURL")) != null) {
          if (applet!=null) {
            saveImageTool.setImageShowURL(new URL(applet.getDocumentBase(), val));
          } else {
            saveImageTool.setImageShowURL(new URL(val));
          }
        }

        if ((val = getParameter("sketchColorScheme")) != null) {
            this.setSketchColorScheme(val);
        }

        if ((val = getParameter("viewColorScheme")) != null) {
            this.setViewColorScheme(val);
        }

        // The current scheme comes from the parameter or from the subclass default.
        if ((val = getParameter("colorScheme")) != null) {
            this.setColorScheme(val);
        } else
            this.setColorScheme(this.getDefaultColorScheme());

        if ((val = getParameter("setColoringEnabled")) != null) {
            this.setSetColoringEnabled(isTrue(val));
        }

        if ((val = getParameter("sketchRendering2d|sketchRendering")) != null) {
            this.setSketchRendering2d(val);
        }

        if ((val = getParameter("sketchRendering3d")) != null) {
            this.setSketchRendering3d(val);
        }

        if ((val = getParameter("viewRendering2d")) != null) {
            this.setViewRendering2d(val);
        }

        if ((val = getParameter("viewRendering3d")) != null) {
            this.setViewRendering3d(val);
        }

        if ((val = getParameter("rendering")) != null) {
            // A single "rendering" value sets all four per-mode preferences and the current style.
            this.setSketchRendering2d(val);
            this.setSketchRendering3d(val);
            this.setViewRendering2d(val);
            this.setViewRendering3d(val);
            this.setRendering(val);
        } else
            this.setRendering(this.getDefaultRendering());

        if ((val = getParameter("dispQuality")) != null) {
            this.setDispQuality(Integer.parseInt(val));
        }

        if ((val = getParameter("bondDraggedAlong")) != null) {
            this.setBondDraggedAlong(isTrue(val));
        }

        if ((val = getParameter("simpView")) != null) { // backward compatibility
            // Older parameter: 0 turns bond dragging on, and any other number turns it off.
            this.setBondDraggedAlong(Integer.parseInt(val) == 0);
        }

        if ((val = getParameter("downWedge")) != null) {
            this.setDownWedge(val);
        }

        if ((val = getParameter("valenceErrorVisible")) != null) {
            this.setValenceErrorVisible(isTrue(val));
        }

        if ((val = getParameter("valenceErrorVisibleInView")) != null) {
            this.setValenceErrorVisibleInView(isTrue(val));
        }

        if ((val = getParameter("atomNumbersVisible")) != null) {
            this.setAtomNumbersVisible(isTrue(val));
        }

        if ((val = getParameter("atomMappingVisible")) != null) {
            this.setAtomMappingVisible(isTrue(val));
        } else {
            // Atom mapping is shown unless the parameter says otherwise; lone pair auto
            // calculation below works the same way.
            this.setAtomMappingVisible(true);
        }

        if ((val = getParameter("lonePairsVisible")) != null) {
            this.setLonePairsVisible(isTrue(val));
        }

        if ((val = getParameter("lonePairsAutoCalc")) != null) {
            this.setLonePairsAutoCalc(isTrue(val));
        } else {
            this.setLonePairsAutoCalc(true);
        }

        if ((val = getParameter("grinvVisible|grinv")) != null) {
            // Boolean.valueOf accepts only "true", ignoring case, while isTrue also takes "on" and
            // "all".
            this.setGrinvVisible(Boolean.valueOf(val));
        }

        if (((val = getParameter("skin")) != null) &&
                beldetia.marvin.util.Environment.isSkinEnabled()) {
            this.setSkin(val);
        }

        if ((val = getParameter("autoscale")) != null) {
            this.setAutoScale(isTrue(val));
        }

        if ((val = getParameter("sketchAnyBond")) != null) {
            this.setSketchAnyBond(val);
        }

        if ((val = getParameter("viewAnyBond")) != null) {
            this.setViewAnyBond(val);
        }

        if ((val = getParameter("anybond")) != null) {
            this.setAnyBond(val);
        } else {
            setAnyBond(this.getDefaultAnyBond());
        }

        // import conversions: +|-a aromatize, +|-H hydrogenize, c clean
        if ((val = getParameter("importConv")) != null) {
            // Tokens are split on commas, spaces and tabs. A sign holds until the next sign in the
            // same token and resets to + for each new token. "+a,-H c" sets autoAromatize to 1,
            // autoHydrogenize to -1 and autoClean on; "-aH" sets both to -1.
            StringTokenizer st = new StringTokenizer(val, ", \t");

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                int sign = 1;

                for (int i = 0; i < token.length(); i++) {
                    char c = token.charAt(i);

                    if ((c == '+') || (c == '-')) {
                        sign = (c == '+') ? 1 : -1;
                    } else if (c == 'a') {
                        this.setAutoAromatize(sign);
                    } else if (c == 'H') {
                        this.setAutoHydrogenize(sign);
                    } else if (c == 'c') {
                        this.setAutoClean(true);
                    }
                }
            }
        }

        if ((val = getParameter("sketchImplicitH")) != null) {
            this.setSketchImplicitH(val);
        }

        if ((val = getParameter("viewImplicitH")) != null) {
            this.setViewImplicitH(val);
        }

        if ((val = getParameter("implicitH")) != null) {
            this.setImplicitH(val);
        } else {
            // The subclass default applies when no parameter is given; explicit H below falls back
            // to its default in the same way.
            setImplicitH(getDefaultImplicitH());
        }

        if ((val = getParameter("viewExplicitH")) != null) {
            this.setViewExplicitH(isTrue(val));
        }

        if ((val = getParameter("explicitH")) != null) {
            this.setExplicitH(isTrue(val));
        } else {
            setExplicitH(this.getDefaultExplicitH());
        }

        if ((val = getParameter("viewNavMode2d")) != null) {
            this.setViewNavmode2d(val);
        }

        if ((val = getParameter("viewNavMode3d")) != null) {
            this.setViewNavmode3d(val);
        }

        if ((val = getParameter("navmode")) != null) {
            this.setNavmode(val);
        }

        if ((val = getParameter("chiralitySupport")) != null) {
            // Matched by name, searching from the end; an unknown name leaves chirality support
            // unchanged.
            for (int i = RS_OPTIONS.length - 1; i >= 0; i--) {
                if (RS_OPTIONS[i].equals(val)) {
                    this.setChiralitySupport(i);

                    break;
                }
            }
        }

        if ((val = getParameter("absLabelVisible|absLabel")) != null) {
            this.setAbsLabelVisible(isTrue(val));
        }

        if ((val = getParameter("ezVisible")) != null) {
            this.setEzVisible(isTrue(val));
        }

        if ((val = getParameter("bondLengthVisible")) != null) {
            this.setBondLengthVisible(isTrue(val));
        }

        if ((val = getParameter("rgroupsVisible")) != null) {
            this.setRgroupsVisible(isTrue(val));
        } else {
            this.setRgroupsVisible(true);
        }

        if ((val = getParameter("label|atomSymbolsVisible")) != null) {
            this.setAtomSymbolsVisible(isTrue(val));
        } else {
            this.setAtomSymbolsVisible(true);
        }

        // both parameter names are accepted
        for (int i = 0; i <= 63; i++) {
            // For each index 0 to 63 either name is accepted, and the color goes straight into
            // painterCommon without a repaint; bond set colors below work the same way.
            if (((val = getParameter("setColor" + i + "|" + "atomSetColor" + i)) !=
                        null) && (val.length() != 0) && (val.charAt(0) == '#')) {
                painterCommon.setAtomSetColor(i, Color.decode(val));
            }
        }

        for (int i = 0; i <= 63; i++) {
            if (((val = getParameter("bondSetColor" + i)) != null) &&
                    (val.length() != 0) && (val.charAt(0) == '#')) {
                painterCommon.setBondSetColor(i, Color.decode(val));
            }
        }

        animFPS = 10;

        if ((val = getParameter("animFPS")) != null) {
            animFPS = Double.valueOf(val)
                            .doubleValue();
        }

        animDelay = 0;

        if ((val = getParameter("animDelay")) != null) {
            animDelay = Double.valueOf(val)
                              .doubleValue();
        }

        if ((val = getParameter("copyAsFormat")) != null) {
            userSettings.setCopyAsFormat(val);
        }

        if ((val = getParameter("defaultSaveFormat")) != null) {
            userSettings.setDefaultSaveFormat(val);
        }
    }

    protected void molStart() {
    }

    protected void checkWrite() {
        // With no security manager, everything is allowed. Otherwise the manager is asked about a
        // file in the user's home directory; no file is created.
        boolean allowed = true;

        try {
            SecurityManager manager = System.getSecurityManager();

            // In Application, manager can be null, that means the user can
            // perform any action.
            if (manager != null) {
                String s = System.getProperty("user.home");
                File testFile = new File(s, "test.mol");
                manager.checkWrite(testFile.getPath());
            }
        } catch (SecurityException ex) {
            allowed = false;
        }

        checkWriteEnableActions(allowed);
    }

    protected void checkRead() {
        boolean allowed = isReadEnabled();

        checkReadEnableActions(allowed);
    }

    /**
     * Tests if the caller can read file on the host system.
     */
    public boolean isReadEnabled() {
        // Same probe as checkWrite, but for reading.
        boolean allowed = true;

        try {
            SecurityManager manager = System.getSecurityManager();

            if (manager != null) {
                String s = System.getProperty("user.home");
                File testFile = new File(s, "test.mol");
                manager.checkRead(testFile.getPath());
            }
        } catch (SecurityException ex) {
            allowed = false;
        }

        return allowed;
    }

    protected abstract void checkReadEnableActions(boolean allowed);

    public boolean isWriteEnabled() {
        return writeEnabled;
    }

    protected void checkWriteEnableActions(boolean allowed) {
        // Only records the result; isWriteEnabled and isImagePosted read it.
        writeEnabled = allowed;
    }

    public static void setColors(Container container, Color backgroundColor,
        Color foregroundColor) {
        // Recurses through nested containers, so every descendant gets both colors.
        container.setBackground(backgroundColor);
        container.setForeground(foregroundColor);

        for (int i = 0; i < container.getComponentCount(); i++) {
            Component c = container.getComponent(i);
            c.setBackground(backgroundColor);
            c.setForeground(foregroundColor);

            if (c instanceof Container) {
                setColors((Container)c, backgroundColor, foregroundColor);
            }
        }
    }

    /**
     * Sets or, for a null value, removes a property; keys are stored in lower case.
     */
    protected final void changeProperty(String key, String value) {
        // The map is null-checked because setBackground, which calls this method, can run from the
        // JPanel constructor before the field is initialized.
        Properties properties = this.properties;

        if (properties != null) {
            if (value != null) {
                properties.put(key.toLowerCase(), value);
            } else {
                properties.remove(key.toLowerCase());
            }
        }
    }

    public Cursor getCurrentCursor() {
        // The wait cursor while any hourglass is open, otherwise the cursor for the navigation
        // mode bits; entries whose image failed to load are null.
        return (this.waitcount > 0)
            ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)
            : navmodeCursors[(getDispopts() & MM_MASK) >> MM_OFFSET];
    }

    protected void initCursor() {
        initCursor(this);
    }

    protected final void initCursor(Component comp) {
        // Climbs to the enclosing window; a panel that is not yet in a window gets no cursor.
        while ((comp != null) && !(comp instanceof Window))
            comp = comp.getParent();

        if (comp != null) {
            this.cursor = getCurrentCursor();

            // Off the event thread, a helper thread waits for the event thread to set the cursor,
            // so the caller, which may hold the panel lock, does not block on the event thread
            // itself.
            if (EventQueue.isDispatchThread()) {
                setMarvinCursor(this.cursor, comp);
            } else {
                try {
                    final Component fcomp = comp;
                    Runnable r = new Runnable() {
                            public void run() {
                                try {
                                    SwingUtilities.invokeAndWait(new Runnable() {
                                            public void run() {
                                                // Reads the cursor field when it runs, so a newer
                                                // cursor set in the meantime wins.
                                                setMarvinCursor(cursor, fcomp);
                                            }
                                        }
                                    );
                                } catch (InterruptedException e) {
                                    System.err.println(
                                        "MolPanel.run: invokeAndWait: " +
                                        e.toString());
                                } catch (InvocationTargetException ite) {
                                    System.err.println(
                                        "MolPanel.run: invokeAndWait: " +
                                        ite.toString());
                                }
                            }
                        };

                    Thread cursorThread = new Thread(r, "MRV-setCursor");
                    cursorThread.start();
                } catch (SecurityException e) {
                    // Without permission to start a thread, the cursor is set directly from this
                    // thread.
                    System.err.print(
                        "security -> cannot start cursor setting thread -> DEADLOCK danger...");
                    System.err.flush();
                    setMarvinCursor(this.cursor, comp);
                    System.err.println(" survived!");
                }
            }
        }
    }

    protected abstract void setMarvinCursor(Cursor cursor);

    private void setMarvinCursor(Cursor cursor, Component comp) {
        // Only the default and wait cursors go on the panel and its window; navigation cursors
        // reach only the one-argument overload. A null cursor counts as the default and is set as
        // null.
        int type = (cursor != null) ? cursor.getType() : Cursor.DEFAULT_CURSOR;

        if ((type == Cursor.DEFAULT_CURSOR) || (type == Cursor.WAIT_CURSOR)) {
            this.setCursor(cursor);
            comp.setCursor(cursor);
        } else {
            // other cursors are not set on the panel and the window
            final Cursor dCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            this.setCursor(dCursor);
            comp.setCursor(dCursor);
        }

        setMarvinCursor(cursor);
    }

    protected abstract void clean(int dim);

    public static boolean isTrue(String str) {
        // Case-insensitive: "On" and "ALL" are true, while "yes" and null are false.
        if (str != null) {
            str = str.toLowerCase();

            return str.equals("true") || str.equals("on") || str.equals("all");
        }

        return false;
    }

    /**
     * Returns the location of the topmost ancestor of this component
     */
    private Point getAbsoluteLocation() {
        // Returns the location of the topmost ancestor relative to its own parent, not a sum of
        // offsets.
        Point p;
        Component comp = this;
        Component parent = null;

        do {
            p = comp.getLocation();
            parent = comp.getParent();
            comp = parent;
        } while (comp != null);

        return p;
    }

    public Image getImage(String path) {
        Image img = null;

        // In an applet, paths resolve against the document base and a malformed one gives null;
        // otherwise the path is a local file name for the default toolkit.
        if (applet != null) {
            try {
                URL url = new URL(applet.getDocumentBase(), path);
                img = applet.getImage(url);
            } catch (MalformedURLException e) {
            }
        } else {
            img = Toolkit.getDefaultToolkit().getImage(path);
        }

        return img;
    }

    /**
     * Clean disposing of a frame associated with MolPanel
     * @param frame0 Frame to dispose
     */
    private void disposeFrame(Window frame0) {
        // first removing the listener...
        if (frame0 instanceof PropertyChangeListener) {
            // Detaches a listening window first, so it gets no events once disposed.
            if (changeListeners != null) {
                changeListeners.removePropertyChangeListener((PropertyChangeListener)frame0);
            }
        }

        // if it's visible first hide the frame
        if (frame0.isVisible()) {
            frame0.setVisible(false);
        }

        frame0.dispose();
    }

    /**
     * Tests whether the changeListeners field is already initialized, and if not
     * creates its instance.
     */
    protected void createVecs() {
        if (changeListeners == null) {
            changeListeners = new PropertyChangeSupport(this);
        }
    }

    private void initActions() {
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(
                "control shift meta alt altGraph MINUS"), "none");
    }

    /**
     * <p>Sets the accelerator keys of the {@code action} to the input and action maps.</p>
     *
     * @param action The action object to work with.
     * @param as The array of KeyStrokes to set.
     */
    protected final void initAccelerators(Action action, KeyStroke[] as) {
        // The action's command key names it in both maps. Binding the focused and the
        // ancestor-of-focused maps keeps the shortcut working when a child has focus.
        Object key = action.getValue(Action.ACTION_COMMAND_KEY);

        for (int i = 0; i < as.length; ++i) {
            KeyStroke ks = as[i];
            getInputMap(WHEN_FOCUSED).put(ks,
                key);
            getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, key);
        }

        getActionMap().put(key, action);
    }

    private boolean pluginsAvailable() {
        return isPluginsConfigExists || (getParameter("toolfiles") != null);
    }

    private void initTransient() {
        // Loaders are not restored after deserialization; the list starts empty.
        loaders = new ArrayList<MolLoader>();
        this.molPanelLock = new Object();
        // Indexes 0 to 7 match the 3-bit navigation mode field of dispopts. Modes with no image of
        // their own keep the default cursor. loadCursor may return null if the image fails to
        // load. Custom cursors cannot be serialized, so they are made again here.
        navmodeCursors = new Cursor[8];
        navmodeCursors[0] = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        
        for (int i = 1; i < navmodeCursors.length; i++)
            navmodeCursors[i] = navmodeCursors[0];
        
        navmodeCursors[1] = this.loadCursor("zoom_32x32.png");
        navmodeCursors[4] = this.loadCursor("zoomrot_32x32.png");
        navmodeCursors[3] = this.loadCursor("rot3d_32x32.png");
    }

    private void initPluginManager() {
        if (!pluginsAvailable())
            return;

        try {
            // Built by class name and kept only when its "init" callback returns non-null; any
            // exception leaves it null without a report.
            pluginManager = (CallbackIface)Class.forName("beldetia.marvin.plugin.PluginManager")
                                                .newInstance();

            // the manager is kept only if its initialization succeeded
            if (pluginManager.callback("init", this) != null) {
                return;
            }

            pluginManager = null;
        } catch (Exception exc) {
        }

        return;
    }

    private void initPluginActions() {
        if (pluginManager == null)
            initPluginManager();

        if (pluginManager == null)
            return;

        // One action per plugin; the group name and group mnemonic are kept in parallel arrays at
        // the same index.
        int count = ((Integer)pluginManager.callback("getCount", null)).intValue();

        pluginActions = new DelegatingAction[count];
        pluginGroups = new String[count];
        pluginGroupMnemonics = new char[count];

        for (int i = 0; i < count; i++) {
            Integer index = new Integer(i);
            String menu = (String)pluginManager.callback("getMenu", index);
            String key = (String)pluginManager.callback("getKey", index);
            Character mnemonic = (Character)pluginManager.callback("getMnemonic",
                    index);

            // The mnemonic is put in quotes in front of the label, so 'C' with "Charge" gives
            // "'C'Charge", the form that getLabelResource strips.
            if (mnemonic != null)
                menu = "'" + mnemonic + "'" + menu;

            String group = (String)pluginManager.callback("getGroup", index);
            Character groupMnemonic = (Character)pluginManager.callback("getGroupMnemonic",
                    index);

            // The command is "plugin_" followed by the key, which pluginActionPerformed strips off
            // again.
            pluginActions[i] = new DelegatingAction("plugin_" + key, menu);
            pluginGroups[i] = group;
            pluginGroupMnemonics[i] = groupMnemonic.charValue();
        }

        // This panel listens to every plugin action.
        addActionListenerToPluginActions(this);
    }

    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        initTransient();

        Window win;
        Integer invis;

        for (Iterator it = vframes.keySet().iterator(); it.hasNext();) {
            win = (Window)it.next();
            invis = vframes.get(win);

            // Transient state has been rebuilt by now; any window with a nonzero state becomes
            // visible, negative states included.
            win.setVisible((invis != null) && (invis.intValue()) != 0);
        }
    }

    public boolean setSkin(String skinName) {
        try {
            // The look and feel is global; a failure returns false before anything is stored or
            // refreshed.
            UIManager.setLookAndFeel(skinName);
            this.userSettings.put("skin", skinName);
            changeProperty("skin", skinName);
        } catch (Exception e) {
            return false;
        }

        Vector components = new Vector();
        Container comp = this;

        // Each top-level target is refreshed once: the applet, this panel, its window, then each
        // registered window, which is also packed.
        if (applet != null) {
            SwingUtilities.updateComponentTreeUI(applet);
            applet.validate();
            components.addElement(applet);
        }

        SwingUtilities.updateComponentTreeUI(this);
        validate();
        components.addElement(this);

        while (((comp != null) && !(comp instanceof Window))) {
            comp = comp.getParent();
        }

        if ((comp != null) && !components.contains(comp)) {
            SwingUtilities.updateComponentTreeUI(comp);
            comp.validate();
        }

        for (Iterator iterator = vframes.keySet().iterator();
                iterator.hasNext();) {
            try {
                Window win = (Window)iterator.next();

                if (!components.contains(win)) {
                    SwingUtilities.updateComponentTreeUI(win);
                    win.pack();
                    components.addElement(win);
                }
            } catch (ClassCastException cce) {
            }
        }

        return true;
    }

    public static String getColorSchemeName(String colorSchemeType) {
        return DispOptsActions.getColorSchemeName(colorSchemeType);
    }

    public boolean isSaveIniEnabled() {
        return saveIniEnabled;
    }

    public void setSaveIniEnabled(boolean enabled) {
        if (this.getParentMolPanel() != null)
            throw new IllegalArgumentException(
                "Cannot enable ini file saving for child window");

        this.saveIniEnabled = enabled;
    }

    /**
     * @return the object which manages all user settings
     */
    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Display properties are applied from any source. Other properties are handled only when
        // they come from the user settings, and those events are then forwarded to this panel's
        // listeners.
        if (painterCommon == null)
            return;

        Object source = evt.getSource();
        String property = evt.getPropertyName();
        Object newValue = evt.getNewValue();

        if (property.equals("downWedge")) {
            painterCommon.setDownWedge((String)newValue);
            repaintMols();
        } else if (property.equals("atomFont")) {
            this.setAtomFont((Font)newValue);
            repaintMols();
        } else if (property.equals("atomsize")) {
            this.setAtomsize(((Double)newValue).doubleValue());
            repaintMols();
        } else if (property.equals("wireThickness")) {
            painterCommon.setWireThickness(((Double)newValue).doubleValue());
            repaintMols();
        } else if (property.equals("stickThickness")) {
            painterCommon.setStickThickness(((Double)newValue).doubleValue());
            repaintMols();
        } else if (property.equals("ballRadius")) {
            painterCommon.setBallRadius(((Double)newValue).doubleValue());
            repaintMols();
        } else if (source == this.userSettings) {
            if (property.equals("clean2dOpts")) {
                setClean2dOpts(userSettings.getClean2dOpts());
            } else if (property.equals("clean3dOpts")) {
                setClean3dOpts(userSettings.getClean3dOpts());
            } else if (property.equals("aromatizeMethod")) {
                this.setAromatizeMethod(userSettings.getAromatizeMethod());
            }

            forwardPropertyChangeEvent(evt);
        }
    }

    public Font getSmallFont() {
        return smallFont;
    }

    private static Component getMarvinMenuBarContainer(JRootPane rootPane) {
        // Walks up from the root pane to the first JRootPane or JFrame that already has a menu
        // bar; returns null when none does.
        Component rootC = rootPane;

        while (rootC != null) {
            Component menuC = null;

            if (rootC instanceof JRootPane) {
                menuC = ((JRootPane)rootC).getJMenuBar();
            }

            if (rootC instanceof JFrame) {
                menuC = ((JFrame)rootC).getJMenuBar();
            }

            if (menuC != null) {
                return rootC;
            }

            rootC = rootC.getParent();
        }

        return null;
    }

    /**
     * @return the swing menubar in a Marvin client
     */
    public static JMenuBar getMarvinMenuBar(JRootPane rootPane) {
        Component rootContainer = getMarvinMenuBarContainer(rootPane);

        if (rootContainer == null)
            return null;

        JMenuBar ma = null;

        if (rootContainer instanceof JRootPane) {
            ma = ((JRootPane)rootContainer).getJMenuBar();
        }

        if (rootContainer instanceof JFrame) {
            ma = ((JFrame)rootContainer).getJMenuBar();
        }

        return ma;
    }

    protected static boolean updateMarvinMenuBar(JRootPane rootPane,
        JMenuBar menuBar) {
        // A root pane is revalidated after the menu bar is swapped; a frame is not.
        Component rootContainer = getMarvinMenuBarContainer(rootPane);

        if (rootContainer == null)
            return false;

        if (rootContainer instanceof JRootPane) {
            ((JRootPane)rootContainer).setJMenuBar(menuBar);
            rootContainer.validate();

            return true;
        }

        if (rootContainer instanceof JFrame) {
            ((JFrame)rootContainer).setJMenuBar(menuBar);

            return true;
        }

        return false;
    }

    /**
     * Creates a {@code JMenu} using the given i18n string key.
     *
     * @param key The i18n string key used to create the menu.
     * @return The created menu.
     */
    public static JMenu createMenuG(String key) {
        return SwingUtil.createMenu(GRESOURCES, key, true);
    }

    /**
     * Creates a {@code JMenu} using the given i18n string key.
     *
     * @param key The i18n string key used to create the menu.
     * @param withMnemonic Tells if the mnemonic may be set or not.
     * @return The created menu.
     */
    public static JMenu createMenuG(String key, boolean withMnemonic) {
        return SwingUtil.createMenu(GRESOURCES, key, withMnemonic);
    }

    protected static String getDefaultLocales() {
        String defLoc = null;

        // GRESOURCES is still null while its own initializer runs, because getResourceBundle calls
        // this method, so the first bundle is loaded with null locales.
        if (GRESOURCES != null) {
            try {
                defLoc = GRESOURCES.getString("LOCALES");
            } catch (MissingResourceException mre) {
            }
        }

        return defLoc;
    }

    /**
     * Creates a ResourceBundle named by baseName. Marvin uses his own {@code getDefaultLocales()} method to reach the
     * ResourceBundle.
     *
     * @param baseName The name of the ResourceBundle.
     * @return The ResourceBundle.
     */
    public static ResourceBundle getResourceBundle(String baseName) {
        return LocaleUtil.getResourceBundle(baseName, getDefaultLocales());
    }

    /**
     * Gets the label resource, without a leading quoted mnemonic.
     */
    public static String getLabelResource(ResourceBundle resources, String key) {
        // Strips a leading quoted one-character mnemonic, so "'F'File" becomes "File"; "'F'" alone
        // has length 3 and is kept.
        String label = resources.getString(key);

        if (label.startsWith("'") && (label.length() > 3) &&
                (label.charAt(2) == '\'')) {
            label = label.substring(3);
        }

        return label;
    }

    public final void js(String jss) {
        // Scripting works only in an applet. The scripter is loaded once and given the applet, and
        // then each script string.
        if (applet == null)
            return;

        try {
            beginHourglass();

            try {
                if (jscripter == null) {
                    jscripter = (MarvinModule)MarvinModule.load("view.JavaScripter",
                            null);

                    // the scripter is initialized with the applet
                    if (jscripter != null) {
                        jscripter.modfunc(applet);
                    }
                }
            } finally {
                endHourglass();
            }

            if (jscripter != null) {
                jscripter.modfunc(jss);
            }
        } catch (SecurityException se) {
            errorDisplay.firewallError(se, null);
        }
    }

    public final String getVersion() {
        return mver;
    }

    public void storeGlobalGUIProperties(MolExportModule exporter) {
        // Applies only to an MrvExport exporter, and only when GUI properties are to be saved; the
        // reused container is cleared and given just the background color.
        if ((exporter == null) || !(exporter instanceof MrvExport) ||
                !userSettings.getSaveGUIPropertiesInMRV())
            return;

        if (globalGUIProperties == null)
            globalGUIProperties = new MPropertyContainer();
        else
            globalGUIProperties.clear();

        String bgColor = ColorParser.toString(this.getMolbg());
        MStringProp mbgColor = new MStringProp(bgColor);
        globalGUIProperties.set("backgroundRGB", mbgColor);
        ((MrvExport)exporter).setGlobalGUIProperties(globalGUIProperties);
    }

    public void setGlobalGUIProperties(MPropertyContainer props) {
        // Each entry that is present goes through the normal setter, so events fire and settings
        // update. Entries must have the property types cast below; for example, "dispQuality" must
        // be an integer property. Later entries win: sketch carbon visibility is applied after
        // view carbon visibility through the same setter.
        this.globalGUIProperties = props;

        if (this.globalGUIProperties == null)
            return;

        MBooleanProp b;
        MIntegerProp i;
        MDoubleProp d;
        MStringProp s;

        if ((b = (MBooleanProp)globalGUIProperties.get("setColoringEnabled")) != null)
            this.setSetColoringEnabled(b.booleanValue());

        if ((b = (MBooleanProp)globalGUIProperties.get("atomNumbersVisible")) != null)
            this.setAtomNumbersVisible(b.booleanValue());

        if ((b = (MBooleanProp)globalGUIProperties.get("atomMappingVisible")) != null)
            this.setAtomMappingVisible(b.booleanValue());

        if ((b = (MBooleanProp)globalGUIProperties.get("grinvVisible")) != null)
            this.setGrinvVisible(b.booleanValue());

        if ((b = (MBooleanProp)globalGUIProperties.get("viewExplicitH")) != null)
            this.setViewExplicitH(b.booleanValue());

        if ((b = (MBooleanProp)globalGUIProperties.get("explicitH")) != null)
            this.setExplicitH(b.booleanValue());

        if ((b = (MBooleanProp)globalGUIProperties.get("ezVisible")) != null)
            this.setEzVisible(b.booleanValue());

        if ((b = (MBooleanProp)globalGUIProperties.get("bondLengthVisible")) != null)
            this.setBondLengthVisible(b.booleanValue());

        if ((b = (MBooleanProp)globalGUIProperties.get("bondDraggedAlong")) != null)
            userSettings.setBondDraggedAlong(b.booleanValue());

        if ((b = (MBooleanProp)globalGUIProperties.get("valenceErrorVisible")) != null)
            this.setValenceErrorVisible(b.booleanValue());

        if ((b = (MBooleanProp)globalGUIProperties.get("valenceErrorVisibleInView")) != null)
            this.setValenceErrorVisibleInView(b.booleanValue());

        if ((i = (MIntegerProp)globalGUIProperties.get("dispQuality")) != null)
            this.setDispQuality(i.intValue());

        if ((i = (MIntegerProp)globalGUIProperties.get("chiralitySupport")) != null)
            this.setChiralitySupport(i.intValue());

        // The set mask is stored as a decimal string and parsed back to a long.
        if ((s = (MStringProp)globalGUIProperties.get("invisibleSets")) != null)
            this.setInvisibleSets(new Long(s.stringValue()).longValue());

        if ((d = (MDoubleProp)globalGUIProperties.get("atomsize")) != null)
            this.setAtomsize(d.doubleValue());

        if ((d = (MDoubleProp)globalGUIProperties.get("bondSpacing")) != null)
            this.setBondSpacing(d.doubleValue());

        if ((d = (MDoubleProp)globalGUIProperties.get("wireThickness")) != null)
            this.setWireThickness(d.doubleValue());

        if ((d = (MDoubleProp)globalGUIProperties.get("stickThickness")) != null)
            this.setStickThickness(d.doubleValue());

        if ((d = (MDoubleProp)globalGUIProperties.get("ballRadius")) != null)
            this.setBallRadius(d.doubleValue());

        if ((s = (MStringProp)globalGUIProperties.get("rendering")) != null)
            this.setRendering(s.stringValue());

        if ((s = (MStringProp)globalGUIProperties.get("downWedge")) != null)
            this.setDownWedge(s.stringValue());

        if ((s = (MStringProp)globalGUIProperties.get("anybond")) != null)
            this.setAnyBond(s.stringValue());

        if ((s = (MStringProp)globalGUIProperties.get("viewCarbonVisibility")) !=
                null)
            this.setCarbonVisibility(s.stringValue());

        if ((s = (MStringProp)globalGUIProperties.get(
                        "sketchCarbonVisibility")) != null)
            this.setCarbonVisibility(s.stringValue());

        if ((b = (MBooleanProp)globalGUIProperties.get("atomSymbolVisible3D")) !=
                null)
            this.setAtomSymbolsVisible(b.booleanValue());

        if ((s = (MStringProp)globalGUIProperties.get("implicitH")) != null)
            this.setImplicitH(s.stringValue());

        if ((s = (MStringProp)globalGUIProperties.get("molbg")) != null) {
            String colorstr = s.stringValue();

            if ((colorstr.length() != 0) && (colorstr.charAt(0) == '#'))
                this.setMolbg(Color.decode(colorstr));
        }

        if ((b = (MBooleanProp)globalGUIProperties.get("lonePairsVisible")) !=
                null)
            this.setLonePairsVisible(b.booleanValue());

        if ((b = (MBooleanProp)globalGUIProperties.get("rgroupsVisible")) !=
                null)
            this.setRgroupsVisible(b.booleanValue());

        if ((s = (MStringProp)globalGUIProperties.get("viewNavMode2d")) != null)
            this.setViewNavmode2d(s.stringValue());

        if ((s = (MStringProp)globalGUIProperties.get("viewNavMode3d")) != null)
            this.setViewNavmode3d(s.stringValue());

        if ((b = (MBooleanProp)globalGUIProperties.get("autoscale")) != null)
            this.setAutoScale(b.booleanValue());

        if ((b = (MBooleanProp)globalGUIProperties.get("absLabelVisible")) !=
                null)
            this.setAbsLabelVisible(b.booleanValue());

        if ((s = (MStringProp)globalGUIProperties.get("colorScheme")) != null)
            this.setColorScheme(s.stringValue());

        if ((b = (MBooleanProp)globalGUIProperties.get("lonePairsAutoCalc")) !=
                null)
            this.setLonePairsAutoCalc(b.booleanValue());

        if ((s = (MStringProp)globalGUIProperties.get("atomFont")) != null)
            this.setAtomFont(new MFont(s.stringValue()).getAWTFont());
    }

    public MPropertyContainer getGlobalGUIProperties() {
        // Builds a new container on each call and stores it in the field; with saving off, the
        // field becomes null. The keys match those that setGlobalGUIProperties reads, plus the
        // "saveproperties" marker.
        if (userSettings.getSaveGUIPropertiesInMRV()) {
            MPropertyContainer props = new MPropertyContainer();
            props.set("saveproperties", new MBooleanProp(true));
            props.set("setColoringEnabled",
                new MBooleanProp(this.isSetColoringEnabled()));
            props.set("atomNumbersVisible",
                new MBooleanProp(this.isAtomNumbersVisible()));
            props.set("atomMappingVisible",
                new MBooleanProp(this.isAtomMappingVisible()));
            props.set("grinvVisible",
                new MBooleanProp(this.isGrinvVisible()));
            props.set("explicitH", new MBooleanProp(this.getExplicitH()));
            props.set("viewExplicitH",
                new MBooleanProp(userSettings.getViewExplicitH()));
            props.set("ezVisible", new MBooleanProp(this.isEzVisible()));
            props.set("bondLengthVisible",
                new MBooleanProp(this.isBondLengthVisible()));
            props.set("bondDraggedAlong",
                new MBooleanProp(userSettings.isBondDraggedAlong()));
            props.set("valenceErrorVisible",
                new MBooleanProp(userSettings.isValenceErrorVisible()));
            props.set("valenceErrorVisibleInView",
                new MBooleanProp(userSettings.isValenceErrorVisibleInView()));
            props.set("atomSymbolVisible3D",
                new MBooleanProp(this.isAtomSymbolsVisible()));
            props.set("rgroupsVisible", new MBooleanProp(this.isRgroupsVisible()));
            props.set("lonePairsAutoCalc",
                new MBooleanProp(userSettings.isLonePairAutoCalc()));

            try {
                String bgColor = ColorParser.toString(this.getMolbg());
                props.set("molbg", new MStringProp(bgColor));
            } catch (IllegalArgumentException iae) {
                // just don't put background color if don't have convertable color value
            }

            props.set("dispQuality", new MIntegerProp(this.getDispQuality()));
            props.set("chiralitySupport",
                new MIntegerProp(this.getChiralitySupport()));
            props.set("invisibleSets",
                new MStringProp(Long.toString(this.getInvisibleSets())));
            props.set("atomsize",
                new MDoubleProp(userSettings.getAtomSize()));
            props.set("bondSpacing",
                new MDoubleProp(userSettings.getBondSpacing()));
            props.set("wireThickness",
                new MDoubleProp(userSettings.getWireThickness()));
            props.set("stickThickness",
                new MDoubleProp(userSettings.getStickThickness()));
            props.set("ballRadius", new MDoubleProp(this.getBallRadius()));
            props.set("rendering", new MStringProp(this.getRendering()));
            props.set("downWedge", new MStringProp(userSettings.getDownWedge()));
            props.set("anybond", new MStringProp(this.getAnyBond()));
            props.set("atomFont", new MFontProp(userSettings.getAtomFont()));
            props.set("implicitH", new MStringProp(this.getImplicitH()));
            props.set("lonePairsVisible",
                new MBooleanProp(this.getLonePairsVisible()));
            props.set("viewNavMode2d",
                new MStringProp(userSettings.getViewNavmode2d()));
            props.set("viewNavMode3d",
                new MStringProp(userSettings.getViewNavmode3d()));
            props.set("autoscale", new MBooleanProp(this.getAutoScale()));

            props.set("absLabelVisible",
                new MBooleanProp(this.isAbsLabelVisible()));
            props.set("colorScheme", new MStringProp(this.getColorScheme()));
            props.set("viewCarbonVisibility",
                new MStringProp(userSettings.getViewCarbonVisibility()));
            props.set("sketchCarbonVisibility",
                new MStringProp(userSettings.getSketchCarbonVisibility()));

            globalGUIProperties = props;
        } else {
            globalGUIProperties = null;
        }

        return globalGUIProperties;
    }

    public boolean getSaveGlobalGUIProperties() {
        // Also records the flag in the container under "saveguiproperties", creating the container
        // if needed; the read variants below share this one flag.
        boolean saveProps = userSettings.getSaveGUIPropertiesInMRV();

        if (globalGUIProperties == null)
            globalGUIProperties = new MPropertyContainer();

        MBooleanProp val = new MBooleanProp(saveProps);
        globalGUIProperties.set("saveguiproperties", val);

        return saveProps;
    }

    public void setSaveGlobalGUIProperties(boolean flag) {
        userSettings.setSaveGUIPropertiesInMRV(flag);

        if (globalGUIProperties == null)
            globalGUIProperties = new MPropertyContainer();

        MBooleanProp val = new MBooleanProp(flag);
        globalGUIProperties.set("saveguiproperties", val);
    }

    public boolean getReadGlobalGUIProperties() {
        return getSaveGlobalGUIProperties();
    }

    public void setReadGlobalGUIProperties(boolean flag) {
        setSaveGlobalGUIProperties(flag);
    }

    protected CallbackIface loadMSpaceViewer()
        throws Exception {
        // Missing viewer or OpenGL binding classes are reported, but the viewer class is still
        // looked up, and if it is absent that lookup throws.
        try {
            Class.forName("beldetia.marvin.space.gui.MSpace");
        } catch (ClassNotFoundException cnfe) {
            errorDisplay.error("MarvinSpace is not available", cnfe);
        }

        try {
            Class.forName("com.sun.opengl.impl.NativeLibLoader");
        } catch (ClassNotFoundException cnfe) {
            errorDisplay.error("Jogl is not available", cnfe);
        }

        Class mSpaceViewerClass = Class.forName(
                "beldetia.marvin.space.gui.MSpaceViewer");
        CallbackIface mSpaceViewer = null;

        // In an applet the viewer also gets the code base and a third flag set to false.
        if (applet != null) {
            Class[] types = {
                Boolean.TYPE, java.net.URL.class, Boolean.TYPE
            };
            Object[] args = {
                Boolean.TRUE, applet.getCodeBase(), Boolean.FALSE
            };
            Constructor constructor = mSpaceViewerClass.getConstructor(types);
            mSpaceViewer = (CallbackIface)constructor.newInstance(args);
        } else {
            Class[] types = { Boolean.TYPE, java.net.URL.class };
            Object[] args = { Boolean.TRUE, null };
            Constructor constructor = mSpaceViewerClass.getConstructor(types);
            mSpaceViewer = (CallbackIface)constructor.newInstance(args);
        }

        return mSpaceViewer;
    }

    protected JDialog getMSpaceDialog(CallbackIface mSpaceViewer)
        throws Exception {
        if (mSpaceViewer == null)
            return null;

        // The callback returns either the dialog or the error it ran into.
        Object result = mSpaceViewer.callback("getMSpaceDialog", this);
        JDialog dialog = null;

        try {
            dialog = (JDialog)result;
        } catch (ClassCastException e) {
            // A native library already loaded by another class loader gets a restart message and
            // null is returned; other link errors and exceptions are rethrown.
            if (result instanceof UnsatisfiedLinkError) {
                UnsatisfiedLinkError e1 = (UnsatisfiedLinkError)result;

                if (e1.getMessage()
                          .lastIndexOf("already loaded in another classloader") > 0)
                    errorDisplay.error(
                        "MarvinSpace libraries are already loaded in another classloader. Please restart your browser.",
                        e1);
                else
                    throw e1;
            } else if (result instanceof Exception)
                throw (Exception)result;
            else
                errorDisplay.error("Internal error creating MarvinSpace Viewer",
                    e);
        }

        return dialog;
    }

    public void prepareMol(MoleculeGraph mg) {
        for (int i = 0; i < mg.getAtomCount(); i++) {
            MolAtom a = mg.getAtom(i);

            // uncharged, non-radical atoms get the 0x10000 flag
            if ((a.getCharge() == 0) && (a.getRadical() == 0)) {
                mg.getAtom(i).setFlags(~0x10000, 0x10000);
            }
        }
    }
}
