/*
 * Exercises a SketchPanel shown in a visible JFrame: molecules are set from SMILES text or a file,
 * the panel's do-commands are called, and the test checks the resulting molecule, the
 * loaded-molecule-modified flag and the change events. Every touch of Swing goes through edt,
 * which runs the code on the event dispatch thread and waits for it. Values come back to the test
 * thread through one-element arrays, because lambdas can only capture effectively final locals.
 * The frame, the panel and the event list are rebuilt before each test and disposed after it, so
 * no state carries from one test to the next.
 */
package beldetia.marvin.sketch.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.marvin.common.UserSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Path;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sketcher panel in a window (needs a display; CI runs it under Xvfb): molecules set from
 * text, the do-commands of the menus and the change events they fire.
 */
class SketchPanelTest {

    private JFrame frame;
    private SketchPanel panel;
    /**
     * Filled by the listener added in open with the type of each sketch change event; tests clear
     * it just before the step whose events they check.
     */
    private final List<Integer> events = new ArrayList<Integer>();

    /**
     * invokeAndWait blocks until the runnable has finished, and it rethrows anything thrown inside
     * wrapped in an InvocationTargetException, so an assertion that fails inside a lambda still
     * fails the test.
     */
    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    @BeforeEach
    void open() throws Exception {
        // Aborts rather than fails the test when no display exists; frame then stays null, which
        // close checks for, since the after-each step still runs.
        assumeFalse(GraphicsEnvironment.isHeadless());
        edt(() -> {
            panel = new SketchPanel(null, new UserSettings());
            panel.addSketchChangeListener(e -> events.add(e.getType()));
            frame = new JFrame("sketch");
            frame.getContentPane().add(panel);
            frame.setSize(600, 500);
            frame.setVisible(true);
        });
    }

    @AfterEach
    void close() throws Exception {
        // Null when open was aborted by the headless assumption.
        if (frame != null) {
            edt(() -> {
                panel.exit(false);
                frame.dispose();
            });
        }
    }

    /**
     * Returns the largest absolute difference between any bond's length and 1.54, or 0 for a
     * molecule with no bonds; a bond squashed to 0.3 of that length (0.462) gives 1.54 - 0.462 =
     * 1.078.
     */
    private static double maxBondLengthError(Molecule m) {
        double err = 0;
        for (int i = 0; i < m.getBondCount(); ++i) {
            MolBond b = m.getBond(i);
            err = Math.max(err, Math.abs(b.getAtom1().getLocation().distance(b.getAtom2().getLocation()) - 1.54));
        }
        return err;
    }

    @Test
    void smilesIsLaidOutAndCleanUndoDeleteEditIt() throws Exception {
        // CC(=O)O has four heavy atoms and no explicit hydrogens, so the count is 4; a dimension
        // of 2 shows that coordinates were generated when the text was set.
        edt(() -> panel.setMol("CC(=O)O"));
        Molecule[] m = new Molecule[1];
        edt(() -> m[0] = panel.getMol());
        assertEquals(4, m[0].getAtomCount());
        assertEquals(2, m[0].getDim());
        assertFalse(panel.isLoadedMolModified());

        // squash the coordinates, then clean brings the C-C bond lengths back
        edt(() -> {
            Molecule cur = panel.getEditor().getMol();
            for (int i = 0; i < cur.getAtomCount(); ++i) {
                MolAtom a = cur.getAtom(i);
                // Scaling every coordinate about the origin by 0.3 shrinks each bond to 0.3 of its
                // length, so the error jumps above 1 and the later check below 0.1 can only pass
                // if doClean restores the lengths.
                a.setXY(a.getX() * 0.3, a.getY() * 0.3);
            }
            panel.doClean(2);
        });
        edt(() -> m[0] = panel.getMol());
        assertTrue(maxBondLengthError(m[0]) < 0.1, "bond lengths after clean");

        edt(() -> {
            // a scrolled view between the edits is restored by the undo
            panel.scroll(30, 10);
            panel.doSelectAll();
        });
        // Cleared here so that only events fired by the deletion are checked.
        events.clear();
        // the Delete key of the canvas
        edt(() -> panel.getCanvas().getActionMap().get("delete").actionPerformed(null));
        edt(() -> m[0] = panel.getMol());
        assertEquals(0, m[0].getAtomCount());
        assertTrue(panel.isLoadedMolModified());
        assertTrue(events.contains(SketchChangeEvent.CONTEXT_CHANGED));

        // Each command runs in its own edt call, so the molecule read afterwards reflects the
        // finished undo or redo.
        edt(() -> panel.doUndo());
        edt(() -> m[0] = panel.getMol());
        assertEquals(4, m[0].getAtomCount());
        edt(() -> panel.doRedo());
        edt(() -> m[0] = panel.getMol());
        assertEquals(0, m[0].getAtomCount());
    }

