package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sketcher started as the program's command is, on a file and on the standard
 * input, shows its window with the structure (needs a display; CI runs it under Xvfb). The
 * windows are disposed, not closed, as closing the last one ends the program.
 */
@Timeout(60)
class SketchStartTest {

	private final List<Window> opened = new ArrayList<Window>();

	@AfterEach
	void dispose() throws Exception {
		SwingUtilities.invokeAndWait(() -> opened.forEach(Window::dispose));
	}

	private static MSketchPane find(Component c) {
		if (c instanceof MSketchPane) {
			return (MSketchPane)c;
		}
		if (c instanceof Container) {
			for (Component k : ((Container)c).getComponents()) {
				MSketchPane p = find(k);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	/** Waits for a new sketcher window and returns the number of atoms its pane shows. */
	private int shownAtoms() throws Exception {
		// -1 means no new window has been found yet.
		int[] n = {-1};
		for (int i = 0; i < 200 && n[0] <= 0; i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					// Windows from earlier calls are skipped, so each call waits for its own
					// window.
					if (w instanceof Sketch && w.isShowing() && !opened.contains(w)) {
						n[0] = find(w).getMol().getAtomCount();
						// A window may show before its structure loads; it is taken only once it
						// has atoms.
						if (n[0] > 0) {
							opened.add(w);
						}
					}
				}
			});
		}
		return n[0];
	}

	@Test
	void fileAndStandardInputAreShown(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path mol = dir.resolve("acid.mol");
		Files.writeString(mol, MolExporter.exportToFormat(MolImporter.importMol("CC(=O)O"), "mol"));
		Sketch.main(new String[] {mol.toString()});
		// Acetic acid has 4 heavy atoms.
		assertEquals(4, shownAtoms());

		InputStream in = System.in;
		// Phenol has 7 heavy atoms.
		System.setIn(new ByteArrayInputStream("c1ccccc1O\n".getBytes(StandardCharsets.US_ASCII)));
		try {
			Sketch.main(new String[] {"-"});
		} finally {
			// Standard input is restored even if main throws.
			System.setIn(in);
		}
		assertEquals(7, shownAtoms());
	}
}
