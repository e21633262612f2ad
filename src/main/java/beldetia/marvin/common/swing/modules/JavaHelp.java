/*
 * Builds a JavaHelp broker from the help set location the panel gives, at most once, and passes
 * display and button-binding requests on to it. "setMolPanel" must come before "doJavaHelp",
 * because without the panel no location is known and the load returns false. A parent set before
 * the load places the broker at that window's location. "setDisplayed" and "enableHelpOnButton" do
 * nothing until a load has succeeded.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.Window;
import java.net.URL;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JButton;

/**
 * JavaHelp window of a molecule panel (module "common.swing.JavaHelp"). Callbacks: "setParent"
 * (Window), "setMolPanel" (MolPanel), "doJavaHelp" (loads the help set named by
 * {@link MolPanel#getHelpSetLocation()}), "setDisplayed" (Boolean), "enableHelpOnButton"
 * (Object[] {JButton, String help id}).
 */
public class JavaHelp implements CallbackIface {

    private Window parent;
    private MolPanel molPanel;
    /**
     * Stays null until a load succeeds; after that, load() returns true without reading the help
     * set again.
     */
    private HelpBroker broker;

    public Object callback(String op, Object arg) {
        if ("setParent".equals(op)) {
            parent = (Window)arg;
        } else if ("setMolPanel".equals(op)) {
            molPanel = (MolPanel)arg;
        } else if ("doJavaHelp".equals(op)) {
            return Boolean.valueOf(load());
        } else if ("setDisplayed".equals(op)) {
            if (broker != null) {
                broker.setDisplayed(((Boolean)arg).booleanValue());
            }
        } else if ("enableHelpOnButton".equals(op)) {
            // Element 0 is the button and element 1 the help id; null is passed as the
            // presentation.
            Object[] a = (Object[])arg;
            if (broker != null) {
                broker.enableHelpOnButton((JButton)a[0], (String)a[1], null);
            }
        }
        return null;
    }

    private boolean load() {
        if (broker != null) {
            return true;
        }
        String loc = molPanel != null ? molPanel.getHelpSetLocation() : null;
        if (loc == null) {
            return false;
        }
        try {
            ClassLoader cl = JavaHelp.class.getClassLoader();
            // The location is first looked up as a resource through this class's loader; if that
            // finds nothing, it is parsed as an absolute URL. A malformed string throws, and the
            // catch below handles it.
            URL url = HelpSet.findHelpSet(cl, loc);
            if (url == null) {
                url = new URL(loc);
            }
            HelpSet hs = new HelpSet(cl, url);
            broker = hs.createHelpBroker();
            if (parent != null) {
                broker.setLocation(parent.getLocation());
            }
            return true;
        } catch (Exception ex) {
            System.err.println("Cannot load the help set " + loc + ": " + ex);
            return false;
        }
    }
}
