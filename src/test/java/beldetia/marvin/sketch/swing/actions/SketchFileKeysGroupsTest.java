/*
 * Drives an MSketchPane in a frame through its menus, Ctrl key shortcuts and synthetic mouse
 * events on the canvas, and also through a pane restored by Java serialization. The show helper
 * places a pane in the frame and re-points the pane and panel fields at it; open uses it at first
 * and the restore test uses it again for the deserialized pane. Menu commands that open a file
 * chooser are posted with invokeLater, so the test thread can wait for the chooser window and
 * answer it through edt. Writes to disk are awaited with until.
 */
package beldetia.marvin.sketch.swing.actions;

import static beldetia.marvin.sketch.swing.actions.SketchUserJobsTest.await;
import static beldetia.marvin.sketch.swing.actions.SketchUserJobsTest.byText;
import static beldetia.marvin.sketch.swing.actions.SketchUserJobsTest.chooser;
import static beldetia.marvin.sketch.swing.actions.SketchUserJobsTest.edt;
import static beldetia.marvin.sketch.swing.actions.SketchUserJobsTest.find;
import static beldetia.marvin.sketch.swing.actions.SketchUserJobsTest.item;
import static beldetia.marvin.sketch.swing.actions.SketchUserJobsTest.until;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketch;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sketcher in a frame, driven by its menus, keys and mouse: Save after Save As, the Ctrl
 * shortcuts before any menu was opened, a restored (deserialized) sketcher, Expand Group of a
 * contracted abbreviation (needs a display).
 */
@Timeout(60)
class SketchFileKeysGroupsTest {

    private JFrame frame;
    private MSketchPane pane;
    private SketchPanel panel;

    /**
     * Every helper reads the pane and panel fields, so they must be updated whenever the shown
     * pane changes.
     */
    private void show(MSketchPane p) {
        pane = p;
        panel = (SketchPanel) p.getMolPanel();
        frame.getContentPane().removeAll();
        frame.getContentPane().add(p);
        frame.validate();
    }

