/*
 * Starts the sketcher on two copies of acetic acid with --olemode, edits one window, and closes
 * it. A timer answers Yes in the confirmation dialog. The test then takes the MRV text that is
 * printed between the OLE data marks on the standard output and reads it back. The main window
 * polling, the edit, the dialog answer and the restoring of System.out all follow a fixed order
 * around a blocking close. Windows and stray dialogs are disposed after the test.
 */
package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * --olemode: closing a window whose structure was edited asks whether to update
 * the OLE object; Yes prints the structure as MRV between the OLE data marks. Two windows are
 * opened and only one is closed, as closing the last one ends the program; the other is disposed.
 */
@Timeout(60)
class SketchOleModeTest {

	/**
	 * Filled by polling with the sketcher windows that show the structure; the cleanup disposes
	 * them.
	 */
	private final List<Window> opened = new ArrayList<Window>();

	/**
	 * Also disposes any leftover dialog, so an unanswered prompt does not outlive the test.
	 */
	@AfterEach
	void dispose() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			opened.forEach(Window::dispose);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog) {
					w.dispose();
				}
			}
		});
	}

	/**
	 * Depth-first search of the component tree; returns the first component of the class, or null.
	 */
	private static <T> T find(Component c, Class<T> k) {
		if (k.isInstance(c)) {
			return k.cast(c);
		}
		if (c instanceof Container) {
			for (Component x : ((Container)c).getComponents()) {
				T t = find(x, k);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	@Test
	void yesPrintsTheEditedStructureAsMrv(@TempDir Path dir) throws Exception {
		// The sketcher opens real windows, so the test is skipped without a display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		String mol = MolExporter.exportToFormat(MolImporter.importMol("CC(=O)O"), "mol");
		Path a = Files.writeString(dir.resolve("a.mol"), mol);
		Path b = Files.writeString(dir.resolve("b.mol"), mol);
		Sketch.main(new String[] {"--olemode", a.toString(), b.toString()});
		// Polls for up to 200 rounds of 50 ms until both windows show the loaded structure. The
		// list is rebuilt on the event thread each round.
		for (int i = 0; i < 200 && opened.size() < 2; i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {
				opened.clear();
				for (Window w : Window.getWindows()) {
					if (w instanceof Sketch && w.isShowing()
							&& find(w, MSketchPane.class).getMol().getAtomCount() == 4) {
						opened.add(w);
					}
				}
			});
		}
		assertEquals(2, opened.size());

		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String[] title = new String[1];
		// The closing call blocks while the modal dialog is open, so this timer runs from the
		// dialog's event loop. It finds the dialog, notes its title, answers Yes and stops itself.
		Timer yes = new Timer(200, e -> {
			for (Window d : Window.getWindows()) {
				if (d instanceof JDialog && d.isShowing()) {
					title[0] = ((JDialog)d).getTitle();
					find(d, JOptionPane.class).setValue(JOptionPane.YES_OPTION);
					((Timer)e.getSource()).stop();
				}
			}
		});
		// The output is captured before the close because the structure is printed when Yes is
		// chosen.
		System.setOut(new PrintStream(out, true));
		try {
			SwingUtilities.invokeAndWait(() -> {
				Window w = opened.get(0);
				((SketchPanel)find(w, MSketchPane.class).getMolPanel()).doHydrogenize(true);
				yes.start();
				w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			});
		} finally {
			// Stopping the timer and restoring System.out in finally keeps both from leaking into
			// other tests when the close throws.
			yes.stop();
			System.setOut(old);
		}
		assertEquals("Update Marvin OLE", title[0]);
		// Yes leads to the window being disposed, not just hidden.
		assertFalse(opened.get(0).isDisplayable());
		String s = out.toString();
		int i = s.indexOf("<BEGIN_MARVIN_OLE_DATA>");
		int j = s.indexOf("<END_MARVIN_OLE_DATA>");
		assertTrue(i >= 0 && j > i, s);
		// Only the text between the begin and end marks is the MRV document.
		String mrv = s.substring(i + "<BEGIN_MARVIN_OLE_DATA>".length(), j);
		assertTrue(mrv.contains("<cml>"), mrv);
		Molecule m = MolImporter.importMol(mrv);
		assertEquals(8, m.getAtomCount());
	}
}
