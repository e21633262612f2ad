/*
 * Checks molecule alignment inside a 3D scene. Helpers build 3D molecules from SMILES and load
 * them into a GraphicScene. AlignmentForMSpace.align is then run, and its outcome is read back
 * from the error message and title kept by the scene's event handler. The tests cover a missing
 * licence, inputs refused by molecule count or size, and the non-modal AlignmentDialog driven
 * through its own buttons.
 */
package beldetia.marvin.space.gui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.marvin.alignment.AlignmentType;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.struc.Embed3D;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class AlignmentForMSpaceTest {

    /**
     * Reads the SMILES, lays the molecule out with clean(2, null), then embeds it in 3D, so every
     * molecule passed to scene has 3D coordinates.
     */
    static Molecule mol3D(String smiles) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(smiles, m);
        m.clean(2, null);
        Embed3D.embed(m);
        return m;
    }

    /**
     * Wraps each molecule in its own MoleculeComponent. finishOperation is called once, after all
     * components are added, not once per component.
     */
    static GraphicScene scene(Molecule... mols) {
        GraphicScene gs = new GraphicScene();
        for (Molecule m : mols) {
            gs.getEventHandler().addComponent(new MoleculeComponent(m), true, null, true);
        }
        gs.getEventHandler().finishOperation();
        return gs;
    }

    @Test
    void twoMoleculesWithoutLicenceAreReportedAndNothingIsAdded() throws Exception {
        Molecule a = mol3D("OCCc1ccccc1");
        // The first molecule is kept in a variable so its atom count can be checked afterwards, to
        // show align did not change the input.
        GraphicScene gs = scene(a, mol3D("NCCc1ccccc1"));
        AlignmentForMSpace afm = new AlignmentForMSpace(gs);
        // CXN alignment with every molecule rigid; without the licence align reports an error
        // instead of aligning.
        afm.setAlignmentProperties(AlignmentType.CXN, AlignmentForMSpace.AlignmentFlexMode.ALL_RIGID);
        afm.align();
        String msg = gs.getEventHandler().getLastErrorMessage();
        assertNotNull(msg);
        assertTrue(msg.contains("Conformation Plugin Group"), msg);
        assertEquals("Alignment error", gs.getEventHandler().getLastErrorTitle());
        // Nothing was added on failure: the scene still has one cell with just the two input
        // components, and the first one is still visible.
        assertEquals(1, gs.getCellCount());
        assertEquals(2, gs.getCell(0).getComponentCount());
        assertTrue(gs.getCell(0).getComponent(0).isVisible());
        // the inputs were cloned before hydrogens were added
        assertEquals(9, a.getAtomCount());
    }

    @Test
    void wrongInputsAreRefusedBeforeAligning() throws Exception {
        GraphicScene one = scene(mol3D("OCCc1ccccc1"));
        // A single molecule is below the minimum of 2, so the input check refuses it before any
        // alignment work.
        new AlignmentForMSpace(one).align();
        assertEquals("Molecule count should be between 2 and 6 to align.",
                one.getEventHandler().getLastErrorMessage());

        // explicit hydrogens are dropped before counting: 71 carbons are over the 70-atom limit
        Molecule chain = new Molecule();
        // The chain is read straight from SMILES with no clean or embedding, unlike mol3D; the
        // size check still rejects it.
        new SmilesImport().readMol("C".repeat(71), chain);
        GraphicScene big = scene(chain, mol3D("CCO"));
        new AlignmentForMSpace(big).align();
        assertTrue(big.getEventHandler().getLastErrorMessage().contains("drug sized molecules only"));
    }

    @Test
    void dialogFindsItsFrameAndAlignsFromTheButton() throws Exception {
        // Needs a real display for the frame and dialog.
        assumeFalse(GraphicsEnvironment.isHeadless());
        GraphicScene gs = scene(mol3D("CCO"));
        JFrame f = new JFrame();
        // One-element array so the lambda running on the event thread can hand the dialog back to
        // the test thread.
        AlignmentDialog[] d = new AlignmentDialog[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                // The scene goes into the frame before the dialog is built; the assertSame below
                // checks that the dialog takes that frame as its owner.
                f.getContentPane().add(gs);
                d[0] = new AlignmentDialog(gs);
                d[0].setVisible(true);
            });
            assertSame(f, d[0].getOwner());
            assertFalse(d[0].isModal());
            // Clicking Align with one molecule gives the same count error as calling align
            // directly.
            SwingUtilities.invokeAndWait(() -> button(d[0], "Align").doClick());
            assertEquals("Molecule count should be between 2 and 6 to align.",
                    gs.getEventHandler().getLastErrorMessage());
            SwingUtilities.invokeAndWait(() -> button(d[0], "Cancel").doClick());
            assertFalse(d[0].isVisible());
        } finally {
            // Runs in finally on the event thread so the windows are released even when an
            // assertion fails; d[0] is null if construction threw.
            SwingUtilities.invokeAndWait(() -> {
                if (d[0] != null) {
                    d[0].dispose();
                }
                f.dispose();
            });
        }
    }

    /**
     * Depth-first search of the component tree for the first AbstractButton with exactly this
     * text. It returns null when none is found, so a renamed button makes the caller's doClick
     * throw.
     */
    private static AbstractButton button(java.awt.Container c, String text) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
                return (AbstractButton) k;
            }
            if (k instanceof java.awt.Container) {
                AbstractButton b = button((java.awt.Container) k, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
