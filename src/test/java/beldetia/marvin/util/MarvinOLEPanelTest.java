/*
 * Checks the panel used for OLE embedding: a molfile set on it comes back out of getMOL, both
 * toolbars cannot float, and the sketch component is a SketchPanel.
 */
package beldetia.marvin.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import beldetia.formats.MolImporter;
import beldetia.marvin.sketch.swing.SketchPanel;

/** The sketcher panel embedded for OLE: the structure in and out as molfile, fixed toolbars. */
class MarvinOLEPanelTest {

	@Test
	void molfileInAndOutWithFixedToolbars() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		MarvinOLEPanel[] p = new MarvinOLEPanel[1];
		// Built on the event thread; the one-element array carries the panel back to the test
		// thread.
		SwingUtilities.invokeAndWait(() -> p[0] = new MarvinOLEPanel());
		try {
			// Acetic acid has 4 heavy atoms (2 C, 2 O), so the count read back from getMOL must be
			// 4.
			String in = MolImporter.importMol("CC(=O)O").toFormat("mol");
			p[0].setMOL(in);
			String[] out = new String[1];
			// getMOL and the toolbar checks run on the event thread; setMOL above is called from
			// the test thread.
			SwingUtilities.invokeAndWait(() -> {
				out[0] = p[0].getMOL();
				assertFalse(p[0].getLeftToolBar().isFloatable());
				assertFalse(p[0].getRightToolBar().isFloatable());
				assertTrue(p[0].getSketch() instanceof SketchPanel);
			});
			assertEquals(4, MolImporter.importMol(out[0]).getAtomCount());
		} finally {
			// release runs in finally on the event thread, so the panel is released even when an
			// assertion fails.
			SwingUtilities.invokeAndWait(() -> p[0].release());
		}
	}
}
