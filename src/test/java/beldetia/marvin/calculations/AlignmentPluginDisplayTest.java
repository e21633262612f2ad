/*
 * Checks that an alignment plugin display shows its result molecules in a Swing view panel. A
 * local subclass reads and writes the inherited displayInMarvinSpace flag, so the test can ask for
 * the 3D display and then see that it was switched off. The plugin is created from its class name,
 * and two named molecules are imported from SMILES. All panel work runs on the event dispatch
 * thread through invokeAndWait.
 */
package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The alignment results are shown in a viewer panel (no 3D viewer in this build). */
class AlignmentPluginDisplayTest {

    @Test
    void resultsAreShownInAViewPanelWithTheirNames() throws Exception {
        // Swing components need a display, so on a headless machine the test is skipped rather
        // than failed.
        assumeFalse(GraphicsEnvironment.isHeadless());
        // This local subclass exists only to reach the displayInMarvinSpace flag, which the tested
        // class changes as a side effect.
        class Display extends AlignmentPluginDisplay {
            void setSpace(boolean b) {
                displayInMarvinSpace = b;
            }

            boolean isSpace() {
                return displayInMarvinSpace;
            }
        }
        Display d = new Display();
        d.setPlugin(CalculatorPlugin.create("beldetia.marvin.calculations.AlignmentPlugin", null));
        Molecule a = MolImporter.importMol("OCCc1ccccc1");
        a.setName("first");
        Molecule b = MolImporter.importMol("NCCc1ccccc1");
        b.setName("second");
        // invokeAndWait blocks until the block has run and rethrows anything it throws, wrapped in
        // InvocationTargetException, so a failed assertion still fails the test.
        SwingUtilities.invokeAndWait(() -> {
            try {
                // asked for the 3D display: MarvinSpace is missing, so the view panel stands in
                d.setSpace(true);
                ViewPanel one = (ViewPanel) d.getResultComponent(new Molecule[] {a});
                // The fallback to the view panel also clears the flag.
                assertFalse(d.isSpace());
                assertEquals(1, one.getMolCount());
                assertNull(one.getL(0)); // a single result has no label
                assertEquals(Color.white, one.getMolbg());

                // The four numeric arguments are passed as given. With two molecules the panel
                // holds both and labels each with its molecule name, so index 1 is "second".
                ViewPanel two = d.createViewPanel(new Molecule[] {a, b}, 1, 2, 150, 1);
                assertEquals(2, two.getMolCount());
                assertEquals("second", two.getL(1));
                // Entry 0 is OCCc1ccccc1, which has 9 heavy atoms: six ring carbons, two chain
                // carbons and the oxygen. So no explicit hydrogens were added.
                assertEquals(9, two.getDocument(0).getPrimaryMolecule().getAtomCount());
                // The overload without layout arguments must refuse with
                // UnsupportedOperationException.
                assertThrows(UnsupportedOperationException.class, () -> d.createViewPanel(new Molecule[] {a, b}));
            } catch (Exception e) {
                // Checked exceptions cannot leave the Runnable, so they are rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
    }
}