    @Test
    void mirrorAndHydrogenizeChangeTheStructure() throws Exception {
        edt(() -> panel.setMol("CN"));
        double[] x = new double[2];
        edt(() -> {
            Molecule cur = panel.getEditor().getMol();
            // The difference is read on the same Molecule object before and after the mirror, so
            // the check relies on doHmirror moving the editor's atoms in place.
            x[0] = cur.getAtom(1).getX() - cur.getAtom(0).getX();
            panel.doHmirror();
            x[1] = cur.getAtom(1).getX() - cur.getAtom(0).getX();
        });
        assertEquals(-x[0], x[1], 1e-6);
        int[] n = new int[1];
        edt(() -> {
            panel.doHydrogenize(true);
            n[0] = panel.getMol().getAtomCount();
        });
        // Methylamine with explicit hydrogens: 2 heavy atoms + 3 H on C + 2 H on N = 7.
        assertEquals(7, n[0]);
        edt(() -> {
            panel.doNew();
            n[0] = panel.getMol().getAtomCount();
        });
        assertEquals(0, n[0]);
    }

    /** Moves the pointer to the first atom of the element and clicks it with the left button. */
    private void clickAtom(int atno) throws Exception {
        edt(() -> {
            SketchCanvas c = panel.getCanvas();
            Molecule mol = panel.getEditor().getMol();
            MolAtom a = null;
            // Walking down from the last atom and overwriting a leaves the lowest-indexed atom of
            // that number; if none matches, a stays null and the call to a.getX() throws.
            for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
                if (mol.getAtom(i).getAtno() == atno) {
                    a = mol.getAtom(i);
                }
            }
            // The painter's point for the atom's coordinates serves as the pixel position of all
            // three mouse events.
            Point p = panel.getEditor().getPainter().calcGP(a.getX(), a.getY(), a.getZ());
            long t = System.currentTimeMillis();
            // dispatchEvent processes each event synchronously, in the order move, press, release,
            // as a real click produces them.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, t, 0, p.x, p.y, 0, false));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false));
        });
    }

    private void type(char ch) throws Exception {
        // A KEY_TYPED event must carry VK_UNDEFINED as its key code, or the KeyEvent constructor
        // throws; the event goes straight to the panel's keyTyped, not through the canvas.
        edt(() -> panel.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch)));
    }

    @Test
    void keyedInElementsReplaceClickedAtoms() throws Exception {
        edt(() -> panel.setMol("CC"));
        // "N" is also the start of Na, Ne...: it waits for Enter
        type('N');
        assertEquals("N", panel.getKeyinString());
        // Enter commits the pending key-in text and empties the buffer, leaving N as the element
        // that the next clicked atom takes.
        edt(() -> panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
        assertEquals("", panel.getKeyinString());
        events.clear();
        clickAtom(6);
        assertTrue(events.contains(SketchChangeEvent.CONTEXT_CHANGED));
        // "Br" names one element only: taken at once
        type('B');
        type('r');
        // The first click already turned the lowest-indexed carbon into N, so this click hits the
        // remaining carbon.
        clickAtom(6);
        Molecule[] m = new Molecule[1];
        edt(() -> m[0] = panel.getMol());
        assertEquals(2, m[0].getAtomCount());
        assertEquals(1, m[0].getBondCount());
        // With the sum at 42 and one of the atoms being nitrogen (7), the other must be 35 (Br).
        assertEquals(7 + 35, m[0].getAtom(0).getAtno() + m[0].getAtom(1).getAtno());
        assertTrue(m[0].getAtom(0).getAtno() == 7 || m[0].getAtom(1).getAtno() == 7);
        assertTrue(panel.isLoadedMolModified());
    }

    @Test
    void copiedMoleculeIsPastedIntoTheClearedDesk() throws Exception {
        edt(() -> {
            panel.setMol("CCO");
            panel.doCopy();
            panel.doNew();
        });
        String[] smiles = new String[1];
        edt(() -> {
            // An assertion failing here, inside the lambda, reaches the test through
            // invokeAndWait.
            assertEquals(0, panel.getMol().getAtomCount());
            panel.doPaste();
            smiles[0] = panel.getMol("smiles");
        });
        assertEquals("CCO", smiles[0]);
    }

    @Test
    void superatomGroupIsContractedAndExpanded() throws Exception {
        edt(() -> panel.setMol("c1ccccc1"));
        int[] n = new int[3];
        boolean[] made = new boolean[1];
        edt(() -> {
            panel.doSelectAll();
            made[0] = panel.createGroup(beldetia.marvin.sketch.MolEditor.SGROUP_CREATE_SUP, "Ph");
            panel.doContractSgroup(null);
            // Contracting leaves a single atom standing for the whole ring; expanding brings back
            // all 6 atoms while the group itself remains, so the sgroup count stays 1.
            n[0] = panel.getEditor().getMol().getAtomCount();
            panel.doExpandSgroup(null);
            n[1] = panel.getEditor().getMol().getAtomCount();
            n[2] = panel.getEditor().getMol().getSgroupCount();
        });
        assertTrue(made[0]);
        assertEquals(1, n[0]);
        assertEquals(6, n[1]);
        assertEquals(1, n[2]);
    }

    @Test
    void savedFileIsOpenedAgain(@TempDir Path dir) throws Exception {
        // JUnit creates the temporary directory and deletes it after the test.
        File f = dir.resolve("ethanol.mol").toFile();
        edt(() -> {
            panel.setMol("OCC");
            // Explicit hydrogens make the molecule modified and bring it to 9 atoms (3 heavy + 6
            // H), a count that can only survive the round trip if the file holds the hydrogens.
            panel.doHydrogenize(true);
            assertTrue(panel.isLoadedMolModified());
            panel.setFile(f);
            panel.doSave();
        });
        // the file is written in the background
        for (int i = 0; i < 100 && !(f.length() > 0 && !panel.isLoadedMolModified()); ++i) {
            Thread.sleep(50);
        }
        assertTrue(f.length() > 0);
        assertFalse(panel.isLoadedMolModified());
        int[] n = new int[1];
        edt(() -> {
            panel.doNew();
            panel.setMol(f, null);
            n[0] = panel.getMol().getAtomCount();
        });
        assertEquals(9, n[0]);
        // Reading from the file makes it the panel's current file and leaves the molecule
        // unmodified.
        assertEquals(f, panel.getFile());
        assertFalse(panel.isLoadedMolModified());
    }

    @Test
    void zoomKeepsTheMiddleOfTheView() throws Exception {
        edt(() -> panel.setMol("CCCCCC"));
        java.awt.Rectangle[] r = new java.awt.Rectangle[2];
        int[] mid = new int[2];
        edt(() -> {
            r[0] = panel.getEditor().calcMolBoundingRectangle();
            // Doubling the scale is expected to double the pixel width of the molecule's bounding
            // rectangle, checked to within a ratio of 0.2.
            panel.setScale(panel.getScale() * 2);
            r[1] = panel.getEditor().calcMolBoundingRectangle();
            Point c = panel.getEditor().getCorner();
            // Subtracting the corner's x gives the position of the rectangle's centre within the
            // view, which must lie within 3 pixels of half the canvas width.
            mid[0] = (int) (r[1].getCenterX() - c.x);
            mid[1] = panel.getCanvas().getWidth() / 2;
        });
        assertEquals(2.0, r[1].getWidth() / r[0].getWidth(), 0.2);
        assertEquals(mid[1], mid[0], 3);
    }
}
