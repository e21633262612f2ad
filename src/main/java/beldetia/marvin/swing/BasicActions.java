/*
 * Builds shared copy, cut, paste, select-all and window-close actions on demand, keeping each in a
 * field and in the inherited Collaction list, and creates standard menus from one resource bundle.
 * Each getter returns null until the matching add method has run. getResourceBundle reads an
 * optional LOCALES entry from that bundle and passes it to LocaleUtil whenever a bundle is loaded.
 */
package beldetia.marvin.swing;

import beldetia.marvin.swing.action.CopyAction;
import beldetia.marvin.swing.action.CutAction;
import beldetia.marvin.swing.action.PasteAction;
import beldetia.marvin.swing.action.SelectAllAction;
import beldetia.marvin.swing.action.WindowCloseAction;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.LocaleUtil;

import java.awt.Window;
import java.awt.event.WindowListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JMenu;

public class BasicActions extends Collaction {

    /**
     * While this initializer runs, RESOURCES is still null, so getResourceBundle skips the LOCALES
     * lookup and loads this bundle with null locales; later calls use the LOCALES string found
     * here.
     */
    public static final ResourceBundle RESOURCES = getResourceBundle(BasicActions.class.getName());

    /** Copy Cut Paste */
    private MAction copyAction;
    private MAction cutAction;
    private MAction pasteAction;

    private MAction selectAllAction;

    private MAction closeWindowAction;

    public void addCCCPActions(CCCPListener listener) {
        // Each call adds three new actions to the Collaction list and points the fields at them;
        // calling it twice leaves the first three in the list as well.
        add(copyAction = new CopyAction(RESOURCES, listener));
        add(cutAction = new CutAction(RESOURCES, listener));
        add(pasteAction = new PasteAction(RESOURCES, listener));
    }

    public void addSelectAllAction(SelectAllListener listener) {
        add(selectAllAction = new SelectAllAction(RESOURCES, listener));
    }

    public void addWindowCloseAction(Window window, WindowListener listener) {
        add(closeWindowAction = new WindowCloseAction(RESOURCES, window, listener));
    }

    public MAction getCopyAction() {
        return copyAction;
    }

    public MAction getCutAction() {
        return cutAction;
    }

    public MAction getPasteAction() {
        return pasteAction;
    }

    public MAction getSelectAllAction() {
        return selectAllAction;
    }

    public MAction getWindowCloseAction() {
        return closeWindowAction;
    }

    /** File menu naming */
    public static final String FILE_MENU_NAME = "file";
    public static final String RECENT_FILE_MENU_NAME = "recentfiles";

    /** Create menus */

    public static JMenu createFileMenu() {
        JMenu menu = SwingUtil.createMenu(RESOURCES, "file");
        // Sets the component name, which is separate from the label taken from the resources, to
        // FILE_MENU_NAME.
        menu.setName(FILE_MENU_NAME);
        return menu;
    }

    public static JMenu createEditMenu(boolean popup) {
        return SwingUtil.createMenu(RESOURCES, "edit", popup);
    }

    public static JMenu createViewMenu() {
        return SwingUtil.createMenu(RESOURCES, "view");
    }

    public static JMenu createNewMenu() {
        return SwingUtil.createMenu(RESOURCES, "new");
    }

    public static JMenu createRecentFileListMenu() {
        JMenu menu = SwingUtil.createMenu(RESOURCES, "recentfiles");
        menu.setName(RECENT_FILE_MENU_NAME);
        return menu;
    }

    public static ResourceBundle getResourceBundle(String baseName) {
        String locales = null;
        if (RESOURCES != null) {
            try {
                locales = RESOURCES.getString("LOCALES");
            }
            catch (MissingResourceException mre) {
                // LOCALES is not defined, locales stays null
            }
        }
        return LocaleUtil.getResourceBundle(baseName, locales);
    }

    /** Listener for Cut Copy Paste */

    public interface CCCPListener {
        public void doCopy();
        public void doCut();
        public void doPaste();
    }

    public interface SelectAllListener {
        public void doSelectAll();
    }
}
