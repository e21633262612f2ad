/*
 * Drives a full MSketchPane shown in a frame by typing keys through the panel's keyTyped and
 * dispatching synthetic mouse events to its canvas, then checks the edited molecule. Each test
 * runs its drawing inside a single edt call, so the events and assertions run in order on the
 * event dispatch thread. The last test also saves through the File menu and reads the file back.
 * The shared edt, await, chooser, item and until helpers are imported from SketchUserJobsTest, and
 * @Timeout bounds each test at 60 seconds.
 */
package beldetia.marvin.sketch.swing.actions;

import static beldetia.marvin.sketch.swing.actions.SketchUserJobsTest.await;
import static beldetia.marvin.sketch.swing.actions.SketchUserJobsTest.chooser;
import static beldetia.marvin.sketch.swing.actions.SketchUserJobsTest.edt;
import static beldetia.marvin.sketch.swing.actions.SketchUserJobsTest.item;
import static beldetia.marvin.sketch.swing.actions.SketchUserJobsTest.until;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drawing with the keys and the mouse on the canvas: an element key over an atom, a ring key on
 * a chain atom, and a new sketch saved through the menu (needs a display).
 */
@Timeout(60)
class SketchDrawKeysTest {

    private JFrame frame;
    private MSketchPane pane;
    private SketchPanel panel;

    @BeforeEach
    void open() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        edt(() -> {
            pane = new MSketchPane(new UserSettings());
            pane.setSaveIniEnabled(false);
            // Turned off so that exit in close runs without asking for confirmation.
            pane.setConfirmExit(false);
            panel = (SketchPanel) pane.getMolPanel();
            frame = new JFrame("sketch");
            frame.getContentPane().add(pane);
            frame.setSize(800, 650);
            frame.setVisible(true);
        });
    }

    @AfterEach
    void close() throws Exception {
        if (pane != null) {
            edt(() -> {
                // Disposes any other window still showing, such as a dialog left over from a test,
                // before the pane exits.
                for (Window w : Window.getWindows()) {
                    if (w != frame && w.isShowing()) {
                        w.dispose();
                    }
                }
                pane.exit();
                frame.dispose();
            });
        }
    }

    private void mouse(int id, Point p, int mods) {
        SketchCanvas c = panel.getCanvas();
        // Every event carries button 1 and a click count of 1, whatever its kind.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, p.x, p.y, 1, false,
                MouseEvent.BUTTON1));
    }

    private Point at(MolAtom a) {
        // The atom's z is taken as 0.
        return panel.getEditor().getPainter().calcGP(a.getX(), a.getY(), 0);
    }

    /** Types the key with the pointer resting on the point, then clicks there if asked. */
    private void keyAt(Point p, char ch, boolean click) {
        // The pointer is moved onto the point before the key is typed, so the key applies at that
        // position.
        mouse(MouseEvent.MOUSE_MOVED, p, 0);
        panel.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
        if (click) {
            mouse(MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_DOWN_MASK);
            mouse(MouseEvent.MOUSE_RELEASED, p, InputEvent.BUTTON1_DOWN_MASK);
        }
    }

    /** N and Enter over the end carbon of ethanol make it a nitrogen in the same place. */
    @Test
    void elementKeyOverAnAtomChangesItInPlace() throws Exception {
        edt(() -> {
            panel.setMol("CCO");
            MolAtom c1 = panel.getEditor().getMol().getAtom(0);
            double x = c1.getX(), y = c1.getY();
            keyAt(at(c1), 'N', false);
            // Enter commits the typed N, since N alone may start a longer element symbol.
            panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            // The changed atom keeps index 0 and the same coordinates, to within 1e-6.
            MolAtom n = panel.getEditor().getMol().getAtom(0);
            assertEquals(7, n.getAtno());
            assertEquals(x, n.getX(), 1e-6);
            assertEquals(y, n.getY(), 1e-6);
        });
    }

    /** 6 and a click on the middle carbon of ethanol sprout a cyclohexyl ring of carbons. */
    @Test
    void ringKeyOnAChainAtomSproutsACarbocycle() throws Exception {
        edt(() -> {
            panel.setMol("CCO");
            keyAt(at(panel.getEditor().getMol().getAtom(1)), '6', true);
            Molecule m = panel.getEditor().getMol();
            // The 3 atoms of ethanol plus 6 new ring carbons give 9, and every atom must be carbon
            // or the original oxygen.
            assertEquals(9, m.getAtomCount());
            for (int i = 0; i < 9; i++) {
                assertTrue(m.getAtom(i).getAtno() == 6 || m.getAtom(i).getAtno() == 8, "atom " + i);
            }
        });
    }

    /** A ring and a bond drawn in a new sketch are saved with their coordinates; the checker runs on it. */
    @Test
    void newSketchIsSavedWithCoordinates(@TempDir Path dir) throws Exception {
        edt(() -> {
            Point mid = new Point(panel.getCanvas().getWidth() / 2, panel.getCanvas().getHeight() / 2);
            // The ring and the bond are both drawn at the middle of the canvas; together they make
            // 6 + 1 = 7 atoms.
            keyAt(mid, '6', true);
            keyAt(mid, '1', true);
            assertEquals(7, panel.getEditor().getMol().getAtomCount());
            CheckerStatusbarComponent.getInstance(panel).check();
        });
        File f = dir.resolve("methyl.mol").toFile();
        // Posted with invokeLater instead of run through edt, so the test thread stays free to
        // find and answer the file chooser while the menu command is still running.
        SwingUtilities.invokeLater(() -> item(pane.getJMenuBar(), "saveAs").doClick());
        Window w = await(x -> chooser(x) != null);
        edt(() -> {
            chooser(w).setSelectedFile(f);
            chooser(w).approveSelection();
        });
        // The save runs in the background, so the test waits until the file has content.
        until(() -> f.length() > 0);
        Molecule m = MolImporter.importMol(new String(java.nio.file.Files.readAllBytes(f.toPath())));
        assertEquals(7, m.getAtomCount());
        // If every coordinate had been saved as one point, this distance would be 0; more than 2
        // shows that real coordinates were written.
        assertTrue(m.getAtom(0).getLocation().distance(m.getAtom(3).getLocation()) > 2, "atoms apart");
    }
}
