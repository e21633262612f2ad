/*
 * Checks the viewer's edit-structure action. It opens a sketcher frame for the selected cell,
 * copies edits back into that cell when the window is closed, and drops them when Cancel is
 * clicked. Everything runs in one event-thread task, which opens the editor twice on the same
 * cell.
 */
package beldetia.marvin.sketch.swing.modules;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A record of the viewer is edited in the sketcher window and comes back when it is closed. */
class SketchInViewTest {

    @Test
    void editedMoleculeComesBackIntoTheCellWhenTheSketcherCloses() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Molecule ethane = MolImporter.importMol("CC");
        Molecule benzene = MolImporter.importMol("c1ccccc1");
        SwingUtilities.invokeAndWait(() -> {
            // Cell 0 holds benzene and cell 1 ethane. Cell 1 is made editable and selected, so the
            // action edits ethane in a frame titled "Edit record 2".
            ViewPanel vp = new ViewPanel(null, 2, null);
            vp.molLoaded(new Molecule[] {benzene, ethane}, 0);
            vp.setEditable(1);
            vp.setSelectedCellIndex(1);

            // closing the window keeps the edit
            JFrame w = openEditor(vp);
            Molecule m = ((MSketchPane) sketchOf(w)).getDocument().getPrimaryMolecule();
            assertEquals(2, m.getAtomCount());
            MolAtom o = new MolAtom(8, 3, 0, 0);
            m.add(o);
            m.add(new MolBond(m.getAtom(1), o));
            // A WINDOW_CLOSING event runs the frame's close handling synchronously. Ethane plus
            // the added oxygen gives 3 atoms in both the document and the canvas of cell 1, while
            // cell 0 keeps benzene's 6.
            w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
            assertFalse(w.isDisplayable());
            assertEquals(3, vp.getDocument(1).getPrimaryMolecule().getAtomCount());
            assertEquals(3, vp.getCanvas(1).getDocument().getPrimaryMolecule().getAtomCount());
            assertEquals(6, vp.getDocument(0).getPrimaryMolecule().getAtomCount());

            // Cancel drops it
            w = openEditor(vp);
            ((MSketchPane) sketchOf(w)).getDocument().getPrimaryMolecule().add(new MolAtom(7, 5, 0, 0));
            ((javax.swing.JButton) ((javax.swing.JPanel) w.getContentPane().getComponent(1)).getComponent(1)).doClick();
            // Cancel is reached by position, as the second component of the content pane's second
            // child; the nitrogen added before it must not reach cell 1, which keeps 3 atoms.
            assertFalse(w.isDisplayable());
            assertEquals(3, vp.getDocument(1).getPrimaryMolecule().getAtomCount());
        });
    }

    /**
     * fail() throws, so the return null after it is never reached.
     */
    private static JFrame openEditor(ViewPanel vp) {
        vp.getViewActions().getEditStructure().actionPerformed(new ActionEvent(vp, 0, "edit"));
        for (Frame f : Frame.getFrames()) {
            if ("Edit record 2".equals(f.getTitle()) && f.isVisible()) {
                return (JFrame) f;
            }
        }
        fail("no sketcher window");
        return null;
    }

    /**
     * Returns the content pane's first component, which callers cast to MSketchPane.
     */
    private static Object sketchOf(JFrame w) {
        return w.getContentPane().getComponent(0);
    }
}
