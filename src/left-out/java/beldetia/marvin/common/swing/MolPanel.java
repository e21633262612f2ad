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

public abstract class MolPanel extends JPanel implements DispOptConsts,
        HourglassHandler, CallbackIface, KeyListener, ActionListener, PropertyChangeListener, ParentPanelIface, MolLoader.Handler {
    private static final long serialVersionUID = -19578023165217718L;
	public static final String mver = VersionInfo.MARVIN_VERSION;
    public static final int HELP_CONTENTS = 0;
    public static final int HELP_QUICKHELP = 1;
    public static final int HELP_LICENSES = 2;
    public static final int HELP_ABOUTJVM = 4;

    public static final int LS_FILE = 0;
    public static final int LS_FMT = 1;
    public static final int LS_CMD = 2;
    public static final int LS_MOL = 3;
    public static final int LS_MOLCOUNT = 4;
    public static final ResourceBundle GRESOURCES = getResourceBundle(MolPanel.class.getName());

    private static Font normalFont = new Font("SansSerif", Font.PLAIN, 12);
    private static Font smallFont = new Font("SansSerif", Font.PLAIN, 10);

    private transient Object molPanelLock;

    private boolean writeEnabled = true;
    private boolean popupMenusEnabled = true;

    private transient JMenu toolsMenu = null;

    public boolean experimentalEnabled = false;

    private int cleanDim = 2;
    public final MolPainterCommon painterCommon = new MolPainterCommon();

    private Color molbg;
    protected boolean colorSchemeChangedFromGUI = false;

    public PropertyChangeSupport changeListeners = null;
    
    protected List<MDocPasteListener> pasteListeners = new ArrayList<MDocPasteListener>();

    protected int initlevel = 0;
    protected JApplet applet = null;
    protected ErrorDisplay errorDisplay;
    protected CallbackIface helpModule = null;
    protected boolean javaHelpRequested = false;
    protected boolean autoScale = false;
    protected double bondFudge = 1.12;
    protected boolean guessBonds = false;
    protected int[] maxBonds = new int[256];
    protected Vector menuBarChangeListeners = new Vector();
    protected List<ActionListener> actionListeners = new ArrayList<ActionListener>();
    protected URL defaultHelpURL = null;
    protected URL defaultQuickHelpURL = null;
    protected transient boolean isSavedBeforeExit = false;

    private MolPanel parentMolPanel;

    private transient List<MolLoader> loaders;
    private int autoAromatize = 0;
    private int autoHydrogenize = 0;
    private boolean autoClean = false;
    private Properties properties = new Properties();
    protected UserSettings userSettings;
    private boolean loadingEnabled = true;
    private int debug = 0;
    private String molFormat = "DEFAULT";
    private CallbackIface edsrcwin = null;
    private File moleculeFile = null;
    private File moleculeDirectory = null;
    private SaveImageTool saveImageTool;
    private boolean saveIniEnabled = false;
    private transient CallbackIface loadsave = null;
    private transient CallbackIface multiMoleculeSave = null;
    protected transient MPropertyContainer globalGUIProperties;
    /**
     * the open frames - the
     * hash values represent the visibilities at the last detached state
     */
    private Map<Window, Integer> vframes = new HashMap<Window, Integer>();
    private Map<String, Molecule[]> molCache = new Hashtable<String, Molecule[]>();
    private boolean cacheMols = false;
    private Cursor cursor = null;
    protected final Cursor navmodeCursors[];
    private int waitcount = 0;
    private double animFPS;
    private double animDelay;
    private transient CallbackIface pluginManager = null;
    private transient DelegatingAction[] pluginActions;
    private transient String[] pluginGroups;
    private transient char[] pluginGroupMnemonics;
    protected transient MarvinModule jscripter = null;
    private char escapeChar = '\u0000';

    /**
     * Indicates that plugins config file exists.
     */
    private static boolean isPluginsConfigExists = false;
    
    static {
        InputStream fileIn = new ExternalFileLoader("plugins/plugins.properties").openFileOutJar();
        if (fileIn == null) {
             fileIn = Environment.getResourceAsStream(MolPanel.class, "/xjars/plugins.properties");
        }
        
        if (fileIn != null) {
            try {
                fileIn.close();
                isPluginsConfigExists = true;
            } catch (IOException ex) {
                System.err.println("Error reading plugin configuration:\n/xjars/plugins.properties.");
            }
        }
        ClipboardHandler.setWorkOnBackground(true);
    }
    
    //========== constructor ==========
    /*
     * A MolPanel can be embedded in a parent MolPanel.
     * The userSettings param:
     * - set it null to use the parent panel's settings (for a child panel)
     *   or new basic settings (otherwise)
     * - set an own UserSettings if you want to use your settings
     */
    public MolPanel(Component parentContainer, int cleanDim, UserSettings userSettings) {
        this.molbg = Color.WHITE;
        this.userSettings = userSettings;

        if (parentContainer == null || parentContainer instanceof JApplet) {
            this.parentMolPanel = null;
            this.applet = (JApplet) parentContainer;
            if (userSettings == null) {
                this.userSettings = new UserSettings();
                if (applet == null) {
                    this.userSettings.tryToLoad();
                }
            }
            this.userSettings.addOwner(this);

        } else if (parentContainer instanceof MolPanel) {
            this.parentMolPanel = (MolPanel) parentContainer;
            this.applet = parentMolPanel.getApplet();
            if (userSettings == null) {
                this.userSettings = parentMolPanel.userSettings;
            }
            this.userSettings.addPropertyChangeListener(this);
        }

        this.errorDisplay = new SwingErrorDisplay(this, applet, this);
        this.userSettings.addWithLCKeysTo(properties);

        this.cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        for (int i = 0; i < maxBonds.length; i++) {
            maxBonds[i] = Integer.MAX_VALUE;
        }
        if (this.saveImageTool == null) {
            this.saveImageTool = new SaveImageTool(this, this, this);
        }
        initActions();
        initTransient();
        setCleanDim(cleanDim);
        navmodeCursors = new Cursor[8];
        navmodeCursors[0] = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        for (int i = 1; i < navmodeCursors.length; i++) {
            navmodeCursors[i] = navmodeCursors[0];
        }
        navmodeCursors[1] = loadCursor("zoom_32x32.png");
        navmodeCursors[4] = loadCursor("zoomrot_32x32.png");
        navmodeCursors[3] = loadCursor("rot3d_32x32.png");
        this.addPropertyChangeListener(
                new PropertyChangeListener() {

                    public void propertyChange(PropertyChangeEvent evt) {
                        if ("file".equals(evt.getPropertyName()) &&
                                evt.getNewValue() instanceof File) {
                            addRecentFileToUserSettings((File) evt.getNewValue());
                        }
                    }
                }
        );
        if (applet == null) {
             ClipboardHandler.startPermanentResources();
        }
    }

    public boolean isParentWindowDialog() {
        Window w = SwingUtilities.getWindowAncestor(this);
        return w instanceof Dialog;
    }

    public Dialog getParentDialog() {
        Window w = SwingUtilities.getWindowAncestor(this);
        return (w instanceof Dialog ? (Dialog) w : null);
    }

    public Frame getParentFrame() {
        Window w = SwingUtilities.getWindowAncestor(this);
        return (w instanceof Frame) ? (Frame) w : null;
    }

    private Cursor loadCursor(String resourceName) {
        URL ic = getClass().getResource("/beldetia/marvin/common/images/" + resourceName);
        Toolkit toolkit = getToolkit();
        Image cimg = toolkit.getImage(ic);
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(cimg, 0);
        try {
            tracker.waitForAll();
            Cursor c = toolkit.createCustomCursor(cimg, new Point(cimg.getWidth(null) / 2, cimg.getHeight(null) / 2), "custom");
            return c;
        } catch (Exception ex) {
            if (debug > 0) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    public MolPanel getParentMolPanel() {
        return this.parentMolPanel;
    }
    
    //========== abstract methods ==========
    public abstract String getAppletInfo();

    /**
     * Init can be called multiple times.
     * At the first call (initlevel=0) molInit() is called,
     * at the second call (initlevel=1) molStart().
     */
    public void init() {
        init(initlevel);
    }

    public void init(int level) {
        Throwable evt = null;
        if (level == 0) {
            // Do only once!
            createVecs();
            setFont(normalFont);
            String param;
            if ((param = getParameter("debug")) != null) {
                setDebug(Integer.parseInt(param));
            }
        }
        String badparam = null;
        try {
            switch (level) {
                case 0:
                    if (debug != 0) {
                        String clname = getClass().getName();
                        String nclname = clname.substring(clname.lastIndexOf(".") + 1);
                        System.err.println("INIT " + nclname);
                    }
                    molInit();
                    checkRead();
                    checkWrite();
                    break;
                case 1:
                    if (debug != 0) {
                        String clname = getClass().getName();
                        String nclname = clname.substring(clname.lastIndexOf(".") + 1);
                        System.err.println("START " + nclname);
                    }
                    molStart();
            }
        } catch (NumberFormatException t) {
            evt = t;
            badparam = "cannot read an applet parameter: \"".concat(evt.getMessage()).concat("\" is not a number");
        } catch (Throwable t) {
            evt = t;
        }
        if (evt != null) {
            removeAll();
            errorDisplay.error(badparam, evt);
        }
        initlevel = level + 1;
    }

    public Object getMolPanelLock() {
        if (molPanelLock == null) {
            molPanelLock = new Object();
        }
        return molPanelLock;
    }

    public void startstop(boolean start) {
        String str;
        if (start == false && (str = getParameter("loadMols")) != null) {
            MStringTokenizer st = new MStringTokenizer(str, ',', '\u0000');
            String port;
            // ids of the preloaded (cached) molecules
            int index = 196608;
            while ((port = st.trimNextToken()) != null) {
                if (!molCache.containsKey(port)) {
                    startLoader(port, null, index, false);
                }
                ++index;
            }
        }
        synchronized (vframes) {
            removeDeadWindows();
            Window[] warr = vframes.keySet().toArray(new Window[vframes.keySet().size()]);
            for (int counter = 0; counter < warr.length; ++counter) {
                Window w = warr[counter];
                int vis = vframes.get(w).intValue();
                vis = (start ? vis - 1 : vis + 1);
                if (vis > 1) {
                    vis = 1;
                }
                if (vis == 1) {
                    showWindow(w);
                } else {
                    vframes.put(w, new Integer(vis));
                    w.setVisible(false);
                    w.dispose();
                }
            }
        }
    }

    private void removeDeadWindows() {
        Window me = SwingUtilities.getWindowAncestor(this);
        Set<Window> showedFrames = null;
        if (me != null) {
            showedFrames = new HashSet<Window>(Arrays.asList(me.getOwnedWindows()));
        }
        Window[] warr = vframes.keySet().toArray(new Window[vframes.keySet().size()]);
        for (int i = 0; i < warr.length; ++i) {
            Window w = warr[i];
            //cannot be dead if is me
            if (showedFrames != null) {
                if (w != me && !showedFrames.contains(w)) {
                    unregWindow(w);
                }
            }
        }
    }

    public void closeWindows() {
        unregWindows();
    }

    /**
     * Whether loading files/urls is enabled.
     */
    public boolean isLoadingEnabled() {
        return loadingEnabled;
    }

    public void setLoadingEnabled(boolean loadingEnabled) {
        this.loadingEnabled = loadingEnabled;
    }

    public boolean isExitCanceled() {
        return false;
    }

    public void destroy() {
        // avoid memory leak!
        errorDisplay = null;
        closeWindows();
        this.userSettings.removeOwner(this);
    }

    public void exit() {
        exit(true);
    }

    /**
     * Exit  the marvin and save preferences.
     *
     * @param destroy destroy the panel and free the errorDisplay object.
     */
    public void exit(boolean destroy) {
        //save preferences only from the last owner of the settings
        if (userSettings.getOwnerCount() == 1 && saveIniEnabled) {
            try {
                Properties checkProperties = new Properties();
                Vector err = new Vector();
                if (saveIniEnabled && userSettings.checkBeforeSave(checkProperties, err)) {
                    boolean overwrite = true;
                    if (err.size() != 0) {
                        StringBuffer msg = new StringBuffer();
                        msg.append("User preferences file changed, probably by another Marvin process.\n");
                        msg.append("Changes:\n");
                        for (int counter = 0; counter < err.size(); ++counter) {
                            String key = (String) err.elementAt(counter);
                            String val = checkProperties.getProperty(key);
                            String desc = UserSettings.getDescription(key, val);
                            msg.append("    - ").append(desc).append('\n');
                        }
                        msg.append("Overwrite?");
                        int ans = JOptionPane.showConfirmDialog(
                            this, msg.toString(), "User Preferences File Changed",
                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                        overwrite = (ans == JOptionPane.YES_OPTION);
                    }
                    if (overwrite) {
                        userSettings.save("Marvin parameters");
                    }
                }
            } catch (Exception ex) {
                System.err.println("Marvin cannot save properties file");
                ex.printStackTrace();
            }
        }

        if (pluginManager != null) {
            pluginManager.callback("saveParameterSettings", null);
        }

        if (destroy) {
            destroy();
        }
        
        if (parentMolPanel == null) {
            ClipboardHandler.releasePermanentResources();
        }
    }

    protected final void unregWindows() {
        synchronized (vframes) {
            Set<Window> wset = vframes.keySet();
            Iterator<Window> it = wset.iterator();
            while (it.hasNext()) {
                Window w = it.next();
                disposeFrame(w);
            }
            vframes.clear();
        }
    }

    public final void unregWindow(Window w) {
        synchronized (vframes) {
            vframes.remove(w);
        }
        disposeFrame(w);
    }

    public final void showWindow(Window w) {
        synchronized (vframes) {
            vframes.put(w, new Integer(1));
        }
        if (w instanceof Frame) {
            ((Frame) w).setState(Frame.NORMAL);
        }
        w.setVisible(true);
    }

    public final void hideWindow(Window w) {
        if (w != null) {
            synchronized (vframes) {
                vframes.put(w, new Integer(0));
            }
            w.setVisible(false);
            w.dispose();
        }
    }

    public final JApplet getApplet() {
        return this.applet;
    }

    public void setProperties(Properties aProperties) {
        Enumeration propNames = aProperties.propertyNames();
        while (propNames.hasMoreElements()) {
            String key = (String) propNames.nextElement();
            properties.put(key.toLowerCase(), aProperties.getProperty(key));
        }
        this.userSettings.addWithLCKeysTo(properties);
        init(0);
    }

    public final Properties getProperties() {
        return (Properties) this.properties.clone();
    }

    public final String getParameter(String name) {
        name = name.toLowerCase();
        StringTokenizer tok = new StringTokenizer(name, "|");
        while (tok.hasMoreTokens()) {
            String key = tok.nextToken();
            String ret = this.properties.getProperty(key);
            if (ret == null && this.applet != null) {
                //child panels cannot read these parameters from the html page
                if (this.parentMolPanel != null && (key.equals("mol") || key.startsWith("cell"))) {
                    return null;
                }
                ret = this.applet.getParameter(key);
            }
            if (ret != null) {
                String tmp = EncodingUtil.decodeJs(ret);
                if (tmp == ret) {
                    char escapeChar = this.escapeChar;
                    if (escapeChar != '\0') {
                        MStringTokenizer mst = new MStringTokenizer(tmp, '\0', escapeChar);
                        ret = mst.nextToken();
                    }
                } else {
                    ret = tmp;
                }
                return ret;
            }
        }
        return null;
    }

// ============ event utility methods =================
    public void firePropertyChangeEvent(String name, Object oldObject, Object newObject) {
        if (this.changeListeners != null) {
            this.changeListeners.firePropertyChange(name, oldObject, newObject);
        }
    }

    /**
     * Forwards the event to all listeners except this panel.
     */
    private void forwardPropertyChangeEvent(PropertyChangeEvent evt) {
        PropertyChangeListener[] l = this.changeListeners.getPropertyChangeListeners();
        for (int i = l.length - 1; i >= 0; --i) {
            if (l[i] != this) {
                l[i].propertyChange(evt);
            }
        }
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        createVecs();
        super.addPropertyChangeListener(listener);
        changeListeners.addPropertyChangeListener(listener);
        if (this.saveImageTool == null) {
            this.saveImageTool = new SaveImageTool(this, this, this);
        }
        this.saveImageTool.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        super.removePropertyChangeListener(listener);
        createVecs();
        changeListeners.removePropertyChangeListener(listener);
        userSettings.removePropertyChangeListener(listener);
    }

    public static void setPopupHeavyWeight(Component comp) {
        JPopupMenu pop = null;
        if (comp instanceof JPopupMenu) {
            pop = (JPopupMenu) comp;
        } else if (comp instanceof JMenu) {
            JMenu menu = (JMenu) comp;
            pop = menu.getPopupMenu();
        }
        if (pop != null) {
            pop.setLightWeightPopupEnabled(false);
            for (int i = 0; i < pop.getComponentCount(); i++) {
                setPopupHeavyWeight(pop.getComponent(i));
            }
        }
    }

    public void addMenuBarChangeListener(MenuBarChangeListener mbcl) {
        if (menuBarChangeListeners.contains(mbcl)) {
            return;
        }
        menuBarChangeListeners.addElement(mbcl);
    }

    public void addActionListener(ActionListener al) {
        if (actionListeners.contains(al)) {
            return;
        }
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

    public void removeActionListener(ActionListener al) {
        actionListeners.remove(al);
        if (pluginActions != null) {
            for (int i = 0; i < pluginActions.length; i++) {
                pluginActions[i].removeActionListener(al);
            }
        }

    }

    public void addPasteListener(MDocPasteListener pl) {
        if (pasteListeners.contains(pl)) {
            return;
        }
        pasteListeners.add(pl);
    }

    public void removePasteListener(MDocPasteListener pl) {
        pasteListeners.remove(pl);
    }

    /**
     * Sets the background and repaints the molecules if it changed.
     */
    @Override
    public void setBackground(Color color) {
        Color old = super.getBackground();
        super.setBackground(color);
        changeProperty("background", ColorParser.toString(color));
        if (this.changeListeners != null) {
            this.changeListeners.firePropertyChange("background", old, color);
        }
        if ((old == null && color != null)
                || (old != null && color == null)
                || (old != null && color != null && !color.equals(old))) {
            repaintMols();
        }
    }

    //========== abstract methods ==========
    public abstract int getMolCount();

    public abstract void updateBounds();

    public abstract MDocument getDocument(int i);

    public abstract void repaintMolComponent(int i);

    public abstract String getHelpSetLocation();

    protected abstract String getHelpPropertyName();

    protected abstract String getQuickHelpPropertyName();

    public Color getMolbg() {
        return molbg;
    }

    /**
     * Sets the molecule background color.
     */
    public void setMolbg(Color molbg) {
        Color old = this.molbg;
        this.molbg = molbg;
        if (changeListeners != null) {
            changeListeners.firePropertyChange("molbg", old, molbg);
        }
        if (old == null || !old.equals(molbg)) {
            repaintMols();
        }
    }

    public final void setSketchMolbg2d(Color aColor) {
        changeProperty("sketchMolbg2d", ColorParser.toString(aColor));
        userSettings.setSketchMolbg2d(aColor);
    }

    public final void setSketchMolbg3d(Color aColor) {
        changeProperty("sketchMolbg3d", ColorParser.toString(aColor));
        userSettings.setSketchMolbg3d(aColor);
    }

    public final void setViewMolbg2d(Color aColor) {
        changeProperty("viewMolbg2d", ColorParser.toString(aColor));
        userSettings.setViewMolbg2d(aColor);
    }

    public final void setViewMolbg3d(Color aColor) {
        changeProperty("viewMolbg3d", ColorParser.toString(aColor));
        userSettings.setViewMolbg3d(aColor);
    }
    
    public abstract void addRecentFileToUserSettings(File file);

    public abstract void setSaveCwdToUserSettings(File file);

    public abstract void setLoadCwdToUserSettings(File file);

    public abstract File getSaveCwdFromUserSettings();

    public abstract File getLoadCwdFromUserSettings();

    public abstract Color getDefaultMolbg();

    public abstract void setDefaultMolbg(Color molbg);
    public int getDispopts() {
        return painterCommon.getDispopts();
    }

    // the last argument is not used
    public void setDispopts(int dispopts, boolean saveUserProperties, boolean unused) {
        int oldOpts = painterCommon.getDispopts();
        painterCommon.setDispopts(dispopts);
        if (saveUserProperties) {
            changeUserDispoptsProperties(oldOpts, dispopts);
        }
        if (fireDispoptsChange(oldOpts)) {
            repaintMols();
        }
        if ((oldOpts & 0x38) != (dispopts & 0x38)) {
            initCursor();
        }
    }

    public String getImplicitH() {
        return painterCommon.getImplicitH();
    }

    public boolean isImplicitHEnabled() {
        return painterCommon.isImplicitHEnabled();
    }

    /**
     * 
     * @param implicitH
     * @throw IllegalArgumentException
     */
    public void setSketchImplicitH(String implicitH) {
        MolPainterCommon.getImplicitHFlagsOf(implicitH);
        changeProperty("sketchImplicitH", implicitH);
        userSettings.setSketchImplicitH(implicitH);
    }

    /**
     * 
     * @param implicitH
     * @throw IllegalArgumentException
     */
    public void setViewImplicitH(String implicitH) {
        MolPainterCommon.getImplicitHFlagsOf(implicitH);
        changeProperty("viewImplicitH", implicitH);
        userSettings.setViewImplicitH(implicitH);
    }

    protected abstract String getDefaultImplicitHPropertyName();

    public abstract String getDefaultImplicitH();

    public abstract void setDefaultImplicitH(String aImplicitH);

    public String getAnyBond() {
        return painterCommon.getAnyBond();
    }

    public void setAnyBond(String value) {
        int oldOpts = painterCommon.getDispopts();
        painterCommon.setAnyBond(value);
        if (fireDispoptsChange(oldOpts)) {
            repaintMols();
        }
    }

    /**
     * 
     * @param anybond
     * @throws IllegalArgumentException is thrown if angbond is not valid
     */
    public void setSketchAnyBond(String anybond) {
        MolPainterCommon.getAnyBondFlagsOf(anybond);
        changeProperty("sketchAnyBond", anybond);
        userSettings.setSketchAnyBond(anybond);
    }

    /**
     *
     * @param anybond
     * @throws IllegalArgumentException is thrown if angbond is not valid
     */
    public void setViewAnyBond(String anybond) {
        MolPainterCommon.getAnyBondFlagsOf(anybond);
        changeProperty("viewAnyBond", anybond);
        userSettings.setViewAnyBond(anybond);
    }

    public abstract String getDefaultAnyBond();

    public abstract String getDefaultAnyBondPropertyName();

    public abstract void setCarbonVisibility(String value);

    public abstract String getCarbonVisibility();

    public String getDefaultCarbonVisibility() {
        return "inChain";
    }

    public abstract String getDefaultCarbonVisibilityPropertyName();

    public boolean isAtomSetVisible(int index) {
        return (painterCommon.invisibleSets & (1L << index)) == 0L;
    }

    /**
     * sets a set to visible or invisible state
     */
    public void setAtomSetVisible(int index, boolean newState) {
        long oldVal = painterCommon.invisibleSets;
        long mask = 1L << index;
        long newVal = (newState ? oldVal & ~mask : oldVal | mask);
        setInvisibleSets(newVal);
    }

    public long getInvisibleSets() {
        return painterCommon.invisibleSets;
    }

    public void setInvisibleSets(long invSets) {
        long oldVis = painterCommon.invisibleSets;
        if (oldVis != invSets) {
            painterCommon.invisibleSets = invSets;
            changeListeners.firePropertyChange("invisibleSets", new Long(oldVis), new Long(invSets));
            repaintMols();
        }
    }

    public abstract Color getAtomSetColor(int index);

    public void setAtomSetColor(int index, Color color) {
        if (painterCommon.setAtomSetColor(index, color)) {
            repaintMols();
        }
    }

    public void setBondSetColor(int index, Color color) {
        if (index < 1 || index > 63) {
            throw new IllegalArgumentException("invalid bond set sequence number " + index);
        }
        if (painterCommon.setBondSetColor(index, color)) {
            repaintMols();
        }
    }

    protected abstract void nextTransformMode();

    public void setAtomsize(double aSize) {
        this.userSettings.setAtomSize(aSize);
        changeProperty("atomsize", String.valueOf(aSize));
    }

    public double getBondSpacing() {
        return painterCommon.getBondSpacing();
    }

    public void setBondSpacing(double aVal) {
        painterCommon.setBondSpacing(aVal);
        this.userSettings.setBondSpacing(aVal);
        changeProperty("bondSpacing", String.valueOf(aVal));
    }

    public void setAtomFont(Font font) {
        painterCommon.setBaseFont(font);
        this.userSettings.setAtomFont(font);
        changeProperty("atomFont", font.getFamily());
    }

    public boolean getAutoScale() {
        return autoScale;
    }

    public void setAutoScale(boolean value) {
        Boolean oldValue = new Boolean(autoScale);
        autoScale = value;
        changeProperty("autoscale", String.valueOf(value));
        changeListeners.firePropertyChange("autoscale",
                oldValue,
                new Boolean(value));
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

    public void setFormat(String format) {
        createVecs();
        String oldFormat = molFormat;
        molFormat = format;
        changeProperty("format", format);
        changeListeners.firePropertyChange("format", oldFormat, (molFormat = format));
    }

    public int getChiralitySupport() {
        return painterCommon.getChiralitySupport();
    }

    public boolean isAtomSymbolsVisible() {
        return (painterCommon.getDispopts() & 0x400) != 0;
    }

    public void setAtomSymbolsVisible(boolean visible) {
        int oldOped = painterCommon.getDispopts();
        int newOpt = (visible ? 0x400 : 0);
        setDispopts((oldOped & ~0x400) | newOpt, true, true);
        userSettings.put("noAtomSymbols3D", String.valueOf(!visible));
    }

    /**
     * Starts a molecule loader; the loading runs in a separate thread
     * unless the contents are given directly.
     */
    final public void startLoader(String uri, String fileFormat, long id, boolean btnpushed) {
        if (uri == null || uri.trim().length() == 0) {
            return;
        }
        InputStream istream = null;
        if (!btnpushed) {
            if (fileFormat == null) {
                //uri?format:options -> String uri
                String[] us = MFileFormatUtil.splitFileAndOptions(uri);
                uri = us[0];
                fileFormat = (us[1] == null ? "" : us[1]);
            }
            istream = tryToGetResource(uri);
        }
        beginHourglass();
        MolLoader astarter = null;
        try {
            astarter = createLoader(istream, uri, id, fileFormat, btnpushed);
        } catch (SecurityException ex) {
            errorDisplay.error("Cannot load molecule file " + uri + "\n\n", ex);
        } catch (MalformedURLException ex) {
            errorDisplay.error("Cannot form valid URL for molecule file loading." + "\nFilename: " + uri + "\nInternal molecule id: " + id, ex);
        } finally {
            if (astarter == null) {
                endHourglass();
                return;
            }
        }
        int killed = 0;
        synchronized (loaders) {
            killed = killLoaders0(id, id);
            loaders.add(astarter);
            if (astarter.contentsSpecified()) {
                astarter.run();
            } else {
                int alive = 0;
                for (int i = 0; i < loaders.size(); i++) {
                    if (loaders.get(i).isAlive()) {
                        alive++;
                    }
                }
                if (alive < 2) {
                    astarter.startThread();
                }
            }
        }
        for (int i = 0; i < killed; ++i) {
            endHourglass();
        }
    }

    public double getAnimFPS() {
        return animFPS;
    }

    public void setAnimFPS(double animFPS) {
        Double oldVal = new Double(this.animFPS);
        this.animFPS = animFPS;
        Double newVal = new Double(animFPS);
        changeListeners.firePropertyChange("animFPS", oldVal, newVal);
    }

    public double getAnimDelay() {
        return animDelay;
    }

    public void setAnimDelay(double animDelay) {
        Double oldVal = new Double(this.animDelay);
        this.animDelay = animDelay;
        Double newVal = new Double(animDelay);
        changeListeners.firePropertyChange("animDelay", oldVal, newVal);
    }


    //========== event methods ==========
    protected abstract void repaintMols();

    private void changeUserDispoptsProperties(int oldOpts, int newOpts) {
        if ((newOpts & 3) != (oldOpts & 3)) {
            String propName = getDefaultImplicitHPropertyName();
            String val = MolPanel.IMPLICITH_LEVELS[newOpts & 3];
            this.userSettings.put(propName, val);
            changeProperty(propName, val);
        }
        if ((newOpts & 4) != (oldOpts & 4)) {
            String propName = getDefaultExplicitHPropertyName();
            if (propName != null) {
                String val = (newOpts & 4) != 0 ? "on" : "off";
                this.userSettings.put(propName, val);
                changeProperty(propName, val);
            }
        }
        if ((newOpts & 0xc0) != (oldOpts & 0xc0)) {
            String propName = getDefaultColorSchemePropertyName();
            String val = MolPanel.COLOR_SCHEMES[(newOpts & 0xc0) >> 6];
            this.userSettings.put(propName, val);
            changeProperty(propName, val);
        }
        if ((newOpts & 0xe0000) != (oldOpts & 0xe0000)) {
            String propName = getDefaultRenderingPropertyName();
            String val = MolPanel.RENDERING_STYLES[(newOpts & 0xe0000) >> 17];
            this.userSettings.put(propName, val);
            changeProperty(propName, val);
        }
        if ((newOpts & 0x600000) != (oldOpts & 0x600000)) {
            String propName = getDefaultAnyBondPropertyName();
            if (propName != null) {
                String val = MolPanel.ANYBOND_STYLES[(newOpts & 0x600000) >> 21];
                this.userSettings.put(propName, val);
                changeProperty(propName, val);
            }
        }
        if ((newOpts & 0x30000000) != (oldOpts & 0x30000000)) {
            String propName = getDefaultCarbonVisibilityPropertyName();
            String val = MolPanel.CARBON_VIS_STYLES[(newOpts & 0x30000000) >> 28];
            this.userSettings.put(propName, val);
            changeProperty(propName, val);
        }
        if ((newOpts & 0x100000) != (oldOpts & 0x100000)) {
            String val = MolPanel.DOWNWEDGE_MODES[(newOpts & 0x100000) >> 20];
            this.userSettings.put("downWedge", val);
            changeProperty("downWedge", val);
        }
        if ((newOpts & 0xc000) != (oldOpts & 0xc000)) {
            String val = MolPanel.RS_OPTIONS[(newOpts & 0xc000) >> 14];
            this.userSettings.setChiralitySupport(val);
            changeProperty("chiralitySupport", val);
        }
        if ((newOpts & 0x2000000) != (oldOpts & 0x2000000)) {
            String val = ((newOpts & 0x2000000) != 0 ? "on" : "off");
            this.userSettings.setAbsoluteLabelVisible(val);
            changeProperty("absLabelVisible", val);
        }
    }

    protected boolean fireDispoptsChange(int oldVal) {
        int val = painterCommon.getDispopts();
        if (oldVal == val) {
            return false;
        }
        createVecs();
        changeListeners.firePropertyChange("implicitH",
                IMPLICITH_LEVELS[oldVal & 3],
                IMPLICITH_LEVELS[val & 3]);
        changeListeners.firePropertyChange("explicitH",
                new Boolean((oldVal & 4) != 0),
                new Boolean((val & 4) != 0));
        changeListeners.firePropertyChange("navmode",
                MM_MODES[(oldVal >> 3) & 7],
                MM_MODES[(val >> 3) & 7]);
        changeListeners.firePropertyChange("colorScheme",
                COLOR_SCHEMES[(oldVal & 0xc0) >> 6],
                COLOR_SCHEMES[(val & 0xc0) >> 6]);
        changeListeners.firePropertyChange("setColoringEnabled",
                new Boolean((oldVal & 0x100) != 0),
                new Boolean((val & 0x100) != 0));
        changeListeners.firePropertyChange("grinvVisible",
                new Boolean((oldVal & 0x200) != 0),
                new Boolean((val & 0x200) != 0));
        changeListeners.firePropertyChange("atomNumbersVisible",
                new Boolean((oldVal & 0x800) != 0),
                new Boolean((val & 0x800) != 0));
        changeListeners.firePropertyChange("atomMappingVisible",
                new Boolean((oldVal & 0x1000) != 0),
                new Boolean((val & 0x1000) != 0));
        changeListeners.firePropertyChange("lonePairsVisible",
                new Boolean((oldVal & 0x1000000) != 0),
                new Boolean((val & 0x1000000) != 0));
        changeListeners.firePropertyChange("lonePairsAutoCalc",
                new Boolean((oldVal & 0x8000000) != 0),
                new Boolean((val & 0x8000000) != 0));

        changeListeners.firePropertyChange("bondLengthVisible",
                new Boolean((oldVal & 0x2000) != 0),
                new Boolean((val & 0x2000) != 0));
        changeListeners.firePropertyChange("rgroupsVisible",
                new Boolean((oldVal & 0x4000000) != 0),
                new Boolean((val & 0x4000000) != 0));
        changeListeners.firePropertyChange("ezVisible",
                new Boolean((oldVal & 0x10000) != 0),
                new Boolean((val & 0x10000) != 0));
        changeListeners.firePropertyChange("atomSymbolsVisible",
                new Boolean((oldVal & 0x400) != 0),
                new Boolean((val & 0x400) != 0));
        changeListeners.firePropertyChange("rendering",
                RENDERING_STYLES[(oldVal & 0xe0000) >> 17],
                RENDERING_STYLES[(val & 0xe0000) >> 17]);
        changeListeners.firePropertyChange("dispQuality",
                new Integer((oldVal & 0x800000) >> 23),
                new Integer((val & 0x800000) >> 23));
        changeListeners.firePropertyChange("downWedge",
                DOWNWEDGE_MODES[(oldVal & 0x100000) >> 20],
                DOWNWEDGE_MODES[(val & 0x100000) >> 20]);

        changeListeners.firePropertyChange("anybond",
                ANYBOND_STYLES[(oldVal & 0x600000) >> 21],
                ANYBOND_STYLES[(val & 0x600000) >> 21]);
        changeListeners.firePropertyChange("carbonVisibility",
                CARBON_VIS_STYLES[(oldVal & 0x30000000) >> 28],
                CARBON_VIS_STYLES[(val & 0x30000000) >> 28]);
        int oldv = (oldVal & 0xc000) >> 14;
        int v = (val & 0xc000) >> 14;
        if (oldv != v) {
            changeListeners.firePropertyChange("chiralitySupport",
                    new Integer(oldv),
                    new Integer(v));
        }
        changeListeners.firePropertyChange("absLabelVisible",
                new Boolean((oldVal & 0x2000000) != 0),
                new Boolean((val & 0x2000000) != 0));
        return true;
    }

    // ================ private / protected instance methods ==========
    /**
     * Try to get the given resource as a stream if src is an URL.
     */
    private InputStream tryToGetResource(String src) {
        InputStream istream = null;
        if (MFileFormatUtil.isURLOrFileName(src)) {
            beginHourglass();
            try {
                Container codebaseCont = applet;
                String openingSlashRule = src;
                if (applet == null) {
                    codebaseCont = this;
                    if (!src.startsWith("/")) {
                        openingSlashRule = "/" + src;
                    }
                }
                istream = Environment.getResourceAsStream(codebaseCont.getClass(), openingSlashRule);
            } catch (Exception ex) {
                //NOP
            } finally {
                endHourglass();
            }
        }
        return istream;
    }

    protected Molecule[] readMols(File msf, String formatext) {
        Molecule[] mol = null;
        MolInputStream in = null;
        MRecordImporter reader = null;
        int preopts = 0;
        FileInputStream istream = null;
        try {
            String[] ext = MFileFormatUtil.splitFormatAndOptions(formatext);
            preopts = MFileFormatUtil.preprocessFormatAndOptions(ext);
            istream = new FileInputStream(msf);
            in = new MolInputStream(istream, ext[0]);
            reader = MolLoader.createImporter(in, ext[1], debug);
        } catch (SecurityException e) {
            JOptionPane.showMessageDialog(this, "Cannot load file " + msf.getName() + ":\n" + e.toString(),
                    "Security error",
                    JOptionPane.ERROR_MESSAGE);
        } catch (IncompatibleClassChangeError ie) {
            errorDisplay.error(ie);
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(this, "File " + msf.getName() + " not found",
                    "File not found",
                    JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Cannot read file " + msf.getName() + "\n" + e.toString(),
                    "File not found",
                    JOptionPane.ERROR_MESSAGE);
        }
        if (reader != null) {
            Molecule m = reader.createMol();
            try {
                // the first preprocessing flag: read the records as one multi-set molecule
                if ((preopts & 1) != 0) {
                    if ((m = MolLoader.readMultiSet(reader, m)) != null) {
                        mol = new Molecule[1];
                        mol[0] = m;
                    }
                } else {
                    List al = new ArrayList();
                    while (reader.readMol(m) != null) {
                        al.add(m);
                        m = reader.createMol();
                    }
                    if (al.size() > 0) {
                        mol = new Molecule[al.size()];
                        al.toArray(mol);
                    }
                }
            } catch (MRecordParseException exc) {
                JOptionPane.showMessageDialog(this, "Cannot split file into records: " + msf.getName() +
                        "\nError in line " + in.getLineCount() + "\n" + exc.toString(),
                        "Read error", JOptionPane.ERROR_MESSAGE);
                m = null;
            } catch (MolFormatException exc) {
                JOptionPane.showMessageDialog(this, "Cannot read molecule from file " + msf.getName() +
                        "\nError in line " + in.getLineCount() + "\n" + exc.toString(),
                        "Read error", JOptionPane.ERROR_MESSAGE);
                m = null;
            } catch (IOException exc) {
                JOptionPane.showMessageDialog(this, "Cannot read file " + msf.getName() +
                        "\nError in line " + in.getLineCount() + "\n" + exc.toString(),
                        "Read error", JOptionPane.ERROR_MESSAGE);
                m = null;
            }
        }
        if (istream != null) {
            try {
                istream.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return mol;
    }

    // ========== private methods ==========
    private MolLoader createLoader(InputStream istream, String src, long id, String format, boolean btnpushed) throws MalformedURLException, SecurityException {
        MolLoader astarter;
        URL codebase = null;
        if (istream == null) {
            codebase = (applet == null ? null : applet.getDocumentBase());
            astarter = new MolLoader(codebase, src, id, this, getErrorDisplay(), this, format, btnpushed, getDebug());
        } else {
            String[] exts = MFileFormatUtil.splitFormatAndOptions(format);
            String ext = exts[0];
            if (ext == null) {
                ext = MFileFormatUtil.getUnguessableFormat(src);
                if (ext != null) {
                    format = ext + ":";
                    if (exts[1] != null) {
                        format += exts[1];
                    }
                }
            }
            astarter = new MolLoader(istream, format, id, this, getErrorDisplay(), this, btnpushed, getDebug());
        }
        return astarter;
    }

    protected final void killLoaders(long from, long to) {
        int killed = killLoaders0(from, to);
        for (int i = 0; i < killed; ++i) {
            endHourglass();
        }
    }

    private final int killLoaders0(long from, long to) {
        synchronized (loaders) {
            int killed = 0;
            for (int i = loaders.size() - 1; i >= 0; --i) {
                MolLoader astarter = (MolLoader) loaders.get(i);
                long id = astarter.getId();
                if (id >= from && id <= to) {
                    loaders.remove(i);
                    ++killed;
                    astarter.die();
                }
            }
            return killed;
        }
    }

    /**
     * Returns the current file if any.
     *
     * @return the current file if any.
     */
    public File getFile() {
        return this.moleculeFile;
    }

    /**
     * Returns the dialog title used for color selection.
     */
    public static String getColorChooserTitle() {
        return GRESOURCES.getString("colorChooseDialogTitle");
    }

    public Color showColorChooserDialog(Color initialColor) {
        return JColorChooser.showDialog(this, GRESOURCES.getString("colorChooseDialogTitle"), initialColor == null ? Color.WHITE : initialColor);
    }

    public void setFile(File file) {
        File old = this.moleculeFile;
        if (file == null) {
            this.moleculeFile = null;
            setDirectory(null);
        } else if (file.isDirectory()) {
            this.moleculeFile = null;
            setDirectory(file);
        } else {
            this.moleculeFile = file;
            String parent = file.getParent();
            setDirectory(parent != null ? new File(parent) : null);
            setLoadCwdToUserSettings(new File(file.getAbsolutePath()));
        }
        changeListeners.firePropertyChange("file", old, file);
    }

    public File getDirectory() {
        return moleculeDirectory;
    }

    public final void setDirectory(File moleculeDirectory) {
        File old = this.moleculeDirectory;
        this.moleculeDirectory = moleculeDirectory;
        changeListeners.firePropertyChange("directory", old, moleculeDirectory);
    }

    public final SaveImageTool getSaveImageTool() {
        return this.saveImageTool;
    }

    // =========== MolLoader.Handler interface "implementation" ===========
    public boolean molLoaderFinished(MolLoader molLoader) {
        long id = molLoader.getId();

        File file = molLoader.getFile();
        if (file != null && id == 0 && molLoader.isSecondRun()) {
            synchronized (getMolPanelLock()) {
                setFile(file);
            }
        }

        if (!molLoader.isSecondRun()) {
            // ids of the preloaded molecules
            boolean account = (id >= 196608L && id < 262144L);
            if (!molLoader.isSecondRun()) {
                Molecule[] mols = molLoader.getMols();
                String src = molLoader.getPath();
                if ((account || cacheMols) && src != null && mols != null) {
                    int oldsize = molCache.size();
                    molCache.put(src, mols);
                    if (debug > 0 && (molCache.size() > oldsize)) {
                        System.err.println("CACHE <-- " + src);
                    }
                }
            }

            synchronized (loaders) {
                int oldsize = loaders.size();
                loaders.remove(molLoader);
                if (loaders.size() != oldsize - 1) {
                    return true;
                }
                for (MolLoader loader : loaders) {
                    if (!loader.isAlive()) {
                        loader.startThread();
                        break;
                    }
                }
            }
            molLoader.initSecondRun(this, this);
            SwingUtilities.invokeLater(molLoader);
            return false;
        } else {
            endHourglass();
            return false;
        }
    }

    public Molecule[] getFromMolCache(String u) {
        Molecule[] m = (Molecule[]) molCache.get(u);
        if (m != null && debug > 0) {
            System.err.println("CACHE --> " + u);
        }
        return m;
    }

    // ========= CallbackIface interface implementation =========
    public Object callback(String methodname, Object prm) {
        if (methodname.equals("setFileFromLoadSave")) {
            setFile((File) loadsave.callback("getFile", null));
            fireActionEvent(new ActionEvent(this, 0, "file"));
            return null;
        }
        if (methodname.equals("getParameter")) {
            return getParameter((String) prm);
        }
        if (methodname.equals("setAutoScale")) {
            setAutoScale(((Boolean) prm).booleanValue());
        } else if (methodname.equals("getApplet")) {
            return getApplet();
        } else if (methodname.equals("getDebug")) {
            return new Integer(debug);
        } else if (methodname.equals("savePerformed")) {
            addRecentFileToUserSettings((File) ((LoadSave) prm).callback("getFile", null));
            setSaveCwdToUserSettings((File) ((LoadSave) prm).callback("getCwd", null));
        }
        return null;
    }

    protected final void fireActionEvent(final ActionEvent ev) {
        for (int i = 0; i < actionListeners.size(); i++) {
            ActionListener al = (ActionListener) actionListeners.get(i);
            al.actionPerformed(ev);
        }
    }

    public void setMarvinViewVisible(boolean asText, MDocument sketchDoc, String initialText, String initialTitle) {
        CallbackIface vframe = null;
        try {
            vframe = (CallbackIface) MarvinModule.load("view.swing.MViewFrame", this);
        } catch (SecurityException ex) {
            errorDisplay.firewallError(ex, null);
        }
        if (vframe != null) {
            vframe.callback("setIndex", new Integer(0));
            vframe.callback("setMolPanel", this);
            vframe.callback("setSketchDoc", sketchDoc);
            vframe.callback("setText", initialText);
            vframe.callback("newPanel", new Object[]{new Integer(asText ? 3 : 2), initialTitle});
        }
    }

    public abstract void doSaveImage();

    public abstract void doOpenMSpace();

    public abstract void doSource();

    public abstract void doCopy();
    
    public abstract void doCopySMILES();

    public abstract void doCopyAs();

    public abstract void doPaste();

    public abstract void doAromatize(boolean aromatize);

    public final void doAromatizeMethod(int type) {
        setAromatizeMethod(type);
        doAromatize(true);
    }

    public void setAromatizeMethod(int type) {
        userSettings.setAromatizeMethod(type);
    }

    protected void aromatize(Molecule[] mols, String command) {
        synchronized (getMolPanelLock()) {
            if (mols != null) {
                for (int i = 0; i < mols.length; ++i) {
                    Molecule mol = mols[i];
                    synchronized (mol.getLock()) {
                        if (command.equals("dearomatize")) {
                            mol.dearomatize();
                        } else if (command.startsWith("aromatize")) {
                            mol.aromatize(userSettings.getAromatizeMethod());
                        }
                    }

                }
            }
        }
    }

    protected void dearomatize(Molecule[] mols) {
        synchronized (getMolPanelLock()) {
            if (mols != null) {
                for (int i = 0; i < mols.length; ++i) {
                    Molecule mol = mols[i];
                    synchronized (mol.getLock()) {
                        mol.aromatize(false);
                    }

                }
            }
        }
    }

    public int getAtomMappingMethod() {
        return userSettings.getAtomMappingMethod();
    }

    public void setAtomMappingMethod(int type) {
        userSettings.setAtomMappingMethod(type);
    }

    public void doPreferences() {
        beginHourglass();
        CallbackIface prefs = null;
        try {
            prefs = (CallbackIface) MarvinModule.load("common.swing.Preferences", this);
            prefs.callback("setMolPanel", this);
            prefs.callback("show", null);
        } catch (SecurityException ex) {
            errorDisplay.firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public final void doChoosebg() {
        Color newColor = showColorChooserDialog(molbg);
        if (newColor != null) {
            doBg(newColor);
        }
    }

    public final void doBg(Color bg) {
        setDefaultMolbg(bg);
        setMolbg(bg);
    }

    public void doHelp(int type) {
        beginHourglass();
        CallbackIface hdlg = null;
        try {
            URL hu = (type == HELP_CONTENTS)
                    ? getHelpURL()
                    : (type == HELP_QUICKHELP) ? getQuickHelpURL() : null;
            if (type == HELP_CONTENTS && applet == null) {
                if (doHelp(this.isParentWindowDialog() ? getParentDialog() : getParentFrame())) {
                    helpModule.callback("setDisplayed", Boolean.TRUE);
                    return;
                } else {
                    hu = getHelpURL();
                }
            }
            if (type == HELP_ABOUTJVM) {
                AboutDialog d = (AboutDialog) MarvinModule.load("common.swing.AboutDialogImpl", this);
                d.setParent(this.isParentWindowDialog() ? getParentDialog() : getParentFrame());
                d.setProgramName(getProgName());
                d.setVersion(getVersion());
                d.show();
            } else if (type == HELP_LICENSES) {
                JDialog d = LicenseManagerGUI.createDialog(this);
                d.setVisible(true);
                LicenseManagerGUI.doLicenseCheck(d);
            } else {
                if (applet == null) {
                    hdlg = (CallbackIface) MarvinModule.load("common.swing.Help", this);
                    hdlg.callback("setMolPanel", this);
                    hdlg.callback("showURL", hu);
                } else {
                    applet.getAppletContext().showDocument(hu, "_blank");
                }
            }
        } catch (SecurityException ex) {
            errorDisplay.firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public void enableHelpOnButton(JButton button, String id) {
        doHelp(this.isParentWindowDialog() ? getParentDialog() : getParentFrame());
        if (helpModule != null) {
            helpModule.callback("enableHelpOnButton", new Object[]{button, id});
        }
    }

    boolean doHelp(Window parent) throws SecurityException {
        if (javaHelpRequested && helpModule != null) {
            return true;
        }
        if (!javaHelpRequested) {
            try {
                Class.forName("javax.help.JHelp");
            } catch (ClassNotFoundException ex) {
                javaHelpRequested = true;
                return false;
            }
            helpModule = (CallbackIface) MarvinModule.load("common.swing.JavaHelp", this);
            if (helpModule == null) {
                javaHelpRequested = true;
                return false;
            }
            helpModule.callback("setParent", parent);
            helpModule.callback("setMolPanel", this);
            helpModule.callback("doJavaHelp", null);
            javaHelpRequested = true;
            return true;
        }
        return false;
    }
    
    public abstract void doRegenBonds();

    protected boolean regenBonds(int dim) {
        beginHourglass();
        CallbackIface regenbondswin = null;
        try {
            regenbondswin = (CallbackIface) MarvinModule.load("common.swing.RegenBonds", this);
        } catch (SecurityException ex) {
            errorDisplay.firewallError(ex, null);
            return false;
        } finally {
            endHourglass();
        }
        if (regenbondswin != null) {
            regenbondswin.callback("show", new Object[]{this, new Integer(dim), new Double(bondFudge), new Boolean(guessBonds), maxBonds});
            bondFudge = ((Double) regenbondswin.callback("getBondFudge", null)).doubleValue();
            guessBonds = ((Boolean) regenbondswin.callback("getGuessBonds", null)).booleanValue();
            maxBonds = (int[]) regenbondswin.callback("getMaxBonds", null);
            return true;
        }
        return false;
    }
    
    
    public abstract void doHydrogenize(boolean addH);

    public abstract void doExpandSgroup(Object saaa);

    public abstract void doContractSgroup(Object saaa);

    public abstract void doClean(int dim);

    public abstract void doClean2dWedgeBonds();

    public boolean getCleanHOption() {
        return this.userSettings.isCleanHOptionEnabled();
    }

    public void setCleanHOption(boolean b) {
        changeProperty("cleanHOption", String.valueOf(b));
        this.userSettings.setCleanHOption(b);
    }

    protected final void clean2dWedgeBonds(final int icell, final Molecule mol) {
        if (mol == null || mol.isEmpty()) {
            errorDisplay.error("No molecule to clean", new Exception("No molecule to clean"));
            return;
        }
        Thread sup = new Thread() {

            @Override
            public void run() {
                beginHourglass();
                try {
                    if (mol.stereoClean()) {
                        updateMol(icell, mol);
                    } else {
                        errorDisplay.error("Unsuccessful wedge bonds cleaning", null);
                    }
                } finally {
                    endHourglass();
                }
            }
        };
        sup.start();
    }

    public abstract void doClean3dSelConf();

    protected void clean3dSelConf(final int icell, final Molecule mol) {
        if (mol == null || mol.isEmpty()) {
            errorDisplay.warning("No molecule.", null);
            return;
        }
        Thread sup = new Thread() {

            @Override
            public void run() {
                beginHourglass();
                try {
                    showConformers(icell, mol);
                } finally {
                    endHourglass();
                }
            }
        };
        sup.start();
    }

    public abstract void doResetView();

    public void doSetNavmode(String mode) {
        int oldOpts = getDispopts();
        int flags = getNavmodeFlags(mode);
        if (flags < 0) {
            flags = 0;
        }
        setDispopts((oldOpts & ~0x38) | flags, true, false);
        setDefaultNavmode(mode);
    }

    public void setViewNavmode2d(String mode) {
        userSettings.setViewNavmode2d(mode);
    }

    public void setViewNavmode3d(String mode) {
        userSettings.setViewNavmode3d(mode);
    }

    public abstract void setDefaultNavmode(String mode);

    public String getNavmode() {
        return MM_MODES[(painterCommon.getDispopts() >> 3) & 7];
    }

    public void setNavmode(String mode) {
        int flags = getNavmodeFlags(mode);
        if (flags < 0) {
            throw new IllegalArgumentException("setNavmode(\"" + mode + "\"): bad argument");
        }
        int oldOpts = painterCommon.getDispopts();
        int opts = (oldOpts & ~0x38) | flags;
        setDispopts(opts, false, true);
    }

    private static int getNavmodeFlags(String mode) {
        for (int i = 0; i < MolPanel.MM_MODES.length; ++i) {
            if (MolPanel.MM_MODES[i].equals(mode)) {
                return (i << 3);
            }
        }
        return -1;
    }

    public void doSetImplicitH(int level) {
        int oldOpts = getDispopts();
        int opts = (oldOpts & ~3) | level;
        setDispopts(opts, true, false);
    }

    /**
     * @throws IllegalArgumentException
     */
    public void setImplicitH(String implicitH) {
        int opt = MolPainterCommon.getImplicitHFlagsOf(implicitH);
        int oldOpts = painterCommon.getDispopts();
        setDispopts((oldOpts & ~3) | opt, true, true);
    }

    public void doSetColorScheme(int colorScheme) {
        int oldOpts = getDispopts();
        int oldColorScheme = (oldOpts & 0xc0) >> 6;
        int opt = (oldOpts & ~0xc0) | (colorScheme << 6);
        setDispopts(opt, true, false);
        if (colorScheme != oldColorScheme) {
            colorSchemeChangedFromGUI = true;
        }
    }

    public void doSetRendering(int rendering) {
        int oldOpts = getDispopts();
        int opt = (oldOpts & ~0xe0000) | (rendering << 17);
        setDispopts(opt, true, false);
        setDefaultRendering(RENDERING_STYLES[rendering]);
    }

    public String getRendering() {
        return painterCommon.getRendering();
    }

    /**
     * set the 2d and 3d view rendering style
     * @throws IllegalArgumentException
     */
    public void setRendering(String style) {
        MolPainterCommon.getRenderingFlagsOf(style);
        int oldOpts = painterCommon.getDispopts();
        this.painterCommon.setRendering(style);
        createVecs();
        if (fireDispoptsChange(oldOpts)) {
            repaintMols();
        }
    }

    /**
     *
     * @param rendering
     * @throws IllegalArgumentException
     */
    public void setSketchRendering2d(String rendering) {
        MolPainterCommon.getRenderingFlagsOf(rendering);
        changeProperty("sketchRendering2d", rendering);
        userSettings.setSketchRendering2d(rendering);
    }

    /**
     * 
     * @param rendering
     * @throws IllegalArgumentException
     */
    public void setSketchRendering3d(String rendering) {
        MolPainterCommon.getRenderingFlagsOf(rendering);
        changeProperty("sketchRendering3d", rendering);
        userSettings.setSketchRendering3d(rendering);
    }

    public void setViewRendering2d(String rendering) {
        MolPainterCommon.getRenderingFlagsOf(rendering);
        changeProperty("viewRendering2d", rendering);
        userSettings.setViewRendering2d(rendering);
    }

    public void setViewRendering3d(String rendering) {
        MolPainterCommon.getRenderingFlagsOf(rendering);
        changeProperty("viewRendering3d", rendering);
        userSettings.setViewRendering3d(rendering);
    }

    public abstract String getDefaultRendering();

    public abstract void setDefaultRendering(String rendering);

    public abstract String getDefaultRenderingPropertyName();

    public void doSetDispQuality(int q) {
        int oldOpts = getDispopts();
        int opt = (oldOpts & ~0x800000) | (q << 23);
        setDispopts(opt, true, false);
        userSettings.put("noAntialias", (q >= 1) ? "false" : "true");
    }

    public int getDispQuality() {
        return painterCommon.getDispQuality();
    }

    public void setDispQuality(int q) {
        int oldOpts = painterCommon.getDispopts();
        painterCommon.setDispQuality(q);
        changeProperty("dispQuality", String.valueOf(q));
        if (fireDispoptsChange(oldOpts)) {
            repaintMols();
        }
        userSettings.put("noAntialias", (q >= 1) ? "false" : "true");
    }

    public void doSetChiralitySupport(int chirality) {
        setChiralitySupport(chirality);
    }

    public void setChiralitySupport(int chirality) {
        int oldOpts = painterCommon.getDispopts();
        int opt = (oldOpts & ~0xc000)
                | (chirality << 14);
        setDispopts(opt, true, true);
        this.userSettings.setChiralitySupport(String.valueOf(RS_OPTIONS[(painterCommon.getDispopts() & 0xc000) >> 14]));
    }

    public void doSetSetColoringEnabled(boolean enabled) {
        int oldOpts = getDispopts();
        int opt = (oldOpts & ~0x100) | (enabled ? 0x100 : 0);
        setDispopts(opt, true, false);
    }

    public void doSetExplicitH(boolean enable) {
        int oldOpts = getDispopts();
        int opt = (oldOpts & ~4) | (enable ? 4 : 0);
        setDispopts(opt, true, false);
        this.userSettings.put("explicitH", Boolean.toString(enable));
    }

    public boolean getExplicitH() {
        return painterCommon.isExplicitHVisible();
    }

    public void setExplicitH(boolean enable) {
        int oldOpts = painterCommon.getDispopts();
        int opt = (oldOpts & ~4) | (enable ? 4 : 0);
        setDispopts(opt, true, true);
        this.userSettings.put("explicitH", Boolean.toString(enable));
    }

    public void setViewExplicitH(boolean explH) {
        changeProperty("viewExplicitH", explH ? "on" : "off");
        userSettings.setViewExplicitH(explH);
    }

    public boolean getDefaultExplicitH() {
        return true;
    }

    public void setDefaultExplicitH(boolean a) {
    }

    public String getDefaultExplicitHPropertyName() {
        return null;
    }

    public void doSetAtomSymbolsVisible(boolean visible) {
        int oldOpts = getDispopts();
        int opt = (oldOpts & ~0x400) | (visible ? 0x400 : 0);
        setDispopts(opt, true, false);
        this.userSettings.put("noAtomSymbols3D", String.valueOf(!visible));
    }

    public void doSetGrinvVisible(boolean visible) {
        int oldOpts = getDispopts();
        int opt = (oldOpts & ~0x200) | (visible ? 0x200 : 0);
        setDispopts(opt, true, false);
    }

    public boolean isGrinvVisible() {
        return painterCommon.isGrinvVisible();
    }

    public void setGrinvVisible(boolean visible) {
        int oldOpts = painterCommon.getDispopts();
        painterCommon.setGrinvVisible(visible);
        changeProperty("grinvVisible", String.valueOf(visible));
        if (fireDispoptsChange(oldOpts)) {
            repaintMols();
        }
    }

    public void doSetAtomNumbersVisible(boolean visible) {
        int oldOpts = getDispopts();
        int opt = (oldOpts & ~0x800)
                | (visible ? 0x800 : 0);
        setDispopts(opt, true, false);
        this.userSettings.put("atomNumbersVisible",
                String.valueOf(visible));
    }

    public boolean isAtomNumbersVisible() {
        return painterCommon.isAtomNumbersVisible();
    }

    public void setAtomNumbersVisible(boolean visible) {
        int oldOpts = painterCommon.getDispopts();
        painterCommon.setAtomNumbersVisible(visible);
        changeProperty("atomNumbersVisible", String.valueOf(visible));
        if (fireDispoptsChange(oldOpts)) {
            repaintMols();
        }
        this.userSettings.put("atomNumbersVisible",
                String.valueOf(visible));
    }

    public void doSetAtomMappingVisible(boolean visible) {
        int oldOpts = getDispopts();
        int opt = (oldOpts & ~0x1000)
                | (visible ? 0x1000 : 0);
        setDispopts(opt, true, false);
        this.userSettings.put("atomMappingVisible",
                String.valueOf(visible));
    }

    public boolean isAtomMappingVisible() {
        return painterCommon.isAtomMappingVisible();
    }

    public void setAtomMappingVisible(boolean visible) {
        int oldOpts = painterCommon.getDispopts();
        painterCommon.setAtomMappingVisible(visible);
        changeProperty("atomMappingVisible", String.valueOf(visible));
        if (fireDispoptsChange(oldOpts)) {
            repaintMols();
        }
        this.userSettings.put("atomMappingVisible",
                String.valueOf(visible));
    }

    public void doSetLonePairsVisible(boolean visible) {
        int oldOpts = getDispopts();
        int opt = (oldOpts & ~0x1000000) | (visible ? 0x1000000 : 0);
        setDispopts(opt, true, false);
        this.userSettings.put("lonePairsVisible",
                String.valueOf(visible));
    }

    public void doSetLonePairsAutoCalc(boolean autoCalc) {
        int oldOpts = getDispopts();
        int opt = (oldOpts & ~0x8000000)
                | (autoCalc ? 0x8000000 : 0);
        setDispopts(opt, true, false);
    }

    public boolean getLonePairsVisible() {
        return painterCommon.areLonePairsVisible();
    }

    public void setLonePairsVisible(boolean visible) {
        int oldOpts = painterCommon.getDispopts();
        painterCommon.setLonePairsVisible(visible);
        changeProperty("lonePairsVisible", String.valueOf(visible));
        if (fireDispoptsChange(oldOpts)) {
            repaintMols();
        }
        this.userSettings.put("lonePairsVisible",
                String.valueOf(visible));
    }

    public void setLonePairsAutoCalc(boolean autoCalc) {
        int oldOpts = painterCommon.getDispopts();
        painterCommon.setLonePairsAutoCalc(autoCalc);
        changeProperty("lonePairsAutoCalc", String.valueOf(autoCalc));
        if (fireDispoptsChange(oldOpts)) {
            repaintMols();
        }
        userSettings.setLonePairAutoCalc(autoCalc);
    }

    public void doSetBondLengthVisible(boolean visible) {
        int oldOpts = painterCommon.getDispopts();
        int opt = (oldOpts & ~0x2000) | (visible ? 0x2000 : 0);
        setDispopts(opt, true, false);
    }

    public boolean isBondLengthVisible() {
        return (painterCommon.getDispopts() & 0x2000) != 0;
    }

    public void setBondLengthVisible(boolean visible) {
        int oldOpts = painterCommon.getDispopts();
        int opt = (oldOpts & ~0x2000) | (visible ? 0x2000 : 0);
        setDispopts(opt, false, true);
    }

    public void doSetRgroupsVisible(boolean visible) {
        int opt = (getDispopts() & ~0x4000000) | (visible ? 0x4000000 : 0);
        setDispopts(opt, true, false);
        updateBounds();
    }

    public boolean isRgroupsVisible() {
        return (painterCommon.getDispopts() & 0x4000000) != 0;
    }

    public void setRgroupsVisible(boolean visible) {
        int oldOpts = painterCommon.getDispopts();
        int opt = (oldOpts & ~0x4000000) | (visible ? 0x4000000 : 0);
        setDispopts(opt, false, true);
        changeProperty("rgroupsVisible", String.valueOf(visible));
    }

    public void doSetEzVisible(boolean visible) {
        int oldOpts = painterCommon.getDispopts();
        int opt = (oldOpts & ~0x10000) | (visible ? 0x10000 : 0);
        setDispopts(opt, true, false);
        userSettings.setEZVisible(visible);
    }

    public boolean isEzVisible() {
        return (painterCommon.getDispopts() & 0x10000) != 0;
    }

    public void setEzVisible(boolean visible) {
        int oldOpts = painterCommon.getDispopts();
        int opt = (oldOpts & ~0x10000) | (visible ? 0x10000 : 0);
        setDispopts(opt, true, true);
        userSettings.setEZVisible(visible);
    }

    public void doSetAbsLabelVisible(boolean visible) {
        int oldOpts = painterCommon.getDispopts();
        int opt = (oldOpts & ~0x2000000) | (visible ? 0x2000000 : 0);
        setDispopts(opt, true, false);
    }

    public boolean isAbsLabelVisible() {
        return painterCommon.isAbsLabelVisible();
    }

    public void setAbsLabelVisible(boolean visible) {
        int oldOpts = painterCommon.getDispopts();
        int opt = (oldOpts & ~0x2000000) | (visible ? 0x2000000 : 0);
        setDispopts(opt, true, true);
    }

    public void doSetClean2dOpts(String opts) {
        setClean2dOpts(opts);
        doClean(2);
    }

    /**
     * create a MStringTokenizer and set the escapeChar for it 
     * which will be used when string properties are decoded
     * @param str
     * @return the tokenizer, or null if str is null
     */
    public MStringTokenizer createMStringTokenizer(String str) {
        MStringTokenizer mst = null;
        if (str != null) {
            mst = new MStringTokenizer(str);
            char escapeChar = mst.getEscapeChar();
            if (escapeChar == '\0') {
                mst.setEscapeChar(this.escapeChar);
            }
        }
        return mst;
    }
    
    public String getClean2dOpts() {
        return this.userSettings.getClean2dOpts();
    }

    public void setClean2dOpts(String opts) {
        userSettings.setClean2dOpts(opts);
    }

    public void doSetClean3dOpts(String opts) {
        setClean3dOpts(opts);
        doClean(3);
    }

    public String getClean3dOpts() {
        return this.userSettings.getClean3dOpts();
    }

    public void setClean3dOpts(String opts) {
        this.userSettings.setClean3dOpts(opts);
    }

    public Clipboard getMClipboard() {
        return ClipboardHandler.getClipboard();
    }

    public void openCopyAsDialog(MDocument doc, MolPainter mainPainter) throws SecurityException {
        CallbackIface copyasDialog = null;
        Class[] signature = new Class[2];
        Object[] args = new Object[2];
        args[0] = getParentDialog();
        signature[0] = Dialog.class;
        if (args[0] == null) {
            args[0] = getParentFrame();
            signature[0] = Frame.class;
        }
        args[1] = userSettings.getCopyAsFormat();
        signature[1] = String.class;
        Exception failure = null;
        try {
            copyasDialog = (CallbackIface) MarvinModule.loadClass("beldetia.marvin.modules.datatransfer.CopyAsDialog", signature, args, this);
        } catch (IllegalAccessException ex) {
            failure = ex;
        } catch (InstantiationException ex) {
            failure = ex;
        } catch (NoSuchMethodException ex) {
            failure = ex;
        } catch (ClassNotFoundException ex) {
            failure = ex;
        } catch (InvocationTargetException ex) {
            failure = ex;
        }
        if (failure != null) {
            SecurityException se = new SecurityException();
            se.setStackTrace(failure.getStackTrace());
            throw se;
        }

        if (copyasDialog != null) {
            copyasDialog.callback("open", null);
            if (!Boolean.parseBoolean((String) copyasDialog.callback("canceled", null))) {
                String format = (String) copyasDialog.callback("getFormat", null);
                Molecule mol = (Molecule) doc.getMainMoleculeGraph();
                Rectangle bounds = mainPainter.getBoundsFor(mol.getDocument(), mainPainter.getScale());
                boolean storeGUIProps = userSettings.getSaveGUIPropertiesInMRV();
                userSettings.setSaveGUIPropertiesInMRV(true);
                mol.getDocument().setGUIPropertyContainer(getGlobalGUIProperties());
                Properties exportProps = ImageExportUtil.mergeProperties(userSettings, getGlobalGUIProperties(), bounds);
                userSettings.setSaveGUIPropertiesInMRV(storeGUIProps);

                beginHourglass();
                ClipboardHandler.putMoleculeToClipboard(mol, exportProps, format);
                endHourglass();
                userSettings.setCopyAsFormat(format);
            }
        }
    }

    public void setMClipboardMol(MDocument doc, MolPainter painter, String linearize) throws SecurityException {
        Molecule mol = null;
        MObject mobj = doc == null ? null : doc.getObjectContainingSelection();
        if (mobj != null && mobj instanceof MTextBox) {
            MTextBox mtb = (MTextBox) mobj;
            beginHourglass();
            ClipboardHandler.putStringToClipboard(mtb.getSelectedString());
            endHourglass();
        } else {
            if ("dialog".equals(linearize)) {
                openCopyAsDialog(doc, painter);
                return;
            }
            mol = (Molecule) doc.getMainMoleculeGraph();
            if ("smiles".equals(linearize)) {
                try {
                    String str = null;
                    String[] formatAndSmiles = MFileFormatUtil.convertToSmilingFormat(mol);
                    str = formatAndSmiles[0];
                    beginHourglass();
                    ClipboardHandler.putStringToClipboard(str);
                    endHourglass();
                    return;
                } catch (MolExportException e) {
                    e.printStackTrace();
                }
            }

            Rectangle bounds = painter.getBoundsFor(mol.getDocument(), painter.getScale());
            boolean storeGUIProps = userSettings.getSaveGUIPropertiesInMRV();
            userSettings.setSaveGUIPropertiesInMRV(true);
            mol.getDocument().setGUIPropertyContainer(getGlobalGUIProperties());
            Properties exportProps = ImageExportUtil.mergeProperties(userSettings, getGlobalGUIProperties(), bounds);
            userSettings.setSaveGUIPropertiesInMRV(storeGUIProps);
            ClipboardHandler.putMoleculeToClipboard(mol, exportProps, null);
        }
    }

    public Molecule getMClipboardMol() {
        Molecule ret = null;
        try {
            ret = (Molecule) ClipboardHandler.getObjectFromClipboard();
        } catch (ClassCastException ex) {
            //do nothing we cannot handle it
        }
        return ret;
    }

    //========== url utility methods ==========
    public abstract String getProgName();

    public abstract String getAboutPath();

    private URL getURLProperty(String propertyName) {
        String name = getParameter(propertyName);
        if (name != null) {
            if (!name.startsWith("/")) {
                name = "/".concat(name);
            }
            try {
                return getClass().getResource(name);
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public URL getHelpURL() {
        URL ret = getURLProperty(getHelpPropertyName());
        return (ret != null ? ret : defaultHelpURL);
    }

    public URL getQuickHelpURL() {
        URL ret = getURLProperty(getQuickHelpPropertyName());
        return (ret != null ? ret : defaultQuickHelpURL);
    }

    protected static JMenu insertMenu(ResourceBundle resources, String label, String menuName, String afterMenuName, JRootPane rootPane) {
        JMenu ret = null;
        JMenuBar menuBar = getMarvinMenuBar(rootPane);
        int pos = -1;
        for (int i = 0; menuBar != null && i < menuBar.getMenuCount() && ret == null; ++i) {
            JMenu menu = menuBar.getMenu(i);
            String currMenuName = menu.getName();
            if (currMenuName != null) {
                if (currMenuName.equals(menuName)) {
                    ret = menu;
                } else if (currMenuName.equals(afterMenuName)) {
                    pos = i;
                }
            }
        }
        
        if (ret == null) {
            ret = SwingUtil.createMenu(resources, label);
            ret.setName(menuName);
            if (menuBar != null) {
                menuBar.add(ret, pos+1);
                updateMarvinMenuBar(rootPane, menuBar);
            }
        } else {
            SwingUtil.initButton(ret, resources, label);
        }
        ret.removeAll();
        return ret;
    }

    public JMenu addToolsMenu(Container rootPane, Object accListener) {
        if (!pluginsAvailable()) {
            return null;
        }
        if (pluginActions == null) {
            initPluginActions();
        }

        toolsMenu = createMenuG("tools");
        if (rootPane != null) {
            rootPane.add(toolsMenu);
        }

        HashMap hashg = new HashMap();
        for (int ii = 0; ii < pluginActions.length; ii++) {
            if (pluginGroups[ii] != null && !pluginGroups[ii].equals("")) {
                if (!hashg.containsKey(pluginGroups[ii])) {
                    JMenu jmg = new JMenu(pluginGroups[ii]);
                    jmg.setMnemonic(pluginGroupMnemonics[ii]);
                    toolsMenu.add(jmg);
                    hashg.put(pluginGroups[ii], jmg);
                }
                ((JMenu) hashg.get(pluginGroups[ii])).add(pluginActions[ii]);
            } else {
                toolsMenu.add(pluginActions[ii]);
            }
        }

        toolsMenu.setName("tools");
        return toolsMenu;
    }

    public JMenu addHelpMenu(Container rootPane, boolean enabled, Object accListener) {
        JMenu helpMenu = createMenuG("help", !enabled);
        rootPane.add(helpMenu);
        makeHelpMenu(helpMenu, enabled, accListener);
        return helpMenu;
    }

    //callback methods because of accListener as parameter
    public abstract void makeHelpMenu(Container rootPane, boolean enabled, Object accListener);

    protected boolean isImagePosted() {
        return !writeEnabled && this.saveImageTool.getImageSaveURL() != null;
    }

    public boolean showSaveImageFileChooser(int mode) {
        if (isImagePosted()) {
            return true;
        }
        String name = (moleculeFile != null) ? moleculeFile.getName() : null;
        return this.saveImageTool.showFileChooser(mode, name);
    }

    public int getCleanDim() {
        return cleanDim;
    }

    public void setCleanDim(int aDim) {
        this.cleanDim = aDim;
        this.userSettings.put("dimension", Integer.toString(aDim));
    }

    public String getCleanOpts(int dim) {
        return (dim == 3) ? userSettings.getClean3dOpts() : userSettings.getClean2dOpts();
    }

    public void closeEditSource(Window edframe) {
        synchronized (vframes) {
            if (vframes.containsKey(edframe)) {
                unregWindow(edframe);
            }
        }
        edsrcwin = null;
    }

    public void closePreferences(CallbackIface prefs) {
    }

    protected void editSource(MDocument doc, int console, MolPainter painter) {
        editSource(doc, console, painter, false);
    }

    protected void editSource(MDocument doc, int console, MolPainter painter, boolean usenaming) {
        painter.storeRTransformInDocument(doc);
        CallbackIface edw = edsrcwin;
        try {
            //in first turn, lookup for a previous opened window
            if (edw == null) {
                edw = (CallbackIface) MarvinModule.load("common.swing.EditMolfileFrame", null, null, this);
                edw.callback("setMolPanel", this);
                edsrcwin = edw;
            }
        } catch (SecurityException ex) {
            errorDisplay.firewallError(ex, null);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        edw.callback("setNaming", usenaming);
        edw.callback("setIndex", new Integer(console));
        edw.callback("show", doc);
    }
    
    protected void cleanActionPerformed(int dim, int icell) {
        setCleanDim(dim);
        Thread runTool = new Thread() {
            @Override
            public void run() {
                beginHourglass();
                try {
                    clean(icell);
                }  finally {
                    endHourglass();
                }
            }
        };
        runTool.start();
    }

    public abstract void updateMol(int icell, Molecule mol);
    
    public abstract void updateConformerGrinvCC(Molecule mol);

    protected abstract void showConformers(int icell, Molecule mol);

    protected void calcConformersUpdateGrinvCC(Molecule mol) {
    }
    
    //plugin 
    protected void pluginActionPerformed(String actionCommand, final int icell) {
        if (pluginManager == null) {
            initPluginManager();
        }
        if (!actionCommand.startsWith("plugin_") || pluginManager == null) {
            return;
        }

        final String key = actionCommand.substring("plugin_".length());
        final Integer Iicell = new Integer(icell);
        Molecule mol = (Molecule) callback("getMol", Iicell);
        if (mol == null) {
            return;
        }
        toolsMenu.setEnabled(false);
        new LicenseThread() {

            @Override
            public void run() {
                beginHourglass();
                try {
                    if (pluginManager == null) {
                        initPluginManager();
                    }
                    try {
                        pluginManager.callback("runPlugin", new Object[]{key, mol, Iicell, ""});
                    } finally {
                        toolsMenu.setEnabled(isEnabled());
                    }
                } finally {
                    endHourglass();
                }
            }
        }.start();
    }
    
    /**
     * show the text in the browser status bar
     *
     * @param s is the message
     */
    public void showStatus(String s) {
        if (applet != null) {
            applet.showStatus(s);
        }
    }

    public void showPage(String name2) {
        CallbackIface hdlg = null;
        URL u = null;
        beginHourglass();
        if (applet != null) {
            try {
                u = new URL(applet.getCodeBase(), name2);
                applet.getAppletContext().showDocument(u, "_blank");
            } catch (MalformedURLException ex) {
                errorDisplay.error("Invalid URL:" + name2, ex);
            } catch (SecurityException ex) {
                errorDisplay.firewallError(ex, null);
            } finally {
                endHourglass();
            }
        } else {
            if (!name2.startsWith("/")) {
                name2 = "/".concat(name2);
            }
            try {
                u = getClass().getResource(name2);
            } catch (SecurityException ex) {
                ex.printStackTrace();
                name2 = null;
            }
            if (u == null) {
                errorDisplay.error(name2 + " is not found", new IOException());
                endHourglass();
                return;
            }

            try {
                hdlg = (CallbackIface) MarvinModule.load("common.swing.Help", this);
                hdlg.callback("setMolPanel", this);
                hdlg.callback("showURL", u);
            } catch (SecurityException ex) {
                errorDisplay.firewallError(ex, null);
            } finally {
                endHourglass();
            }
        }
    }

    public final void beginHourglass() {
        synchronized (getMolPanelLock()) {
            showStatus("Module is loading...");
            if (++waitcount <= 1) {
                initCursor();
            }
        }
    }

    public final void endHourglass() {
        synchronized (getMolPanelLock()) {
            if (--waitcount <= 0) {
                initCursor();
            }
            showStatus("");
        }
    }

    public ErrorDisplay getErrorDisplay() {
        return this.errorDisplay;
    }

    public String getColorScheme() {
        return this.painterCommon.getColorScheme();
    }

    public void setColorScheme(String colorScheme) {
        int oldOpts = painterCommon.getDispopts();
        painterCommon.setColorScheme(colorScheme);
        if (fireDispoptsChange(oldOpts)) {
            repaintMols();
        }
        this.userSettings.put("setColorScheme", colorScheme);
    }

    public boolean isSetColoringEnabled() {
        return this.painterCommon.isSetColoringEnabled();
    }

    public void setSetColoringEnabled(boolean b) {
        int oldOpt = painterCommon.getDispopts();
        painterCommon.setSetColoringEnabled(b);
        if (fireDispoptsChange(oldOpt)) {
            repaintMols();
        }
    }

    /**
     *
     * @param colorScheme
     * @throws IllegalArgumentException
     */
    public void setSketchColorScheme(String colorScheme) {
        changeProperty("sketchColorScheme", colorScheme);
        userSettings.setSketchColorScheme(colorScheme);
    }

    /**
     *
     * @param colorScheme
     * @throws IllegalArgumentException
     */
    public void setViewColorScheme(String colorScheme) {
        changeProperty("viewColorScheme", colorScheme);
        userSettings.setViewColorScheme(colorScheme);
    }

    protected abstract String getDefaultColorSchemePropertyName();

    public abstract String getDefaultColorScheme();

    public abstract void setDefaultColorScheme(String colorScheme);

    /**
     *
     * @param mode
     * @throws IllegalArgumentException
     */
    public void setDownWedge(String mode) {
        int oldOpts = painterCommon.getDispopts();
        painterCommon.setDownWedge(mode);
        int newOpts = painterCommon.getDispopts();
        changeProperty("downWedge", mode);
        userSettings.setDownWedge(mode);
        if ((oldOpts & 0x100000) != (newOpts & 0x100000)) {
            repaintMols();
        }
    }

    public void setBondDraggedAlong(boolean b) {
        changeProperty("bondDraggedAlong", String.valueOf(b));
        userSettings.setBondDraggedAlong(b);
    }

    public void setValenceErrorVisible(boolean b) {
        changeProperty("valenceErrorVisible", String.valueOf(b));
        userSettings.setValenceErrorVisible(b);
    }

    public void setValenceErrorVisibleInView(boolean b) {
        changeProperty("valenceErrorVisibleInView", String.valueOf(b));
        userSettings.setValenceErrorVisibleInView(b);
    }

    @Deprecated
    public void setReactionErrorVisible(boolean b) {
        changeProperty("reactionErrorVisible", String.valueOf(b));
        userSettings.setReactionErrorVisible(b);
    }

    public boolean arePopupMenusEnabled() {
        return popupMenusEnabled;
    }

    public void setPopupMenusEnabled(boolean visible) {
        boolean oldval = arePopupMenusEnabled();
        this.popupMenusEnabled = visible;
        changeProperty("popupMenusEnabled", String.valueOf(visible));
        changeListeners.firePropertyChange("popupMenusEnabled", oldval, visible);
    }

    public int getAutoAromatize() {
        return autoAromatize;
    }

    /**
     * param val : 0 do nothing; positive: aromatize; negative: dearomatize
     */
    public void setAutoAromatize(int val) {
        this.autoAromatize = val;
    }

    public int getAutoHydrogenize() {
        return autoHydrogenize;
    }

    /**
     * param val : 0 do nothing; positive: add hydrogens; negative: remove hydrogens
     */
    public void setAutoHydrogenize(int val) {
        this.autoHydrogenize = val;
    }

    public boolean getAutoClean() {
        return autoClean;
    }

    public void setAutoClean(boolean val) {
        this.autoClean = val;
    }

    public int getDebug() {
        return debug;
    }

    public void setDebug(int aDebug) {
        Integer oldValue = new Integer(debug);
        debug = aDebug;
        changeProperty("debug", String.valueOf(aDebug));
        changeListeners.firePropertyChange("debug", oldValue, new Integer(aDebug));
    }
    
    public abstract Object[] getLoadSaveArgs(File msaFile, String command, String mimeTypesOrOther, Molecule implicitMol);

    public final void saveMolfile(File msaFile, String command, String mimeTypesOrOther, Molecule implicitMol, MolPainter painter, boolean saveFromSketch) {
        saveMolfile(msaFile, command, mimeTypesOrOther, implicitMol, painter, saveFromSketch, true);
    }
    
    public final void saveMolfile(File msaFile, String command, String mimeTypesOrOther, Molecule implicitMol, MolPainter painter, boolean saveFromSketch, boolean newThread) {
        if (implicitMol != null) {
            MDocument implicitDoc = implicitMol.getDocument();
            if (implicitDoc != null && painter != null) {
                painter.storeRTransformInDocument(implicitDoc);
                if (this.userSettings != null && this.userSettings.getSaveLoadZoomFactorToMRV()) {
                    double scale = painter.getScale();
                    implicitDoc.properties().setObject("scale", new Double(scale));
                }
            }
        }
        loadLoadSaveModule(saveFromSketch);
        Object[] args = getLoadSaveArgs(msaFile, command, mimeTypesOrOther, implicitMol);
        loadsave.callback("setCwd", getSaveCwdFromUserSettings());
        loadsave.callback("setInNewThread", new Boolean(newThread));
        loadsave.callback("setCommand", args);
    }
    
    public final void openMolfile(File msaFile, String command) {
        loadLoadSaveModule(false);
        Object[] args = getLoadSaveArgs(msaFile, command, "open", null);
        if (msaFile == null) {
            loadsave.callback("setCwd", getLoadCwdFromUserSettings());
        }
        loadsave.callback("setCommand", args);
    }

    protected String getLoadSaveModuleName() {
        return "common.swing.LoadSave";
    }

    private void loadLoadSaveModule(boolean isSavemethod) {
        if (loadsave == null) {
            loadsave = (CallbackIface) MarvinModule.load(getLoadSaveModuleName(), this);
            if (loadsave != null) {
                loadsave.callback("setMolPanel", this);
                File file = isSavemethod ? null : moleculeFile;
                if (file == null) {
                    file = moleculeDirectory;
                }
                if (file != null) {
                    loadsave.callback("setFile", file);
                }
            }
        }
    }

    public final void showMultiMoleculeSaveDialog(Molecule[] mols) {
        if (multiMoleculeSave == null) {
            multiMoleculeSave = (CallbackIface) MarvinModule.load("common.swing.MultiMoleculeSave", this);
            if (multiMoleculeSave != null) {
                multiMoleculeSave.callback("setMolPanel", this);
                File file = moleculeDirectory;
                if (file != null) {
                    multiMoleculeSave.callback("setFile", moleculeDirectory);
                }
            }
        }
        multiMoleculeSave.callback("setMols", mols);
    }

    public static boolean isButton1(InputEvent e) {
        //true unless the middle or the right button is pressed
        int modifiers = e.getModifiers();
        boolean buttonmode = ((modifiers & (InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) == 0);
        return buttonmode;
    }

    public static int getNavMode(Object val) {
        for (int i = 0; i < MM_MODES.length; ++i) {
            if (MM_MODES[i].equals(val)) {
                return i;
            }
        }
        return 0;
    }

    public void molLoaded(Molecule[] mols, long id) {
        if (mols == null) {
            return;
        }
        try {
            beginHourglass();
            int aromatize = getAutoAromatize();
            int hydrogenize = getAutoHydrogenize();
            for (int i = 0; i < mols.length; ++i) {
                Molecule m = mols[i];
                if (m == null) {
                    continue;
                }
                m.setGUIContracted(true);
                if (aromatize != 0) {
                    m.aromatize(aromatize > 0);
                }
                if (hydrogenize != 0) {
                    m.hydrogenize(hydrogenize > 0);
                }
                if (m.getDim() == 0 || getAutoClean()) {
                    m.clean(cleanDim, getCleanOpts(cleanDim));
                }
            }
        } catch (SecurityException ex) {
            errorDisplay.firewallError(ex, null);
        } catch (Throwable t) {
            errorDisplay.error("Error in module Clean" + cleanDim + "D", t);
        } finally {
            endHourglass();
        }
    }

    //========== lifecycle utility methods ==========
    protected void molInit() throws Throwable {
        if (this.applet != null && !Environment.UNTRUSTED) {
            setLoadingEnabled(true);
        }
        String param;
        if ((param = getParameter("licenseFile")) != null) {
            LicenseManager.setLicenseFile(param);
        }
        if ((param = getParameter("license")) != null) {
            LicenseManager.setLicense(param);
        }

        if ((param = getParameter("devel")) != null) {
            experimentalEnabled = isTrue(param);
        }

        if ((param = getParameter("escapeChar")) != null) {
            this.escapeChar = (param.length() != 0 ? param.charAt(0) : '\0');
        }
        if ((param = getParameter("cleanDim")) != null) {
            setCleanDim(Integer.parseInt(param));
        }
        if ((param = getParameter("cleanOpts")) != null) {
            if (cleanDim == 3) {
                if(param.equals("O0")) {
                    param = "S{fast}";
                } else if(param.equals("OD")) {
                    param = "S{fine}";                    
                }                
                setClean3dOpts(param);
            } else {
                setClean2dOpts(param);
            }
        }
        if ((param = getParameter("clean2dOpts")) != null) {
            setClean2dOpts(param);
        }
        if ((param = getParameter("clean3dOpts")) != null) {
            if(param.equals("O0")) {
                param = "S{fast}";
            } else if(param.equals("OD")) {
                param = "S{fine}";
            }
            setClean3dOpts(param);
        }

        // ==== Physical colours and optical parameters ====
        Color color = getBackground();
        if (color == null && this.applet != null) {
            color = this.applet.getBackground();
        }

        /* sketchMolbg */
        if (((param = getParameter("sketchMolbg2d|sketchMolbg")) != null) && param.length() != 0 && param.charAt(0) == '#') {
            setSketchMolbg2d(Color.decode(param));
        } else {
            setSketchMolbg2d(color);
        }
        if (((param = getParameter("sketchMolbg3d")) != null) && param.length() != 0 && param.charAt(0) == '#') {
            setSketchMolbg3d(Color.decode(param));
        } else {
            setSketchMolbg3d(color);
        }
        /* viewMolbg */
        if (((param = getParameter("viewMolbg2d")) != null) && param.length() != 0 && param.charAt(0) == '#') {
            setViewMolbg2d(Color.decode(param));
        } else if (cleanDim != 3) {
            setViewMolbg2d(color);
        }
        if (((param = getParameter("viewMolbg3d")) != null) && param.length() != 0 && param.charAt(0) == '#') {
            setViewMolbg3d(Color.decode(param));
        } else {
            setViewMolbg3d(Color.black);
        }
        if (((param = getParameter("molbg")) != null) && param.length() != 0 && param.charAt(0) == '#') {
            int comma = param.indexOf(',');
            if (comma >= 0) {
                param = param.substring(0, comma);
            }
            color = Color.decode(param);
            setSketchMolbg2d(color);
            setSketchMolbg3d(color);
            setViewMolbg2d(color);
            setViewMolbg3d(color);
            setMolbg(color);
        } else {
            setMolbg(getDefaultMolbg());
        }

        if ((param = getParameter("atomFont")) != null) {
            setAtomFont(new Font(param, Font.PLAIN, 12));
        }
        if ((param = getParameter("atomsize")) != null) {
            setAtomsize(Double.valueOf(param).doubleValue());
        }
        if ((param = getParameter("bondSpacing|bondWidth")) != null) {
            setBondSpacing(Double.valueOf(param).doubleValue());
        }
        if ((param = getParameter("wireThickness")) != null) {
            setWireThickness(Double.valueOf(param).doubleValue());
        }
        if ((param = getParameter("stickThickness")) != null) {
            setStickThickness(Double.valueOf(param).doubleValue());
        }
        if ((param = getParameter("ballRadius")) != null) {
            setBallRadius(Double.valueOf(param).doubleValue());
        }
        if ((param = getParameter("sketchArrowHeadLength")) != null) {
            userSettings.setSketchArrowHeadLength(Double.valueOf(param).doubleValue());
        }
        if ((param = getParameter("sketchArrowHeadWidth")) != null) {
            userSettings.setSketchArrowHeadWidth(Double.valueOf(param).doubleValue());
        }
        if ((param = getParameter("sketchArrowTailLength")) != null) {
            userSettings.setSketchArrowTailLength(Double.valueOf(param).doubleValue());
        }
        if ((param = getParameter("sketchArrowTailWidth")) != null) {
            userSettings.setSketchArrowTailWidth(Double.valueOf(param).doubleValue());
        }

        // ==== molecular information ====
        if ((param = getParameter("molFormat")) != null) {
            molFormat = param;
        }
        if ((param = getParameter("showSets")) != null) {
            MStringTokenizer toks = new MStringTokenizer(param, ',', '\u0000');
            long set = -1;
            String tmp;
            while ((tmp = toks.trimNextToken()) != null) {
                set &= ~(1L << Integer.parseInt(tmp));
            }
            painterCommon.invisibleSets = set;
        }
        if ((param = getParameter("cacheMols")) != null) {
            cacheMols = isTrue(param);
        }


        // ================ import/export options ================
        if ((param = getParameter("imageSaveURL")) != null) {
            if (this.applet != null) {
                saveImageTool.setImageSaveURL(
                        new URL(this.applet.getDocumentBase(), param));
            } else {
                saveImageTool.setImageSaveURL(new URL(param));
            }
        }

        if ((param = getParameter("imageSaveFormat")) != null) {
            saveImageTool.setFormat(param);
        }

        if ((param = getParameter("imageShowURL")) != null) {
            if (this.applet != null) {
                saveImageTool.setImageShowURL(
                        new URL(this.applet.getDocumentBase(), param));
            } else {
                saveImageTool.setImageShowURL(new URL(param));
            }
        }

        if ((param = getParameter("sketchColorScheme")) != null) {
            setSketchColorScheme(param);
        }
        if ((param = getParameter("viewColorScheme")) != null) {
            setViewColorScheme(param);
        }
        if ((param = getParameter("colorScheme")) != null) {
            setColorScheme(param);
        } else {
            setColorScheme(getDefaultColorScheme());
        }
        if ((param = getParameter("setColoringEnabled")) != null) {
            setSetColoringEnabled(isTrue(param));
        }
        if ((param = getParameter("sketchRendering2d|sketchRendering")) != null) {
            setSketchRendering2d(param);
        }
        if ((param = getParameter("sketchRendering3d")) != null) {
            setSketchRendering3d(param);
        }
        if ((param = getParameter("viewRendering2d")) != null) {
            setViewRendering2d(param);
        }
        if ((param = getParameter("viewRendering3d")) != null) {
            setViewRendering3d(param);
        }
        if ((param = getParameter("rendering")) != null) {
            setSketchRendering2d(param);
            setSketchRendering3d(param);
            setViewRendering2d(param);
            setViewRendering3d(param);
            setRendering(param);
        } else {
            setRendering(getDefaultRendering());
        }
        if ((param = getParameter("dispQuality")) != null) {
            setDispQuality(Integer.parseInt(param));
        }
        if ((param = getParameter("bondDraggedAlong")) != null) {
            setBondDraggedAlong(isTrue(param));

        }
        if ((param = getParameter("simpView")) != null) {
            setBondDraggedAlong(Integer.parseInt(param) == 0);
        }
        if ((param = getParameter("downWedge")) != null) {
            setDownWedge(param);
        }
        if ((param = getParameter("valenceErrorVisible")) != null) {
            setValenceErrorVisible(isTrue(param));
        }
        if ((param = getParameter("valenceErrorVisibleInView")) != null) {
            setValenceErrorVisibleInView(isTrue(param));
        }
        if ((param = getParameter("atomNumbersVisible")) != null) {
            setAtomNumbersVisible(isTrue(param));
        }
        if ((param = getParameter("atomMappingVisible")) != null) {
            setAtomMappingVisible(isTrue(param));
        } else{
            setAtomMappingVisible(true);
        }
        if ((param = getParameter("lonePairsVisible")) != null) {
            setLonePairsVisible(isTrue(param));
        }
        if ((param = getParameter("lonePairsAutoCalc")) != null) {
            setLonePairsAutoCalc(isTrue(param));
        } else{
            setLonePairsAutoCalc(true);
        }

        if ((param = getParameter("grinvVisible|grinv")) != null) {
            setGrinvVisible(Boolean.valueOf(param).booleanValue());
        }

        if ((param = getParameter("skin")) != null && Environment.isSkinEnabled()) {
            setSkin(param);
        }

        if ((param = getParameter("autoscale")) != null) {
            setAutoScale(isTrue(param));
        }
        if ((param = getParameter("sketchAnyBond")) != null) {
            setSketchAnyBond(param);
        }
        if ((param = getParameter("viewAnyBond")) != null) {
            setViewAnyBond(param);
        }
        if ((param = getParameter("anybond")) != null) {
            setAnyBond(param);
        } else {
            setAnyBond(getDefaultAnyBond());
        }

        if ((param = getParameter("importConv")) != null) {
            java.util.StringTokenizer st = new java.util.StringTokenizer(param, ", \t");
            while (st.hasMoreTokens()) {
                String tok = st.nextToken();
                int mul = 1;
                for (int i = 0; i < tok.length(); ++i) {
                    char c = tok.charAt(i);
                    if (c == '+' || c == '-') {
                        mul = (c == '+' ? 1 : -1);
                    } else if (c == 'a') {
                        setAutoAromatize(mul);
                    } else if (c == 'H') {
                        setAutoHydrogenize(mul);
                    } else if (c == 'c') {
                        setAutoClean(true);
                    }
                }
            }
        }
        if ((param = getParameter("sketchImplicitH")) != null) {
            setSketchImplicitH(param);
        }
        if ((param = getParameter("viewImplicitH")) != null) {
            setViewImplicitH(param);
        }
        if ((param = getParameter("implicitH")) != null) {
            setImplicitH(param);
        } else {
            setImplicitH(getDefaultImplicitH());
        }
        if ((param = getParameter("viewExplicitH")) != null) {
            this.setViewExplicitH(isTrue(param));
        }
        if ((param = getParameter("explicitH")) != null) {
            setExplicitH(isTrue(param));
        } else {
            setExplicitH(getDefaultExplicitH());
        }
        if ((param = getParameter("viewNavMode2d")) != null) {
            setViewNavmode2d(param);
        }
        if ((param = getParameter("viewNavMode3d")) != null) {
            setViewNavmode3d(param);
        }
        if ((param = getParameter("navmode")) != null) {
            setNavmode(param);
        }
        if ((param = getParameter("chiralitySupport")) != null) {
            for (int i = MolPanel.RS_OPTIONS.length - 1; i >= 0; --i) {
                if (MolPanel.RS_OPTIONS[i].equals(param)) {
                    setChiralitySupport(i);
                    break;
                }
            }
        }

        if ((param = getParameter("absLabelVisible|absLabel")) != null) {
            setAbsLabelVisible(isTrue(param));
        }
        if ((param = getParameter("ezVisible")) != null) {
            setEzVisible(isTrue(param));
        }
        if ((param = getParameter("bondLengthVisible")) != null) {
            setBondLengthVisible(isTrue(param));
        }
        if ((param = getParameter("rgroupsVisible")) != null) {
            setRgroupsVisible(isTrue(param));
        } else {
            setRgroupsVisible(true);
        }
        if ((param = getParameter("label|atomSymbolsVisible")) != null) {
            setAtomSymbolsVisible(isTrue(param));
        } else{
            setAtomSymbolsVisible(true);
        }
        for (int i = 0; i <= 63; ++i) {
            if (((param = getParameter("setColor" + i + "|atomSetColor" + i)) != null) && param.length() != 0 && param.charAt(0) == '#') {
                painterCommon.setAtomSetColor(i, Color.decode(param));
            }
        }

        for (int i = 0; i <= 63; ++i) {
            if (((param = getParameter("bondSetColor" + i)) != null) && param.length() != 0 && param.charAt(0) == '#') {
                painterCommon.setBondSetColor(i, Color.decode(param));
            }
        }

        animFPS = 10;
        if ((param = getParameter("animFPS")) != null) {
            animFPS = Double.valueOf(param).doubleValue();
        }


        animDelay = 0;
        if ((param = getParameter("animDelay")) != null) {
            animDelay = Double.valueOf(param).doubleValue();
        }

        if ((param = getParameter("copyAsFormat")) != null) {
            userSettings.setCopyAsFormat(param);
        }

        if ((param = getParameter("defaultSaveFormat")) != null) {
            userSettings.setDefaultSaveFormat(param);
        }

    }

    protected void molStart() {
    }

    protected void checkWrite() {
        try {
            SecurityManager secmgr = System.getSecurityManager();
            if (secmgr != null) {
                String prop = System.getProperty("user.home");
                secmgr.checkWrite(new File(prop, "test.mol").getPath());
            }
            checkWriteEnableActions(true);
        } catch (SecurityException ex) {
            checkWriteEnableActions(false);
        }

    }

    protected void checkRead() {
        checkReadEnableActions(isReadEnabled());
    }

    public boolean isReadEnabled() {
        try {
            SecurityManager secmgr = System.getSecurityManager();
            if (secmgr != null) {
                String prop = System.getProperty("user.home");
                secmgr.checkRead(new File(prop, "test.mol").getPath());
            }
            return true;
        } catch (SecurityException ex) {
            return false;
        }
    }

    protected abstract void checkReadEnableActions(boolean readEnabled);

    public boolean isWriteEnabled() {
        return writeEnabled;
    }

    protected void checkWriteEnableActions(boolean writeEnabled) {
        this.writeEnabled = writeEnabled;
    }

    /**
     * Sets the colors of a container and all of its descendants.
     */
    public static void setColors(Container cnt, Color bg, Color fg) {
        cnt.setBackground(bg);
        cnt.setForeground(fg);
        for (int i = 0; i < cnt.getComponentCount(); ++i) {
            Component c = cnt.getComponent(i);
            c.setBackground(bg);
            c.setForeground(fg);
            if (c instanceof Container) {
                setColors((Container) c, bg, fg);
            }
        }
    }

    protected final void changeProperty(String key, String val) {
        Properties props = this.properties;
        if (props != null) {
            if (val != null) {
                this.properties.put(key.toLowerCase(), val);
            } else {
                this.properties.remove(key.toLowerCase());
            }
        }
    }

    public Cursor getCurrentCursor() {
        if (waitcount > 0) {
            return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        } else {
            return navmodeCursors[((getDispopts() & 0x38) >> 3)];
        }
    }

    protected void initCursor() {
        initCursor(this);
    }

    protected final void initCursor(Component fc) {
        while (fc != null && !(fc instanceof Window)) {
            fc = fc.getParent();
        }
        if (fc != null) {
            cursor = getCurrentCursor();
            if (EventQueue.isDispatchThread()) {
                setMarvinCursor(cursor, fc);
            } else {
                try {
                    final Component fc2 = fc;
                    Runnable cursorsetter = new Runnable() {

                        public void run() {
                            try {
                                SwingUtilities.invokeAndWait(new Runnable() {

                                    public void run() {
                                        setMarvinCursor(cursor, fc2);
                                    }
                                });
                            } catch (InterruptedException ex) {
                                System.err.println("MolPanel.run: invokeAndWait: " + ex.toString());
                            } catch (InvocationTargetException ex) {
                                System.err.println("MolPanel.run: invokeAndWait: " + ex.toString());
                            }
                        }
                    };
                    Thread swn = new Thread(cursorsetter, "MRV-setCursor");
                    swn.start();
                } catch (SecurityException ex) {
                    System.err.print("security -> cannot start cursor setting thread -> DEADLOCK danger...");
                    System.err.flush();
                    setMarvinCursor(cursor, fc);
                    System.err.println(" survived!");
                }
            }
        }
    }

    protected abstract void setMarvinCursor(Cursor cursor);

    private void setMarvinCursor(Cursor cursor, Component parent) {
        int cursorType = (cursor != null ? cursor.getType() : Cursor.DEFAULT_CURSOR);
        if (cursorType == Cursor.DEFAULT_CURSOR || cursorType == Cursor.WAIT_CURSOR) {
            this.setCursor(cursor);
            parent.setCursor(cursor);
        } else {
            Cursor c = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            this.setCursor(c);
            parent.setCursor(c);
        }
        setMarvinCursor(cursor);
    }

    protected abstract void clean(int dim);

    public static boolean isTrue(String val) {
        if (val != null) {
            val = val.toLowerCase();
            return val.equals("true") || val.equals("on") || val.equals("all");
        }
        return false;
    }

    private Point getAbsoluteLocation() {
        Point p = null;
        for (Component c = this; c != null; c = c.getParent()) {
            p = c.getLocation();
        }
        return p;
    }

    public Image getImage(String name) {
        Image image = null;
        if (applet != null) {
            try {
                URL u = new URL(applet.getDocumentBase(), name);
                image = applet.getImage(u);
            } catch (MalformedURLException ex) {
                //do nothing, return null
            }
        } else {
            image = Toolkit.getDefaultToolkit().getImage(name);
        }
        return image;
    }

    /**
     * @param f
     * is the window opened by this panel to be disposed
     */
    private void disposeFrame(Window f) {
        if (f instanceof PropertyChangeListener) {
            if (changeListeners != null) {
                changeListeners.removePropertyChangeListener((PropertyChangeListener) f);
            }
        }
        if (f.isVisible()) {
            f.setVisible(false);
        }
        f.dispose();
    }

    protected void createVecs() {
        if (changeListeners == null) {
            changeListeners = new PropertyChangeSupport(this);
        }
    }
    
    private void initActions() {
        this.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke("control shift meta alt altGraph MINUS"), "none");
    }

    protected final void initAccelerators(Action action, KeyStroke[] ks) {
        Object key = (Object) action.getValue(Action.ACTION_COMMAND_KEY);
        for (int i = 0; i < ks.length; i++) {
            KeyStroke acc = ks[i];
            getInputMap(WHEN_FOCUSED).put(acc, key);
            getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(acc, key);
        }
        getActionMap().put(key, action);
    }

    /**
     * @return true, if exists plugin configuration file or molpanel has general "toolfiles" parameter
     */
    private boolean pluginsAvailable() {
        return isPluginsConfigExists || (getParameter("toolfiles") != null);
    }

    /**
     * create the transient fields
     * it has to be called when deserializing
     */
    private void initTransient() {
        this.loaders = new java.util.ArrayList<MolLoader>();
        this.molPanelLock = new Object();
    }

    /**
     * this method loads the pluginManager class and initializes it
     */
    private void initPluginManager() {
        if (!pluginsAvailable()) {
            return;
        }
        try {
            Class managerClass = Class.forName("beldetia.marvin.plugin.PluginManager");

            pluginManager = (CallbackIface) managerClass.newInstance();
            Object ret = pluginManager.callback("init", this);
            if (ret == null) {
                pluginManager = null;
            }
            return;
        } catch (Exception ex) {
        }
        return;
    }

    /**
     * this method creates the Actions to call the loaded scripts
     */
    private void initPluginActions() {
        if (pluginManager == null) {
            initPluginManager();
        }
        if (pluginManager == null) {
            return;
        }
        int cnt = ((Integer) pluginManager.callback("getCount", null)).intValue();
        pluginActions = new DelegatingAction[cnt];
        pluginGroups = new String[cnt];
        pluginGroupMnemonics = new char[cnt];
        for (int i = 0; i < cnt; ++i) {
            Integer Ii = new Integer(i);
            String menuName = (String) pluginManager.callback("getMenu", Ii);
            String key = (String) pluginManager.callback("getKey", Ii);
            Character mnemonic = (Character) pluginManager.callback("getMnemonic", Ii);
            if (mnemonic != null) {
                menuName = "'" + mnemonic + "'" + menuName;
            }
            String group = (String) pluginManager.callback("getGroup", Ii);
            Character groupMnemonic = (Character) pluginManager.callback("getGroupMnemonic", Ii);
            pluginActions[i] = new DelegatingAction("plugin_" + key, menuName);
            pluginGroups[i] = group;
            pluginGroupMnemonics[i] = groupMnemonic.charValue();
        }
        addActionListenerToPluginActions(this);
    }

    /**
     * set the transient fields to their proper value
     */
    private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
        s.defaultReadObject();
        initTransient();
        Set<Window> ks = vframes.keySet();
        for (Iterator<Window> it = ks.iterator(); it.hasNext();) {
            Window w = (Window) it.next();
            Integer I = (Integer) vframes.get(w);
            w.setVisible(I != null && I.intValue() != 0);
        }
    }

    public boolean setSkin(String skin) {
        try {
            UIManager.setLookAndFeel(skin);
            userSettings.put("skin", skin);
            changeProperty("skin", skin);
        } catch (Exception ex) {
            return false;
        }
        Vector vindex = new Vector();
        if (applet != null) {
            SwingUtilities.updateComponentTreeUI(applet);
            applet.validate();
            vindex.addElement(applet);
        }
        SwingUtilities.updateComponentTreeUI(this);
        validate();
        vindex.addElement(this);

        {
            Container c = this;
            while (c != null && !(c instanceof Window)) {
                c = c.getParent();
            }
            if (c != null && !vindex.contains(c)) {
                SwingUtilities.updateComponentTreeUI(c);
                c.validate();
            }
        }

        {
            for (Iterator<Window> iter = vframes.keySet().iterator(); iter.hasNext();) {
                try {
                    Window dlgwin = iter.next();
                    if (vindex.contains(dlgwin)) {
                        continue;
                    }
                    SwingUtilities.updateComponentTreeUI(dlgwin);
                    dlgwin.pack();
                    vindex.addElement(dlgwin);
                } catch (ClassCastException ex) {
                }
            }
        }
        return true;
    }

    /**
     * get the name that may be shown in gui
     *
     * @param colorScheme is the value to be decoded
     * @see #COLOR_SCHEMES
     */
    public static String getColorSchemeName(String colorScheme) {
        return DispOptsActions.getColorSchemeName(colorScheme);
    }

    public boolean isSaveIniEnabled() {
        return saveIniEnabled;
    }

    public void setSaveIniEnabled(boolean saveEnabled) {
        if (getParentMolPanel() != null) {
            throw new IllegalArgumentException("Cannot enable ini file saving for child window");
        }
        this.saveIniEnabled = saveEnabled;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    /**
     * Fired from userSettings.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (painterCommon == null) {
            return;
        }
        final Object source = evt.getSource();
        String pn = evt.getPropertyName();
        Object val = evt.getNewValue();
        if (pn.equals("downWedge")) {
            painterCommon.setDownWedge((String) val);
            repaintMols();
        } else if (pn.equals("atomFont")) {
            setAtomFont((Font) val);
            repaintMols();
        } else if (pn.equals("atomsize")) {
            setAtomsize(((Double) val).doubleValue());
            repaintMols();
        } else if (pn.equals("wireThickness")) {
            painterCommon.setWireThickness(((Double) val).doubleValue());
            repaintMols();
        } else if (pn.equals("stickThickness")) {
            painterCommon.setStickThickness(((Double) val).doubleValue());
            repaintMols();
        } else if (pn.equals("ballRadius")) {
            painterCommon.setBallRadius(((Double) val).doubleValue());
            repaintMols();
        } else if (source == userSettings) {
            if (pn.equals("clean2dOpts")) {
                setClean2dOpts(((UserSettings) source).getClean2dOpts());
            } else if (pn.equals("clean3dOpts")) {
                setClean3dOpts(((UserSettings) source).getClean3dOpts());
            } else if (pn.equals("aromatizeMethod")) {
                setAromatizeMethod(((UserSettings) source).getAromatizeMethod());
            }
            forwardPropertyChangeEvent(evt);
        }

    }

    public Font getSmallFont() {
        return smallFont;
    }

    private static Component getMarvinMenuBarContainer(JRootPane root) {
        for (Component c = root; c != null; c = c.getParent()) {
            JMenuBar menuBar = null;
            if (c instanceof JRootPane) {
                JRootPane frame = (JRootPane) c;
                menuBar = frame.getJMenuBar();
            }
            if (c instanceof JFrame) {
                JFrame frame = (JFrame) c;
                menuBar = frame.getJMenuBar();
            }
            if (menuBar != null) {
                return c;
            }
        }
        return null;
    }

    /**
     * 
     * @param root
     * @return the menu bar of the nearest container having one, or null
     */
    public static JMenuBar getMarvinMenuBar(JRootPane root) {
        Component c = getMarvinMenuBarContainer(root);
        JMenuBar menuBar = null;
        if (c == null) {
            return null;
        }
        if (c instanceof JRootPane) {
            JRootPane marvinRootPane = (JRootPane) c;
            menuBar = marvinRootPane.getJMenuBar();
        } else if (c instanceof JFrame) {
            JFrame frame = (JFrame) c;
            menuBar = frame.getJMenuBar();
        }
        return menuBar;
    }

    protected static boolean updateMarvinMenuBar(JRootPane root, JMenuBar menuBar) {
        Component c = getMarvinMenuBarContainer(root);
        if (c != null) {
            if (c instanceof JRootPane) {
                JRootPane marvinRootPane = (JRootPane) c;
                marvinRootPane.setJMenuBar(menuBar);
                marvinRootPane.validate();
            } else if (c instanceof JFrame) {
                JFrame frame = (JFrame) c;
                frame.setJMenuBar(menuBar);
            }
            return true;
        }
        return false;
    }

    public static JMenu createMenuG(String label) {
        return SwingUtil.createMenu(MolPanel.GRESOURCES, label, true);
    }

    public static JMenu createMenuG(String label, boolean enabled) {
        return SwingUtil.createMenu(MolPanel.GRESOURCES, label, enabled);
    }

    protected static String getDefaultLocales() {
        String locales = null;
        if (MolPanel.GRESOURCES != null) {
            try {
                locales = MolPanel.GRESOURCES.getString("LOCALES");
            } catch (MissingResourceException ex) {
                //do nothing
            }
        }
        return locales;
    }

    public static ResourceBundle getResourceBundle(String baseName) {
        return LocaleUtil.getResourceBundle(baseName, getDefaultLocales());
    }

    public static String getLabelResource(ResourceBundle resources, String key) {
        String ret = resources.getString(key);
        // strip a leading mnemonic in 'x' form
        if (ret.startsWith("'") && ret.length() > 3 && ret.charAt(2) == '\'') {
            ret = ret.substring(3);
        }
        return ret;
    }

    /**
     * open the Javascripter and/or change the docpage
     */
    public final void js(String s) {
        if (applet == null) {
            return;
        }
        try {
            beginHourglass();
            try {
                if (jscripter == null) {
                    jscripter = (MarvinModule) MarvinModule.load("view.JavaScripter", null);
                    if (jscripter != null) {
                        jscripter.modfunc(applet);
                    }
                }
            } finally {
                endHourglass();
            }
            if (jscripter != null) { // loading may have failed without an exception
                jscripter.modfunc(s);
            }
        } catch (SecurityException ex) {
            errorDisplay.firewallError(ex, null);
        }
    }
    
    final public String getVersion() { return mver; }

    public void storeGlobalGUIProperties(MolExportModule exp) {
        if (exp != null && exp instanceof MrvExport && userSettings.getSaveGUIPropertiesInMRV()) {
            if (globalGUIProperties == null) {
                globalGUIProperties = new MPropertyContainer();
            }
            globalGUIProperties.clear();
            String val = ColorParser.toString(getMolbg());
            MStringProp p = new MStringProp(val);
            globalGUIProperties.set("backgroundRGB", p);
            ((MrvExport) exp).setGlobalGUIProperties(globalGUIProperties);
        }
    }

    public void setGlobalGUIProperties(MPropertyContainer properties) {
        this.globalGUIProperties = properties;

        if (globalGUIProperties != null) {
            MBooleanProp set = (MBooleanProp) globalGUIProperties.get("setColoringEnabled");
            if (set != null) {
                setSetColoringEnabled(set.booleanValue());
            }
            MBooleanProp anv = (MBooleanProp) globalGUIProperties.get("atomNumbersVisible");
            if (anv != null) {
                setAtomNumbersVisible(anv.booleanValue());
            }
            MBooleanProp amv = (MBooleanProp) globalGUIProperties.get("atomMappingVisible");
            if (amv != null) {
                setAtomMappingVisible(amv.booleanValue());
            }
            MBooleanProp grinv = (MBooleanProp) globalGUIProperties.get("grinvVisible");
            if (grinv != null) {
                setGrinvVisible(grinv.booleanValue());
            }
            MBooleanProp evh = (MBooleanProp) globalGUIProperties.get("viewExplicitH");
            if (evh != null) {
                setViewExplicitH(evh.booleanValue());
            }
            MBooleanProp eh = (MBooleanProp) globalGUIProperties.get("explicitH");
            if (eh != null) {
                setExplicitH(eh.booleanValue());
            }
            MBooleanProp ezv = (MBooleanProp) globalGUIProperties.get("ezVisible");
            if (ezv != null) {
                setEzVisible(ezv.booleanValue());
            }
            MBooleanProp blv = (MBooleanProp) globalGUIProperties.get("bondLengthVisible");
            if (blv != null) {
                setBondLengthVisible(blv.booleanValue());
            }
            MBooleanProp bda = (MBooleanProp) globalGUIProperties.get("bondDraggedAlong");
            if (bda != null) {
                userSettings.setBondDraggedAlong(bda.booleanValue());
            }
            MBooleanProp evtp = (MBooleanProp) globalGUIProperties.get("valenceErrorVisible");
            if (evtp != null) {
                setValenceErrorVisible(evtp.booleanValue());
            }
            MBooleanProp evvi = (MBooleanProp) globalGUIProperties.get("valenceErrorVisibleInView");
            if (evvi != null) {
                setValenceErrorVisibleInView(evvi.booleanValue());
            }
            MIntegerProp i = (MIntegerProp) globalGUIProperties.get("dispQuality");
            if (i != null) {
                setDispQuality(i.intValue());
            }

            MIntegerProp i2 = (MIntegerProp) globalGUIProperties.get("chiralitySupport");
            if (i2 != null) {
                setChiralitySupport(i2.intValue());
            }

            MStringProp s = (MStringProp) globalGUIProperties.get("invisibleSets");
            if (s != null) {
                setInvisibleSets(new Long(s.stringValue()));
            }
            MDoubleProp ds = (MDoubleProp) globalGUIProperties.get("atomsize");
            if (ds != null) {
                setAtomsize(ds.doubleValue());
            }
            ds = (MDoubleProp) globalGUIProperties.get("bondSpacing");
            if (ds != null) {
                setBondSpacing(ds.doubleValue());
            }
            ds = (MDoubleProp) globalGUIProperties.get("wireThickness");
            if (ds != null) {
                setWireThickness(ds.doubleValue());
            }
            ds = (MDoubleProp) globalGUIProperties.get("stickThickness");
            if (ds != null) {
                setStickThickness(ds.doubleValue());
            }
            ds = (MDoubleProp) globalGUIProperties.get("ballRadius");
            if (ds != null) {
                setBallRadius(ds.doubleValue());
            }

            s = (MStringProp) globalGUIProperties.get("rendering");
            if (s != null) {
                setRendering(s.stringValue());

            }
            s = (MStringProp) globalGUIProperties.get("downWedge");
            if (s != null) {
                setDownWedge(s.stringValue());
            }
            s = (MStringProp) globalGUIProperties.get("anybond");
            if (s != null) {
                setAnyBond(s.stringValue());
            }
            s = (MStringProp) globalGUIProperties.get("viewCarbonVisibility");
            if (s != null) {
                setCarbonVisibility(s.stringValue());
            }
            s = (MStringProp) globalGUIProperties.get("sketchCarbonVisibility");
            if (s != null) {
                setCarbonVisibility(s.stringValue());
            }
            MBooleanProp b = (MBooleanProp) globalGUIProperties.get("atomSymbolVisible3D");
            if (b != null) {
                setAtomSymbolsVisible(b.booleanValue());
            }
            s = (MStringProp) globalGUIProperties.get("implicitH");
            if (s != null) {
                setImplicitH(s.stringValue());
            }
            s = (MStringProp) globalGUIProperties.get("molbg");
            if (s != null) {
                String val = s.stringValue();
                if (val.length() != 0 && val.charAt(0) == '#') {
                    setMolbg(Color.decode(val));
                }
            }
            b = (MBooleanProp) globalGUIProperties.get("lonePairsVisible");
            if (b != null) {
                setLonePairsVisible(b.booleanValue());
            }
            b = (MBooleanProp) globalGUIProperties.get("rgroupsVisible");
            if (b != null) {
                setRgroupsVisible(b.booleanValue());
            }
            s = (MStringProp) globalGUIProperties.get("viewNavMode2d");
            if (s != null) {
                setViewNavmode2d(s.stringValue());
            }
            s = (MStringProp) globalGUIProperties.get("viewNavMode3d");
            if (s != null) {
                setViewNavmode3d(s.stringValue());
            }
            b = (MBooleanProp) globalGUIProperties.get("autoscale");
            if (b != null) {
                setAutoScale(b.booleanValue());
            }
            b = (MBooleanProp) globalGUIProperties.get("absLabelVisible");
            if (b != null) {
                setAbsLabelVisible(b.booleanValue());
            }
            s = (MStringProp) globalGUIProperties.get("colorScheme");
            if (s != null) {
                setColorScheme(s.stringValue());
            }
            b = (MBooleanProp) globalGUIProperties.get("lonePairsAutoCalc");
            if (b != null) {
                setLonePairsAutoCalc(b.booleanValue());
            }
            MStringProp font = (MStringProp) globalGUIProperties.get("atomFont");
            if (font != null) {
                Font f = new MFont(font.stringValue()).getAWTFont();
                setAtomFont(f);
            }
        }
    }

    public MPropertyContainer getGlobalGUIProperties() {
        if (userSettings.getSaveGUIPropertiesInMRV()) {
            MPropertyContainer props = new MPropertyContainer();
            props.set("saveproperties", new MBooleanProp(true));
            props.set("setColoringEnabled", new MBooleanProp(isSetColoringEnabled()));
            props.set("atomNumbersVisible", new MBooleanProp(isAtomNumbersVisible()));
            props.set("atomMappingVisible", new MBooleanProp(isAtomMappingVisible()));
            props.set("grinvVisible", new MBooleanProp(isGrinvVisible()));
            props.set("explicitH", new MBooleanProp(getExplicitH()));
            props.set("viewExplicitH", new MBooleanProp(userSettings.getViewExplicitH()));
            props.set("ezVisible", new MBooleanProp(isEzVisible()));
            props.set("bondLengthVisible", new MBooleanProp(isBondLengthVisible()));
            props.set("bondDraggedAlong", new MBooleanProp(userSettings.isBondDraggedAlong()));
            props.set("valenceErrorVisible", new MBooleanProp(userSettings.isValenceErrorVisible()));
            props.set("valenceErrorVisibleInView", new MBooleanProp(userSettings.isValenceErrorVisibleInView()));
            props.set("atomSymbolVisible3D", new MBooleanProp(isAtomSymbolsVisible()));
            props.set("rgroupsVisible", new MBooleanProp(isRgroupsVisible()));
            props.set("lonePairsAutoCalc", new MBooleanProp(userSettings.isLonePairAutoCalc()));
            try {
                String val = ColorParser.toString(getMolbg());
                MStringProp p = new MStringProp(val);
                props.set("molbg", p);
            } catch (IllegalArgumentException ex) {
                //do nothing
            }
            props.set("dispQuality", new MIntegerProp(getDispQuality()));
            props.set("chiralitySupport", new MIntegerProp(getChiralitySupport()));
            props.set("invisibleSets", new MStringProp(Long.toString(getInvisibleSets())));
            props.set("atomsize", new MDoubleProp(userSettings.getAtomSize()));
            props.set("bondSpacing", new MDoubleProp(userSettings.getBondSpacing()));
            props.set("wireThickness", new MDoubleProp(userSettings.getWireThickness()));
            props.set("stickThickness", new MDoubleProp(userSettings.getStickThickness()));
            props.set("ballRadius", new MDoubleProp(getBallRadius()));
            props.set("rendering", new MStringProp(getRendering()));
            props.set("downWedge", new MStringProp(userSettings.getDownWedge()));
            props.set("anybond", new MStringProp(getAnyBond()));
            props.set("atomFont", new MFontProp(userSettings.getAtomFont()));
            props.set("implicitH", new MStringProp(getImplicitH()));
            props.set("lonePairsVisible", new MBooleanProp(getLonePairsVisible()));
            props.set("viewNavMode2d", new MStringProp(userSettings.getViewNavmode2d()));
            props.set("viewNavMode3d", new MStringProp(userSettings.getViewNavmode3d()));
            props.set("autoscale", new MBooleanProp(getAutoScale()));
            props.set("absLabelVisible", new MBooleanProp(isAbsLabelVisible()));
            props.set("colorScheme", new MStringProp(getColorScheme()));
            props.set("viewCarbonVisibility", new MStringProp(userSettings.getViewCarbonVisibility()));
            props.set("sketchCarbonVisibility", new MStringProp(userSettings.getSketchCarbonVisibility()));
            this.globalGUIProperties = props;
        } else {
            this.globalGUIProperties = null;
        }
        return this.globalGUIProperties;
    }

    public boolean getSaveGlobalGUIProperties() {
        boolean doSave = userSettings.getSaveGUIPropertiesInMRV();
        if (globalGUIProperties == null) {
            globalGUIProperties = new MPropertyContainer();
        }
        MBooleanProp val = new MBooleanProp(doSave);
        globalGUIProperties.set("saveguiproperties", val);
        return doSave;
    }

    public void setSaveGlobalGUIProperties(boolean doSave) {
        userSettings.setSaveGUIPropertiesInMRV(doSave);
        if (globalGUIProperties == null) {
            globalGUIProperties = new MPropertyContainer();
        }
        MBooleanProp val = new MBooleanProp(doSave);
        globalGUIProperties.set("saveguiproperties", val);
    }

    /**
     *  Read global GUI properties is now linked to Save global GUI properties. 
     */
    public boolean getReadGlobalGUIProperties() {
        return getSaveGlobalGUIProperties();
    }

    /**
     *  Read global GUI properties is now linked to Save global GUI properties. 
     */
    public void setReadGlobalGUIProperties(boolean doRead) {
        setSaveGlobalGUIProperties(doRead);
    }
    
    /**
     * Loads mspace4 package if available and creates MSpaceViewer
     */
    protected CallbackIface loadMSpaceViewer() throws Exception {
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

        Class spcViClass = Class.forName("beldetia.marvin.space.gui.MSpaceViewer");
        Constructor spcViConst = null;
        CallbackIface ci = null;

        if (this.applet != null) {
            spcViConst = spcViClass.getConstructor(new Class[]{boolean.class, URL.class, boolean.class});
            ci = (CallbackIface) spcViConst.newInstance((Object) Boolean.TRUE, (Object) applet.getCodeBase(), (Object) Boolean.FALSE);
        } else {
            spcViConst = spcViClass.getConstructor(new Class[]{boolean.class, URL.class});
            ci = (CallbackIface) spcViConst.newInstance((Object) Boolean.TRUE, (Object) null);
        }

        return ci;
    }

    /**
     * Get the mspace viewer dialog.
     */
    protected JDialog getMSpaceDialog(CallbackIface spViewer) throws Exception {
        if (spViewer == null) {
            return null;
        }

        Object loaded = spViewer.callback("getMSpaceDialog", this);
        JDialog ret = null;
        try {
            ret = (JDialog) loaded;
        } catch (ClassCastException cce) {
            if (loaded instanceof UnsatisfiedLinkError) {
                UnsatisfiedLinkError ule = (UnsatisfiedLinkError) loaded;
                if (ule.getMessage().lastIndexOf("already loaded in another classloader") > 0) {
                    errorDisplay.error("MarvinSpace libraries are already loaded in another classloader. Please restart your browser.", ule);
                } else {
                    throw ule;
                }
            } else if (loaded instanceof Exception) {
                throw (Exception) loaded;
            } else {
                errorDisplay.error("Internal error creating MarvinSpace Viewer", cce);
            }
        }
        return ret;
    }
    
    /**
     * Sets a flag on the atoms that have neither charge nor radical.
     */
    public void prepareMol(MoleculeGraph mol) {
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getCharge() == 0 && atom.getRadical() == 0) {
                mol.getAtom(i).setFlags(-65537, 65536);
            }
        }
    }
}
