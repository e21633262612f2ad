/*
 * Opens a real sketcher window, collects the Tools menu items by action command, and runs each
 * plugin by loading a SMILES string and clicking its item on the Swing thread. The test thread
 * then polls for the result window, which is found by its component name, and reads its text area
 * or view panel. A shown "pluginMessage" window ends any other wait as a failure carrying its
 * text. The test is skipped without a display, and every window is disposed afterwards even if an
 * assertion fails.
 */
package beldetia.marvin.plugin;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The calculator plugins run from the sketcher's Tools menu and show their results. */
class PluginManagerTest {

    /**
     * Keyed by action command, for example "plugin_logp". If two items share a command, the one
     * collected later wins.
     */
    private final Map<String, JMenuItem> items = new HashMap<String, JMenuItem>();

    /**
     * Walks submenus recursively, so items nested at any depth of the Tools menu are collected.
     */
    private void collect(JMenu menu) {
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenu) {
                collect((JMenu) c);
            } else if (c instanceof JMenuItem) {
                items.put(((JMenuItem) c).getActionCommand(), (JMenuItem) c);
            }
        }
    }

    /** Waits for the window of the given name; a message window fails with its text. */
    private static Window await(String name) throws Exception {
        // Polls up to 1200 times every 100 ms, roughly two minutes in all, to allow for slow
        // calculations.
        for (int t = 0; t < 1200; t++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && name.equals(w.getName())) {
                    return w;
                }
                // An error dialog shown while a result window is expected fails the test at once
                // with its message, instead of waiting out the timeout.
                if (w.isShowing() && "pluginMessage".equals(w.getName()) && !name.equals("pluginMessage")) {
                    fail(String.valueOf(find((Container) w, JOptionPane.class).getMessage()));
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + name);
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(Container c, Class<T> cl) {
        // Depth-first search that returns the first component of the class, or null if there is
        // none.
        for (Component k : c.getComponents()) {
            if (cl.isInstance(k)) {
                return (T) k;
            }
            if (k instanceof Container) {
                T t = find((Container) k, cl);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private Window run(SketchPanel panel, String key, String smiles) throws Exception {
        // The molecule is set and the item clicked on the Swing thread, as Swing requires, while
        // the wait below runs on the test thread so the result window can still be shown.
        SwingUtilities.invokeAndWait(() -> {
            try {
                panel.setMol(MolImporter.importMol(smiles));
            } catch (Exception e) {
                // The Runnable cannot throw checked import exceptions, so they are wrapped.
                throw new RuntimeException(e);
            }
            items.get("plugin_" + key).doClick();
        });
        return await("plugin_" + key);
    }

    @Test
    void pluginsOfTheToolsMenuShowTheirResults() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        JFrame frame = new JFrame("sketch");
        // A one-element array carries the pane out of the lambda, because a lambda can only
        // capture variables that are effectively final.
        MSketchPane[] pane = new MSketchPane[1];
        SwingUtilities.invokeAndWait(() -> {
            pane[0] = new MSketchPane(new UserSettings());
            pane[0].setSaveIniEnabled(false);
            frame.getContentPane().add(pane[0]);
            frame.setSize(700, 500);
            frame.setVisible(true);
            JMenuBar mb = pane[0].getJMenuBar();
            for (int i = 0; i < mb.getMenuCount(); i++) {
                if ("tools".equals(mb.getMenu(i).getName())) {
                    collect(mb.getMenu(i));
                }
            }
        });
        SketchPanel panel = (SketchPanel) pane[0].getMolPanel();
        try {
            assertTrue(items.keySet().containsAll(java.util.Arrays.asList("plugin_logp",
                "plugin_majorms", "plugin_stereoisomer", "plugin_alignment")), items.keySet().toString());

            // lactic acid: logP as text, the carboxylate at pH 7.4, two stereoisomers
            Window w = run(panel, "logp", "CC(O)C(=O)O");
            String logP = find((Container) w, JTextArea.class).getText();
            assertTrue(logP.startsWith("logP: "), logP);
            // substring(6) skips the six characters of "logP: ". Only the first line is parsed,
            // because more results may follow.
            assertTrue(Double.parseDouble(logP.substring(6).split("\n")[0]) < 1, logP);

            w = run(panel, "majorms", "CC(O)C(=O)O");
            Molecule ms = find((Container) w, ViewPanel.class).getDocument(0).getPrimaryMolecule();
            // Adding up the formal charges finds the net charge of the major species, which is −1
            // for the deprotonated acid.
            int charge = 0;
            for (int i = 0; i < ms.getAtomCount(); i++) {
                charge += ms.getAtom(i).getCharge();
            }
            assertEquals(-1, charge);

            w = run(panel, "stereoisomer", "CC(O)C(=O)O");
            assertEquals(2, find((Container) w, ViewPanel.class).getMolCount());
            assertTrue(find((Container) w, JTextArea.class).getText().contains("stereoisomerCount: 2"));

            // the menu's parameters: the generic tautomer, atom lists enumerated
            w = run(panel, "tautomer", "Oc1ccccn1");
            assertEquals("1", find((Container) w, ViewPanel.class).getDocument(0).getPrimaryMolecule()
                .getProperty("MOBILE_H"));
            w = run(panel, "markush", "[C,N]1=CC=CC=C1");
            assertEquals(2, find((Container) w, ViewPanel.class).getMolCount());

            // the two fragments aligned in 3D, shown by the alignment display
            w = run(panel, "alignment", "OCCc1ccccc1.NCCc1ccccc1");
            Molecule al = find((Container) w, ViewPanel.class).getDocument(0).getPrimaryMolecule();
            assertEquals(3, al.getDim());
            assertEquals(2, al.getFragCount());

            // the licence comes from the sketcher: run by the manager alone it is refused
            PluginManager pm = new PluginManager();
            assertNotNull(pm.callback("init", panel));
            // The arguments are the plugin key, the molecule, then an integer and a string that
            // this test leaves at 0 and "".
            pm.callback("runPlugin", new Object[] {"logp", panel.getMol(), 0, ""});
            w = await("pluginMessage");
            assertNotNull(find((Container) w, JOptionPane.class).getMessage());
        } finally {
            // Disposing every open window, including result and message windows, keeps later tests
            // from finding stale windows by name.
            SwingUtilities.invokeAndWait(() -> {
                for (Window x : Window.getWindows()) {
                    x.dispose();
                }
            });
        }
    }
}
