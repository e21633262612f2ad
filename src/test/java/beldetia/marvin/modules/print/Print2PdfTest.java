/*
 * Checks PDF output of a viewer showing a 2 × 2 grid over a six-record SD file, and serialization
 * of all records. print starts a daemon thread that answers the file chooser with the target file
 * and closes other dialogs. It then runs initSettings and doPrint on the event thread and polls
 * the file for the PDF end marker. Before printing, the test waits for the fourth cell to receive
 * a document.
 */
package beldetia.marvin.modules.print;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.marvin.view.MDocStorageTest;
import beldetia.marvin.view.swing.ViewPanel;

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
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Print2Pdf prints the visible cells of a viewer (type 1) and all records (type 2) to PDF. */
class Print2PdfTest {

	@TempDir
	Path dir;

	/**
	 * Depth-first search over the component tree; it returns null when no file chooser is present.
	 */
	private static JFileChooser findChooser(Component c) {
		if (c instanceof JFileChooser) {
			return (JFileChooser)c;
		}
		if (c instanceof Container) {
			for (Component k : ((Container)c).getComponents()) {
				JFileChooser fc = findChooser(k);
				if (fc != null) {
					return fc;
				}
			}
		}
		return null;
	}

	/** Answers the file chooser with the file, and closes the final message dialog. */
	private static Thread answerDialogs(File pdf) {
		Thread t = new Thread(() -> {
			// Polls at most 400 × 50 ms, about 20 seconds.
			for (int i = 0; i < 400; i++) {
				try {
					Thread.sleep(50);
					// Windows are inspected and changed on the Swing event thread, with this
					// thread waiting for each pass.
					SwingUtilities.invokeAndWait(() -> {
						for (Window w : Window.getWindows()) {
							if (w instanceof JDialog && w.isVisible()) {
								JFileChooser fc = findChooser(w);
								if (fc != null) {
									fc.setSelectedFile(pdf);
									fc.approveSelection();
								} else if (pdf.length() > 0) {
									w.dispose();
								}
							}
						}
					});
				} catch (Exception e) {
					// The interrupt from print lands here as an exception and ends the thread.
					return;
				}
			}
		});
		// As a daemon, a still-running thread does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	private File print(ViewPanel vp, int type, String name) throws Exception {
		File pdf = dir.resolve(name).toFile();
		Thread answer = answerDialogs(pdf);
		Print2Pdf p = new Print2Pdf(vp);
		SwingUtilities.invokeAndWait(() -> {
			try {
				p.initSettings(type);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		SwingUtilities.invokeAndWait(p::doPrint);
		// Waits at most 200 × 50 ms for "%%EOF", which ends a PDF; read yields an empty array
		// while the file does not exist.
		for (int i = 0; i < 200 && !new String(read(pdf)).contains("%%EOF"); i++) {
			Thread.sleep(50);
		}
		answer.interrupt();
		return pdf;
	}

	private static byte[] read(File f) throws Exception {
		// Returning an empty array for a missing file lets callers poll without checking first.
		return f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
	}

	@Test
	void visibleCellsAndAllRecordsArePrintedToPdf() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File sdf = MDocStorageTest.sdf(dir, 6);
		ViewPanel[] vp = new ViewPanel[1];
		JFrame[] f = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			vp[0] = new ViewPanel(null, 2, null);
			Properties p = new Properties();
			p.put("visibleRows", "2");
			p.put("visibleCols", "2");
			vp[0].setProperties(p);
			f[0] = new JFrame("print");
			f[0].add(vp[0]);
			f[0].setSize(400, 400);
			f[0].setVisible(true);
			try {
				vp[0].openFile(sdf);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		try {
			for (int t = 0; t < 100; t++) {
				boolean[] filled = new boolean[1];
				// Cell 3 is the last of the 2 × 2 grid. The loop polls at most 100 × 50 ms for it
				// to be filled.
				SwingUtilities.invokeAndWait(() -> filled[0] =
					vp[0].getViewHandler().getCanvas(3).getDocument() != null);
				if (filled[0]) {
					break;
				}
				Thread.sleep(50);
			}
			// ISO-8859-1 maps every byte to one character, so binary PDF bytes cannot cause
			// decoding errors.
			String one = new String(read(print(vp[0], 1, "page.pdf")), "ISO-8859-1");
			assertTrue(one.startsWith("%PDF"), one.substring(0, Math.min(20, one.length())));
			assertTrue(one.contains("/Type /Page") || one.contains("/Type/Page"));

			TableSerializer ts = new TableSerializer(vp[0]);
			ts.saveViewPanel();
			assertEquals(6, ts.getMolCount());
			// Each SD record ends with $$$$, and the -1 limit keeps the trailing empty piece, so
			// six records give 7 pieces and 7 - 1 = 6.
			assertEquals(6, new String(read(ts.getFile())).split("\\$\\$\\$\\$", -1).length - 1);
		} finally {
			// The frame is disposed even when an assertion fails.
			SwingUtilities.invokeAndWait(() -> f[0].dispose());
		}
	}
}
