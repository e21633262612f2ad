/*
 * Checks SaveImageTool export. The save helper sets the format, magnification and target file,
 * then asks the tool for its initial images. It paints a three-atom molecule with MolPrinter into
 * the first image at the size the tool reports, and exports. The tests check the size and content
 * of a PNG, the image type of a JPEG, that an unknown format writes no file, and that the file
 * chooser opens.
 */
package beldetia.marvin.swing;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldetia.marvin.MolPrinter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/** SaveImageTool writes the image of a molecule painted the way a panel paints it. */
class SaveImageToolTest {

	/**
	 * JUnit injects a fresh temporary directory per test, so files from one test never reach
	 * another.
	 */
	@TempDir
	Path dir;

	/**
	 * Three atoms, C, C and O, with single bonds between neighbours.
	 */
	private static Molecule ethanolLike() {
		Molecule m = new Molecule();
		MolAtom c1 = new MolAtom(6, 0, 0, 0);
		MolAtom c2 = new MolAtom(6, 1.33, 0.77, 0);
		MolAtom o = new MolAtom(8, 2.66, 0, 0);
		m.add(c1);
		m.add(c2);
		m.add(o);
		m.add(new MolBond(c1, c2, 1));
		m.add(new MolBond(c2, o, 1));
		return m;
	}

	private File save(String format, double magnification) throws Exception {
		// Built with all three constructor arguments null, so no owning component is involved.
		SaveImageTool tool = new SaveImageTool(null, null, null);
		tool.setFormat(format);
		tool.setMagnification(magnification);
		File f = dir.resolve("mol." + format).toFile();
		tool.setImageFile(f);
		// The base size is 200 by 100; the magnification is applied by the tool, and getImageSize
		// below returns the magnified size, for example 300 by 150 at 1.5.
		Object[] images = tool.createInitialImages(new Dimension(200, 100), Color.white, 1, 1);
		Graphics2D g = (Graphics2D)((Image)images[0]).getGraphics();
		Dimension size = tool.getImageSize();
		// Painting uses the tool's size, not the base 200 by 100, so the drawing covers the whole
		// exported image.
		new MolPrinter(ethanolLike()).paint(g, new Rectangle(0, 0, size.width, size.height));
		g.dispose();
		tool.exportImage(images);
		return f;
	}

	@Test
	void pngOfTheMoleculeHasTheMagnifiedSizeAndDrawing() throws Exception {
		BufferedImage img = ImageIO.read(save("png", 1.5));
		assertEquals(300, img.getWidth());
		assertEquals(150, img.getHeight());
		boolean drawn = false;
		for (int x = 0; x < img.getWidth() && !drawn; x++) {
			for (int y = 0; y < img.getHeight() && !drawn; y++) {
				// Masking with 0xffffff drops the alpha byte, so only the RGB value is compared
				// with white; both loops stop at the first non-white pixel.
				drawn = (img.getRGB(x, y) & 0xffffff) != 0xffffff;
			}
		}
		assertTrue(drawn, "the molecule is painted on the white background");
	}

	@Test
	void jpegIsFlattenedAndUnknownFormatWritesNothing() throws Exception {
		BufferedImage img = ImageIO.read(save("jpeg", 1));
		// TYPE_3BYTE_BGR has no alpha channel, which shows the JPEG was written flattened.
		assertEquals(BufferedImage.TYPE_3BYTE_BGR, img.getType());
		// The "xyz" format is not known, so export must leave no file at the resolved path.
		assertFalse(save("xyz", 1).exists());
	}

	@Test
	void chooserOpensForTheJpgFormat() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		SaveImageTool tool = new SaveImageTool(null, null, null);
		tool.setFormat("jpg");
		String[] shown = new String[1];
		// showFileChooser blocks while the modal chooser is open, so a helper thread polls every
		// 50 ms, up to 200 times (about 10 seconds). It looks for a visible JDialog whose first
		// content component is a JFileChooser, records the proposed file name and cancels. Any
		// exception, including a null selected file, ends the thread.
		Thread cancel = new Thread(() -> {
			for (int i = 0; i < 200 && shown[0] == null; i++) {
				try {
					Thread.sleep(50);
					SwingUtilities.invokeAndWait(() -> {
						for (Window w : Window.getWindows()) {
							Component c = (w instanceof JDialog && w.isVisible())
									? ((JDialog)w).getContentPane().getComponent(0) : null;
							if (c instanceof JFileChooser) {
								shown[0] = ((JFileChooser)c).getSelectedFile().getName();
								((JFileChooser)c).cancelSelection();
							}
						}
					});
				} catch (Exception e) {
					return;
				}
			}
		});
		// Daemon, so the poller cannot keep the JVM alive if the chooser never appears.
		cancel.setDaemon(true);
		cancel.start();
		// Cancelling makes showFileChooser return false; the proposed name must start with "mol",
		// taken from the suggested "mol.mol".
		assertFalse(tool.showFileChooser(ImageFileFilter.T_ALL, "mol.mol"));
		assertTrue(shown[0] != null && shown[0].startsWith("mol"), String.valueOf(shown[0]));
	}
}
