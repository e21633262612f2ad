/*
 * Opens the result windows that sketcher menu commands and the viewer's print action produce, and
 * checks their size, contents and menus, and for conformers that the selection flows back into the
 * sketch. sketch builds a sketcher frame and clicks a menu item found by action command; await
 * then polls for the resulting window by name or title, and find locates the ViewPanel inside it.
 * Windows left open by a test are disposed after it, so the next await cannot pick up a stale one.
 * printAll fires the print action with a PDF target and answers its dialogs from the test thread
 * until the file is complete.
 */
package beldetia.marvin.view.swing;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the user sees of the result windows of the sketcher and of the viewer's printed table. */
class ViewerWindowsTest {

    @TempDir
    Path dir;

    @BeforeEach
    void display() {
        assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(Component c, Class<T> cl) {
        // Depth-first search of the component tree, c itself first, returning the first component
        // of the class; components that are not containers have no children to visit.
        if (cl.isInstance(c)) {
            return (T) c;
        }
        for (Component k : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            T t = find(k, cl);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** The menu item of the command, opening the menus on the way (their items are made then). */
    private static JMenuItem item(MenuElement menu, String command) {
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof JMenu) {
                ((JMenu) e).setSelected(true);
                ((JMenu) e).setSelected(false);
            }
            // Items are matched by action command, not by their text, and menus are searched depth
            // first with the first match returned.
            if (e instanceof JMenuItem && command.equals(((JMenuItem) e).getActionCommand())) {
                return (JMenuItem) e;
            }
            JMenuItem found = item(e, command);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Window await(String nameOrTitle) throws Exception {
        // Up to 600 polls of 100 ms, about a minute, since result windows are computed first; only
        // showing windows count.
        for (int t = 0; t < 600; t++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && (nameOrTitle.equals(w.getName())
                        || w instanceof JFrame && nameOrTitle.equals(((JFrame) w).getTitle()))) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + nameOrTitle);
    }

    /** A sketcher with the molecule; runs the menu command of its menu bar. */
    private static SketchPanel sketch(String smiles, String command) throws Exception {
        SketchPanel[] sp = new SketchPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            MSketchPane pane = new MSketchPane(new UserSettings());
            pane.setSaveIniEnabled(false);
            JFrame f = new JFrame("sketch");
            f.getContentPane().add(pane);
            f.setSize(700, 500);
            f.setVisible(true);
            try {
                // The molecule is set before the command runs so the command acts on it.
                sp[0] = (SketchPanel) pane.getMolPanel();
                sp[0].setMol(MolImporter.importMol(smiles));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            JMenuItem it = item(pane.getJMenuBar(), command);
            assertNotNull(it, command);
            // The click happens inside invokeAndWait; the caller awaits the result window
            // separately.
            it.doClick();
        });
        return sp[0];
    }

    @Test
    void toolsResultWindowOpensAtTheSizeOfItsCells() throws Exception {
        // The molecule has two stereocentres, so four stereoisomers are expected; await matches
        // the window by the command string as its name or title.
        sketch("CC(O)C(N)CC", "plugin_stereoisomer");
        Window w = await("plugin_stereoisomer");
        SwingUtilities.invokeAndWait(() -> {
            ViewPanel vp = find(w, ViewPanel.class);
            assertEquals(4, vp.getMolCount());
            // four cells in a row, each wide and high enough to show a molecule
            assertTrue(vp.getWidth() >= 4 * 100 && vp.getHeight() >= 100, vp.getSize().toString());
        });
    }

    @Test
    void clean3dMenuOpensTheConformersViewerWithItsMenuTexts() throws Exception {
        SketchPanel sp = sketch("CCCC", "clean3dSelConf");
        Window w = await("Conformers");
        SwingUtilities.invokeAndWait(() -> {
            ViewPanel vp = find(w, ViewPanel.class);
            // butane: anti and two gauche conformers, in 3D, not the 2D sketch
            assertEquals(3, vp.getMolCount());
            assertEquals(3, vp.getDocument(1).getPrimaryMolecule().getDim());
            assertTrue(vp.getWidth() >= 3 * 100 && vp.getHeight() >= 100, vp.getSize().toString());
            JMenu file = ((JFrame) w).getJMenuBar().getMenu(0);
            assertEquals("Save All...", file.getItem(0).getText());
            assertEquals('A', file.getItem(0).getMnemonic());
            assertEquals("Print All...", file.getItem(5).getText());
            // click the second conformer, then "Use selected": it comes into the sketch
            ViewCanvas c = vp.getCanvas(1);
            // A mouse press at (5, 5) inside canvas 1 selects the second conformer.
            c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
            // The Use selected button is the component in the south of the frame's BorderLayout.
            javax.swing.JButton use = (javax.swing.JButton) ((java.awt.BorderLayout) ((JFrame) w).getContentPane().getLayout())
                .getLayoutComponent(java.awt.BorderLayout.SOUTH);
            assertEquals("Use selected", use.getText());
            use.doClick();
            assertFalse(w.isShowing());
        });
        // A second invokeAndWait runs after events the click posted, and then the sketch holds a
        // 3D molecule with butane's four carbons.
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(3, sp.getMol().getDim());
            assertEquals(4, sp.getMol().getAtomCount());
        });
    }

    /** Prints all records with the viewer's File > Print All... to PDF (the page is an image). */
    private byte[] printAll(File sdf, boolean texts, String name) throws Exception {
        File pdf = dir.resolve(name).toFile();
        ViewPanel[] vp = new ViewPanel[1];
        JMenuItem[] printAll = new JMenuItem[1];
        SwingUtilities.invokeAndWait(() -> {
            vp[0] = new ViewPanel(null, 2, null);
            Properties p = new Properties();
            p.put("visibleRows", "2");
            p.put("visibleCols", "2");
            // The print goes to a PDF file, whose location the loop below supplies through the
            // file chooser.
            p.put("printMode", "pdf");
            // With texts on, the VAL field and molecule names are shown too, so files printed with
            // and without them can be compared.
            if (texts) {
                p.put("fields", "VAL");
                p.put("showMolName", "true");
            }
            vp[0].setProperties(p);
            JFrame f = new JFrame("viewer");
            f.add(vp[0]);
            // A menu item wrapping the print-all action lets doClick fire it as a user choice
            // would.
            printAll[0] = new JMenuItem(vp[0].getViewActions().getPrintAll());
            f.setSize(500, 500);
            f.setVisible(true);
            try {
                vp[0].openFile(sdf);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Printing starts only once the four visible cells hold their documents.
        ViewPanelTest.waitForCells(vp[0], 4);
        // invokeLater rather than invokeAndWait, so the test thread is not held while the print
        // action shows its dialogs, which the loop below answers.
        SwingUtilities.invokeLater(() -> printAll[0].doClick());
        // Up to 300 rounds of 100 ms until the file ends with the PDF end marker; ISO-8859-1 maps
        // every byte to one character, so the marker is found in binary content.
        for (int t = 0; t < 300 && !(pdf.exists() && new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").contains("%%EOF")); t++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    // A visible dialog holding a file chooser gets the PDF path and is approved;
                    // any other visible dialog is closed once the PDF exists.
                    JFileChooser fc = w instanceof JDialog && w.isVisible() ? find(w, JFileChooser.class) : null;
                    if (fc != null) {
                        fc.setSelectedFile(pdf);
                        fc.approveSelection();
                    } else if (w instanceof JDialog && w.isVisible() && pdf.exists()) {
                        w.dispose();
                    }
                }
            });
        }
        return Files.readAllBytes(pdf.toPath());
    }

    @Test
    void printedTableShowsNamesAndFieldsOfTheRecords() throws Exception {
        File sdf = beldetia.marvin.view.MDocStorageTest.sdf(dir, 4);
        byte[] with = printAll(sdf, true, "with.pdf");
        byte[] without = printAll(sdf, false, "without.pdf");
        // Differing bytes show that names and fields change the printed page.
        assertFalse(java.util.Arrays.equals(with, without), "names and fields not printed");
    }
}
