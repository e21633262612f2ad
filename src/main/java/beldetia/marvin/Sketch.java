/*
 * Runs the MarvinSketch editor as a desktop application, with one JFrame per open document. Each
 * Sketch wraps an MSketchPane, takes the pane's menu bar into the frame and adds New Window and
 * Exit entries. Every live frame is kept in the static sketchWindows list, which open-file
 * requests, Exit and Quit walk, and closing the last frame ends the JVM. main parses the command
 * line, opens one window per file name, standard input or blank slot, and can restore or save the
 * pane through Java serialization. In OLE mode, edited molecules are written to standard output
 * between marker strings.
 */
package beldetia.marvin;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketch;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.beans.splash.MarvinSplashScreen;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 *
 * This is a stand-alone MarvinSketch application using an instance of MSketchPane.
 *
 */
public class Sketch extends JFrame implements WindowListener,
        ActionListener, PropertyChangeListener, Serializable {

    /**
     * Loaded once in the static initializer; if the bundle cannot be found the process exits with
     * status 1, so the field is never null once the class is ready.
     */
    private static final ResourceBundle RESOURCES;

    /**
     * Every Sketch adds itself in its constructor and is removed in close(); when this list
     * becomes empty, close() terminates the JVM.
     */
    private static Vector sketchWindows = new Vector();

    /**
     * Forwards Mac OS X open-file and quit requests from an OSXHelper to openFile and closeAll.
     */
    private static class AppEventHandler implements PropertyChangeListener {

        /**
         * Returns null off Mac OS X or when the helper cannot be created, so callers must check
         * for null before use.
         */
        public static AppEventHandler getDefaultAppEventHandler() {
            if (Environment.MACOS) {
                try {
                    OSXHelper osxHelper = OSXHelper.getNewInstance();
                    return new AppEventHandler(osxHelper);
                } catch (Exception e) {
                    System.err.println(e.toString());
                }
            }
            return null;
        }
        private OSXHelper helper;

        private AppEventHandler(OSXHelper h) {
            helper = h;
            if (h != null) {
                h.addListener(this);
            }
        }

        /**
         * On "apple.OpenFile", the new value is taken as the file path to open.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();

            if (name.equals("apple.OpenFile")) {
                String fn = (String) evt.getNewValue();
                openFile(fn);
            } else if (name.equals("apple.Quit")) {
                closeAll();
            }
        }

        /**
         * Detaches from the helper so no more events arrive; close() calls this just before
         * exiting.
         */
        public void dispose() {
            if (helper != null) {
                helper.removeListener(this);
            }
        }
    }
    private MSketchPane sketchPane;
    /**
     * When set, the pane state is serialized to this file when the last window closes; main sets
     * it from --serialize.
     */
    private String outSerName;
    /**
     * These markers frame the MRV text and the image path printed to standard output so that an
     * OLE client can find them.
     */
    private static final String BEGIN_DATA = "<BEGIN_MARVIN_OLE_DATA>";
    private static final String END_DATA = "<END_MARVIN_OLE_DATA>";
    private static final String BEGIN_IMAGE_PATH = "<BEGIN_MARVIN_OLE_IMAGE_PATH>";
    private static final String END_IMAGE_PATH = "<END_MARVIN_OLE_IMAGE_PATH>";
    /**
     * Set by --olemode before any window is built; it disables the exit confirmation and settings
     * saving and turns on the update prompt in close().
     */
    private static boolean isOleMode = false;

    static {
        // Java 1.3 runtimes read a different property name than later ones; the same choice is
        // repeated in customizeMenuBar to read the value back.
        System.setProperty(System.getProperty("java.version").startsWith("1.3") ? "com.apple.macos.useScreenMenuBar" : "apple.laf.useScreenMenuBar", "true");

        ResourceBundle resources = null;
        try {
            resources = MarvinPane.getResourceBundle(Sketch.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("Sketch.properties not found");
            System.exit(1);
        }
        RESOURCES = resources;

        if (Environment.MACOS) {
            aeh = AppEventHandler.getDefaultAppEventHandler();
        }

        // A path stored here by openFile while no window exists is added to the file list by main.
        fileWaittingForDisplay = null;
    }

    private final Action newWindowAction = new AbstractAction() {

        public void actionPerformed(ActionEvent ae) {
            // The new window reuses this window's settings object and experimental flag;
            // invokeLater lays it out and shows it on the event thread.
            Sketch sket = new Sketch(null, sketchPane.getUserSettings(), sketchPane.isExperimentalEnabled());
            SwingUtilities.invokeLater(new ShowWindow(sket));
        }
    };
    /**
     * Checks first, then closes: if any window cancels the exit, none is closed.
     */
    private final Action exitAction = new AbstractAction() {

        public void actionPerformed(ActionEvent ae) {
            for (int i = sketchWindows.size() - 1; i >= 0; i--) {
                Sketch sket = (Sketch) sketchWindows.elementAt(i);
                if (sket.sketchPane.isExitCanceled()) {
                    return;
                }
            }

            // Goes from the end because close() removes each window from the list; closing the
            // last one exits the JVM inside this loop.
            for (int i = sketchWindows.size() - 1; i >= 0; i--) {
                Sketch sket = (Sketch) sketchWindows.elementAt(i);
                sket.close();
            }
        }
    };

    /**
     * serializedFile selects restoring a saved pane instead of building a new one; a failed
     * restore ends the process with status 1.
     */
    private Sketch(String serializedFile, UserSettings userSettings,
            boolean enableExperimentalFeatures) {
        super();
        beldetia.marvin.util.Environment.installPlasticLookAndFeel(false);

        initActions();

        sketchWindows.addElement(this);

        setTitle("MarvinSketch " + beldetia.marvin.version.VersionInfo.MARVIN_VERSION);
        // Closing is done in windowClosing through close(), which may refuse, so the frame must
        // not close on its own.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(this);

        if (serializedFile != null) {
            sketchPane = loadBeanState(serializedFile);
            if (sketchPane == null) {
                System.exit(1);
            }
        } else {
            Environment.setSkinEnabled(true);
            sketchPane = new MSketchPane(userSettings);
            sketchPane.setExperimentalEnabled(enableExperimentalFeatures);
            if (isOleMode) {
                sketchPane.setConfirmExit(false);
            }
            sketchPane.setSaveIniEnabled(!isOleMode);
        }
        addKeyListener(sketchPane);
        setContentPane(sketchPane);
        sketchPane.addActionListener(this);
        sketchPane.addPropertyChangeListener(this);

        // A restored pane already had its menu bar moved to the frame by loadBeanState, so this is
        // done only for a new pane.
        if (serializedFile == null) {
            JMenuBar mainMenuBar = sketchPane.getJMenuBar();
            customizeMenuBar(mainMenuBar);

            // move the menu bar from the pane to the frame
            sketchPane.setJMenuBar(null);
            setJMenuBar(mainMenuBar);
        }

        // Each time the pane swaps menus, the new bar is given the same New Window and Exit
        // changes and put on the frame.
        sketchPane.addMenuBarChangeListener(
                new MenuBarChangeListener() {
                    public void menuBarChanged(JMenuBar menuBar) {
                        customizeMenuBar(menuBar);
                        setJMenuBar(menuBar);
                        validate();
                    }
                });

        
        URL url = getClass().getResource("/beldetia/icons/marvin/msketch24.png");
        ImageIcon imageIcon = new ImageIcon(url);
        setIconImage(imageIcon.getImage());
                
    }

    /**
     * Works only on the first menu, taken to be File; a null or empty bar is left alone.
     */
    private void customizeMenuBar(JMenuBar mb) {
        if (mb == null || mb.getMenuCount() == 0) {
            return;
        }

        boolean macosx = System.getProperty("os.name").indexOf("Mac") >= 0;
        String macOsKey = System.getProperty(System.getProperty("java.version").startsWith("1.3") ? "com.apple.macos.useScreenMenuBar" : "apple.laf.useScreenMenuBar");

        JMenu mnuFile = mb.getMenu(0);

        //here, after adding NewWindow menu item, the LAF looks ugly, so we'll repaint it

        mnuFile.setSelected(true);
        mnuFile.setSelected(false);

        boolean exitPresents = false;

        for (int i = 0; i < mnuFile.getItemCount(); i++) {
            final JMenuItem item;
            if ((item = mnuFile.getItem(i)) != null) {
                String command = item.getActionCommand();
                // The item with command "new" is replaced by a "new" submenu, in the same place,
                // that holds the old item relabelled as Clear Desk plus a New Window item.
                if (command.equals("new")) {
                    mnuFile.remove(i);
                    JMenu menuNew = SwingUtil.createMenu(RESOURCES, "new");
                    mnuFile.insert(menuNew, i);
                    menuNew.add(item);

                    // change the old menu item's label to "Clear desk"
                    SwingUtil.initButton(item, RESOURCES, "clearDesk");

                    // add new "New Window" menu item
                    JMenuItem newWinItem = new JMenuItem(newWindowAction);
                    menuNew.add(newWinItem);
                } else if (command.equals("exit")) {
                    exitPresents = true;
                }
            }
        }

        // Exit is added unless one exists or, on Mac OS X, the screen menu bar property is "true";
        // the static initializer sets it to "true", so Mac frames normally get none.
        if (!exitPresents && (!macosx ||
                macOsKey == null ||
                !macOsKey.equals("true"))) {
            // add Separator & Exit menu item
            mnuFile.addSeparator();
            JMenuItem exitItem;
            mnuFile.add(exitItem = new JMenuItem(exitAction));
            // The command "exit" lets a later pass over this menu detect the item and not add a
            // second one.
            exitItem.setActionCommand("exit");
        }
    }

    /**
     * Gives both actions their labels from RESOURCES and Command-Q and Command-N shortcuts.
     */
    private void initActions() {
        SwingUtil.initAction(exitAction, RESOURCES, "exit",
                SwingUtil.getCommandKeyStroke('Q'));
        SwingUtil.initAction(newWindowAction, RESOURCES,
                "newWindow", SwingUtil.getCommandKeyStroke('N'));
    }

    /**
     * With one window holding an empty molecule, the file is loaded there; with no window, the
     * path waits for main; otherwise a new window is opened.
     */
    private static void openFile(String name) {
        if (sketchWindows.size() == 1) {
            Sketch sket = (Sketch) sketchWindows.get(0);
            if (sket.sketchPane.getMol().isEmpty()) {
                sket.sketchPane.setMol(name);
            } else {
                openFileInNewWindow(name);
            }
        } else if (sketchWindows.size() == 0) {
            fileWaittingForDisplay = name;
        } else {
            openFileInNewWindow(name);
        }
    }

    /**
     * The new window copies the settings of the most recently added window.
     */
    private static void openFileInNewWindow(String name) {
        int lastIndex = sketchWindows.size() - 1;
        Sketch sket = (Sketch) sketchWindows.get(lastIndex);
        Sketch s = new Sketch(null,
                sket.sketchPane.getUserSettings(),
                sket.sketchPane.isExperimentalEnabled());
        SwingUtilities.invokeLater(new ShowWindow(s));
        s.sketchPane.setMol(new File(name), null);
    }

    /**
     * Stops at the first window whose close is refused; if the last close succeeds, close() exits
     * the JVM before the loop runs again.
     */
    private static void closeAll() {
        while (sketchWindows.size() > 0) {
            Sketch sket = (Sketch) sketchWindows.get(0);
            boolean closed = sket.close();
            if (!closed) {
                return;
            }

            // close() has already removed the window by this point, so this removal only runs if
            // it is still listed.
            if (sketchWindows.indexOf(sket) > -1) {
                sketchWindows.remove(sket);
            }
        }
    }

    /**
     * Returns false if the user cancels; otherwise it releases the window and returns true, unless
     * it was the last window, in which case it never returns.
     */
    private boolean close() {
        if (sketchPane.isExitCanceled()) {
            return false;
        }

        // The prompt appears only in OLE mode and only if the loaded molecule has changed.
        if (isOleMode && sketchPane.isLoadedMolModified()) {
            int ans = JOptionPane.showConfirmDialog(this, // parent
                    "Would you like to update the Marvin OLE object?", // text
                    "Update Marvin OLE", // title
                    JOptionPane.YES_NO_OPTION, // options
                    JOptionPane.QUESTION_MESSAGE);
            if (ans == JOptionPane.YES_OPTION) {
                // Print result to the OLE client:
                System.out.print(BEGIN_DATA + sketchPane.getMol("mrv") + END_DATA);
                try {
                    // The image path is printed only if the temporary image file is written; if
                    // that fails, only the data block is sent.
                    File img = createImageTempFile();
                    System.out.print(BEGIN_IMAGE_PATH + img.getCanonicalPath() +
                            END_IMAGE_PATH);
                } catch (Exception e) {
                    System.err.println("Cannot create temporary file");
                }
            }
        }

        sketchPane.exit();

        setVisible(false);
        dispose();
        sketchWindows.remove(this);

        // The exit code is 1 only when saving the state under --serialize fails.
        if (sketchWindows.size() == 0) {
            boolean issuccess = true;

            if (outSerName != null) {
                // Listeners are removed before serializing, so this frame is not written out with
                // the pane.
                sketchPane.removeActionListener(this);
                sketchPane.removePropertyChangeListener(this);
                issuccess = saveBeanState(outSerName);
            }

            if (aeh != null) {
                aeh.dispose();
            }

            System.exit(issuccess ? 0 : 1);
        }
        return true;
    }

    public void windowOpened(WindowEvent we) {
    }

    public void windowClosed(WindowEvent we) {
    }

    /**
     * The only close path from the title bar, since the frame's own close is disabled; a cancelled
     * close leaves the window open.
     */
    public void windowClosing(WindowEvent we) {
        close();
    }

    public void windowIconified(WindowEvent we) {
    }

    public void windowDeiconified(WindowEvent we) {
    }

    public void windowActivated(WindowEvent we) {
    }

    public void windowDeactivated(WindowEvent we) {
    }

    public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();

        if (command == null) {
            return;
        }

        // The pane fires "close" to ask for this window to be closed.
        if (command.equals("close")) {
            close();
        }
    }

    public void propertyChange(PropertyChangeEvent ev) {
        String name = ev.getPropertyName();

        // The title shows the current file name, except in OLE mode or when the file is cleared.
        if (name.equals("file")) {
            File nf = (File) ev.getNewValue();
            if (nf != null) {
                if (!isOleMode) {
                    setTitle(nf.getName() + " - " + "MarvinSketch " + beldetia.marvin.version.VersionInfo.MARVIN_VERSION);
                } else {
                    setTitle("MarvinSketch " + beldetia.marvin.version.VersionInfo.MARVIN_VERSION);
                }
            } else {
                setTitle("MarvinSketch " + beldetia.marvin.version.VersionInfo.MARVIN_VERSION);
            }
        }
    }

    /**
     * Writes an MSketch wrapper around the pane and returns false on any exception after printing
     * its stack trace.
     */
    private boolean saveBeanState(String serializedName) {
        try {
            FileOutputStream fos = new FileOutputStream(serializedName);
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            // The menu bar is moved back to the pane for the write, so it is saved with it, and
            // then returned to the frame.
            JMenuBar mb = getJMenuBar();
            sketchPane.setJMenuBar(mb);
            setJMenuBar(null);
            oos.writeObject(new MSketch(sketchPane));
            setJMenuBar(mb);
            sketchPane.setJMenuBar(null);

            fos.close();

        } catch (Exception ex) {
            // We got exception.  For debugging purposes, dump the stack trace.
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Accepts either an MSketch wrapper or a bare MSketchPane and returns null if the file is
     * missing, holds another type, or cannot be read.
     */
    private MSketchPane loadBeanState(String serializedName) {
        try {
            FileInputStream fis = new FileInputStream(serializedName);
            ObjectInputStream ois = new ObjectInputStream(fis);

            Object bean = ois.readObject();
            MSketchPane sp = null;

            if (bean instanceof MSketch) {
                MSketch msket = (MSketch) bean;
                sp = msket.getMSketchPane();
            } else if (bean instanceof MSketchPane) {
                sp = (MSketchPane) bean;
            } else {
                System.err.println("Cannot deserialize " + bean);
                return null;
            }

            // The restored menu bar is moved from the pane to the frame, just as the constructor
            // does for a new pane.
            setJMenuBar(sp.getJMenuBar());
            sp.setJMenuBar(null);

            fis.close();
            return sp;
        } catch (FileNotFoundException e) {
            System.err.println(serializedName + " not found");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    private static AppEventHandler aeh;
    private static String fileWaittingForDisplay;

    /**
     * Shows a splash screen, whose image the "splash" system property can replace, before parsing
     * options and opening one window per name.
     */
    public static void main(String[] args) {
        String splashArg = System.getProperty("splash");
        MarvinSplashScreen.splash(Sketch.class.getResource(
                splashArg == null ?
                    "beans/splash/sketch-splash-blue.jpg" :
                    splashArg));

        Vector names = new Vector();
        int debug = 0;
        boolean devel = false;
        String serFileName = null;
        String outSerFileName = null;
        String helpString =
                "MarvinSketch " + MSketchPane.VERSION +
                ", (C) 2000-2010 Example Software Ltd.\n" +
                "Usage: msketch [options] [files or URLs...]\n" +
                "Options:\n" +
                "-h  --help     this help message\n" +
                "-              import a structure from standard input\n" +
                "--debug        debug mode\n" +
                "--serialize    write state into the file MarvinSketch.ser at exit\n" +
                "--deserialize  read state from the file MarvinSketch.ser at start";

        for (int i = 0; i < args.length; i++) {
            String s = args[i];
            // Unknown long options only print a warning; --help prints usage and exits main
            // without opening a window.
            if (s.startsWith("--")) {
                if (s.equals("--help")) {
                    System.out.println(helpString);
                    return;
                } else if (s.equals("--debug")) {
                    ++debug;
                } else if (s.equals("--serialize")) {
                    outSerFileName =
                            "MarvinSketch.ser";
                } else if (s.equals("--deserialize")) {
                    serFileName =
                            "MarvinSketch.ser";
                } else if (s.equals("--devel")) {
                    devel = true;
                } else if (s.equals("--desktoplauncher")) {
                    // nothing to do
                } else if (s.equals("--olemode")) {
                    isOleMode = true;
                } else {
                    System.err.println("WARNING: Unknown option " + args[i]);
                }
            } else if (s.equals("-")) {
                names.addElement("-");
            } else if (s.startsWith("-")) {
                // Single-dash letters are read one at a time: "-xh" warns about x, then prints
                // help and returns.
                int len = s.length();
                for (int j = 1; j < len; j++) {
                    char ch = s.charAt(j);
                    switch (ch) {
                        case 'h':
                            System.out.println(helpString);
                            return;
                        default:
                            System.err.println(
                                                "WARNING: Unknown option -" + ch);
                    }
                }
            } else {
                names.addElement(s);
            }
        }

        // Picks up a file that an open-file event queued while no window existed.
        if (fileWaittingForDisplay != null) {
            names.addElement(fileWaittingForDisplay);
            fileWaittingForDisplay = null;
        }

        // An empty string stands for one blank window when no names were given.
        if (names.size() == 0) {
            names.addElement("");
        }

        UserSettings userSettings = new UserSettings();
        // loads user settings (if they exist)
        userSettings.tryToLoad();

        for (int i = 0; i < names.size(); i++) {
            boolean openDialog = false;
            String name = (String) names.elementAt(i);
            // All windows share one settings object; with --deserialize every window restores from
            // the same file.
            Sketch sketch = new Sketch(serFileName, userSettings, devel);
            if (debug > 0) {
                sketch.sketchPane.setDebug(debug);
            }

            // Each window gets the output name, but only the one closed last saves, since only
            // then is the list empty.
            sketch.outSerName = outSerFileName;

            SwingUtilities.invokeLater(new ShowWindow(sketch));
            MolImporter in = null;

            // "-" reads a document from standard input; a molecule with fewer than 2 dimensions is
            // laid out in 2D before display.
            if (name.equals("-")) {
                try {
                    sketch.sketchPane.beginHourglass();
                    in = new MolImporter(System.in, null);
                    Molecule mol = new RgMolecule();
                    MDocument doc = in.readDoc(null, mol);
                    if (mol.getDim() < 2) {
                        mol.clean(2, null);
                    }
                    sketch.sketchPane.setDocument(doc);
                } catch (IOException e) {
                    sketch.sketchPane.showErrorDialog("Read error on " +
                            "the standard input:\n" + e.getMessage(), e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                    // The hourglass is ended in finally, so it is cleared even after a read error.
                    sketch.sketchPane.endHourglass();
                }
            } else if (name.length() != 0) {
                File f = new File(name);
                // A directory becomes the start folder of a file-open dialog; an existing file is
                // loaded as a File, and any other string goes to setMol as is, which the help text
                // describes as files or URLs.
                if (f.isDirectory()) {
                    openDialog = true;
                    sketch.sketchPane.setDirectory(f);
                } else if (f.isFile()) {
                    sketch.sketchPane.setMol(f, null);
                } else {
                    sketch.sketchPane.setMol(name);
                }
            }
            if (openDialog) {
                sketch.sketchPane.showFileOpenDialog();
            }
        }
        MarvinSplashScreen.disposeSplash();
    }

    /**
     * Exports the current molecule, read back from its MRV text, as an EMF picture into a new
     * temporary file and returns that file.
     */
    private File createImageTempFile() throws IOException, MolFormatException,
                MolExportException, FileNotFoundException {
        File img = File.createTempFile("ole", "emf");
        FileOutputStream fout = new FileOutputStream(img);
        MolExporter mexp = new MolExporter(fout, "emf");
        mexp.write(MolImporter.importMol(sketchPane.getMol("mrv")));
        mexp.close();
        fout.close();
        return img;
    }

    /**
     * Packs, centres on the screen and shows a frame; it is passed to invokeLater so these steps
     * run on the event thread.
     */
    private static class ShowWindow implements Runnable {

        private JFrame win;

        ShowWindow(JFrame win) {
            this.win = win;
        }

        public void run() {
            win.pack();
            win.setLocationRelativeTo(null);
            win.setVisible(true);
        }
    }
}