    @BeforeEach
    void open() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        edt(() -> {
            frame = new JFrame("sketch");
            frame.setSize(800, 650);
            frame.setVisible(true);
            MSketchPane p = new MSketchPane(new UserSettings());
            p.setSaveIniEnabled(false);
            p.setConfirmExit(false);
            show(p);
        });
    }

    @AfterEach
    void close() throws Exception {
        // Null when open was aborted by the headless assumption; the after-each step still runs
        // then.
        if (frame != null) {
            edt(() -> {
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

    private void mouse(int id, Point p, int mods, boolean popup) {
        SketchCanvas c = panel.getCanvas();
        // Only a right-button press is flagged as a popup trigger and carries BUTTON3; all other
        // events carry BUTTON1.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, p.x, p.y, 1, popup,
                popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
    }

    private void click(Point p, boolean right) {
        int mods = right ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        mouse(MouseEvent.MOUSE_MOVED, p, 0, false);
        mouse(MouseEvent.MOUSE_PRESSED, p, mods, right);
        // The release is never flagged as a popup trigger, so for a right click only the press can
        // open a popup.
        mouse(MouseEvent.MOUSE_RELEASED, p, mods, false);
    }

    private Point at(MolAtom a) {
        return panel.getEditor().getPainter().calcGP(a.getX(), a.getY(), 0);
    }

    /** A key pressed with Ctrl on the canvas. */
    private void ctrl(int key) {
        // Unlike the typed keys, which call keyTyped on the panel directly, this KEY_PRESSED event
        // goes to the canvas and passes through its key handling.
        SketchCanvas c = panel.getCanvas();
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                InputEvent.CTRL_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED));
    }

    private void typeRingAt(Point p) {
        panel.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '6'));
        // The typed 6 followed by a click at p adds a six-membered ring; the tests expect 9 atoms
        // after doing this on ethanol.
        click(p, false);
    }

    private void menuLater(String command) {
        SwingUtilities.invokeLater(() -> item(pane.getJMenuBar(), command).doClick());
    }

    /** After Save As the new file is the current one, and File > Save writes it. */
    @Test
    void saveAfterSaveAsWritesTheNewFile(@TempDir Path dir) throws Exception {
        File old = dir.resolve("ethanol.mol").toFile();
        // The same MDL text is written to the old file and compared with its content at the end.
        String ethanol = MolExporter.exportToFormat(MolImporter.importMol("CCO"), "mol");
        Files.writeString(old.toPath(), ethanol);
        File neu = dir.resolve("new.mol").toFile();
        edt(() -> pane.setMol(old, null));
        menuLater("saveAs");
        Window w = await(x -> chooser(x) != null);
        edt(() -> {
            chooser(w).setSelectedFile(neu);
            chooser(w).approveSelection();
        });
        // Waits until the new file has been written and has become the panel's current file.
        until(() -> neu.length() > 0 && neu.equals(panel.getFile()));
        edt(() -> typeRingAt(new Point(600, 450)));
        menuLater("save");
        until(() -> {
            try {
                // A read that throws, for example on a half-written file, counts as not ready yet
                // and is retried.
                return MolImporter.importMol(Files.readString(neu.toPath())).getAtomCount() == 9;
            } catch (Exception e) {
                return false;
            }
        });
        // The old file must be unchanged, which shows that Save wrote to the new file.
        assertEquals(ethanol, Files.readString(old.toPath()));
    }

    /** Ctrl+Z and Ctrl+Y on the canvas work before any menu has been opened. */
    @Test
    void ctrlShortcutsWorkBeforeAnyMenuIsOpened() throws Exception {
        int[] n = new int[3];
        edt(() -> {
            panel.setMol("CCO");
            typeRingAt(new Point(600, 450));
            n[0] = panel.getMol().getAtomCount();
            ctrl(KeyEvent.VK_Z);
            n[1] = panel.getMol().getAtomCount();
            ctrl(KeyEvent.VK_Y);
            n[2] = panel.getMol().getAtomCount();
        });
        // The ring takes ethanol from 3 to 9 atoms, Ctrl+Z takes it back to 3, and Ctrl+Y restores
        // 9.
        assertArrayEquals(new int[] {9, 3, 9}, n);
    }

    /** A sketcher read back as --deserialize reads it still selects with the mouse. */
    @Test
    void restoredSketcherSelectsWithTheMouse() throws Exception {
        edt(() -> {
            try {
                panel.setMol("CCO");
                frame.getContentPane().removeAll();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    // The pane is wrapped in an MSketch and written to bytes, the old pane exits,
                    // and the copy read back from the bytes is shown in its place.
                    out.writeObject(new MSketch(pane));
                }
                pane.exit();
                show(((MSketch) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
                        .readObject()).getMSketchPane());
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so the serialization errors are
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        edt(() -> {
            click(at(panel.getMol().getAtom(1)), false);
            // A single click on the middle atom is expected to select all three atoms.
            assertEquals(3, panel.getEditor().getSelectionMolecule().getAtomCount());
        });
    }

    /** The popup of a contracted abbreviation expands it. */
    @Test
    void contractedAbbreviationExpandsFromItsPopup(@TempDir Path dir) throws Exception {
        File f = dir.resolve("benzoic.mol").toFile();
        // A 9-atom molfile of benzoic acid whose atoms 7 to 9 form a superatom group labelled
        // COOH, joined to the ring by bond 1.
        Files.writeString(f.toPath(), "\n  hand\n\n  9  9  0  0  0  0  0  0  0  0999 V2000\n"
                + "   -0.1786    0.4854    0.0000 C   0  0\n    0.5361    0.8983    0.0000 C   0  0\n"
                + "    1.2506    0.4858    0.0000 C   0  0\n    1.2503   -0.3396    0.0000 C   0  0\n"
                + "    0.5356   -0.7526    0.0000 C   0  0\n   -0.1789   -0.3401    0.0000 C   0  0\n"
                + "   -1.6076    0.4854    0.0000 O   0  0\n   -0.8931    0.8979    0.0000 C   0  0\n"
                + "   -0.8931    1.7229    0.0000 O   0  0\n  8  1  1  0\n  1  2  2  0\n  2  3  1  0\n"
                + "  3  4  2  0\n  4  5  1  0\n  5  6  2  0\n  1  6  1  0\n  7  8  1  0\n  8  9  2  0\n"
                + "M  STY  1   1 SUP\nM  SAL   1  3   7   8   9\nM  SBL   1  1   1\nM  SMT   1 COOH\nM  END\n");
        edt(() -> {
            pane.setMol(f, null);
            MolAtom sup = null;
            for (int i = 0; i < panel.getMol().getAtomCount(); i++) {
                // Keeps the last atom that is an SgroupAtom, the one standing for the contracted
                // group.
                if (panel.getMol().getAtom(i) instanceof SgroupAtom) {
                    sup = panel.getMol().getAtom(i);
                }
            }
            // Loaded contracted: the 6 ring atoms plus one group atom.
            assertEquals(7, panel.getMol().getAtomCount(), "contracted");
            click(at(sup), true);
            JPopupMenu popup = null;
            for (Window w : Window.getWindows()) {
                for (JPopupMenu m : find(w, JPopupMenu.class)) {
                    // Keeps the last popup menu found visible in any window.
                    popup = m.isVisible() ? m : popup;
                }
            }
            JMenuItem expand = byText(popup, "Expand Group");
            assertNotNull(expand, "Expand Group offered");
            expand.doClick();
            // The popup is hidden by hand after the item is clicked.
            popup.setVisible(false);
            assertEquals(9, panel.getMol().getAtomCount(), "expanded");
        });
    }
}
