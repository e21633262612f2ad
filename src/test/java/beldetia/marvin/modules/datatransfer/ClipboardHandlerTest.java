/*
 * Checks copying molecules to the system clipboard and reading them back, and skips when no
 * display exists. setWorkOnBackground is a static switch, so each test sets it explicitly and does
 * not depend on what an earlier test left. The third test copies in background mode and expects
 * the copy to be on the clipboard once background mode is turned off again.
 */
package beldetia.marvin.modules.datatransfer;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/** ClipboardHandler puts a molecule on the system clipboard and gets it back. */
class ClipboardHandlerTest {

	@Test
	void defaultCopyOffersMdlSmilesAndMrvAndPastesBack() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ClipboardHandler.setWorkOnBackground(false);
		Molecule mol = MolImporter.importMol("CCO".getBytes(), "smiles", null);
		ClipboardHandler.putMoleculeToClipboard(mol, null);
		Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		assertTrue(t.isDataFlavorSupported(new DataFlavor("chemical/x-mdl-molfile")));
		assertTrue(t.isDataFlavorSupported(new DataFlavor("chemical/x-daylight-smiles")));
		assertTrue(t.isDataFlavorSupported(new DataFlavor("chemical/x-beldetia-mrv")));
		Molecule back = (Molecule)ClipboardHandler.getObjectFromClipboard();
		assertEquals(3, back.getAtomCount());
	}

	@Test
	void copyAsSmilesGivesPlainTextAndUnknownFormatIsRejected() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ClipboardHandler.setWorkOnBackground(false);
		Molecule mol = MolImporter.importMol("c1ccccc1".getBytes(), "smiles", null);
		// The third argument selects a single export format instead of the default set.
		ClipboardHandler.putMoleculeToClipboard(mol, null, ClipboardHandler.SMILES_TRANSFERABLE_NAME);
		String s = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		// Lowercasing lets both aromatic and uppercase ring notation pass the "c1" check.
		assertTrue(s.toLowerCase().contains("c1"), s);
		assertFalse(ClipboardHandler.isSupportedTransferFormat("No Such Format"));
	}

	@Test
	void backgroundCopyIsFlushedWhenBackgroundModeEnds() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Molecule mol = MolImporter.importMol("CCO".getBytes(), "smiles", null);
		// The preemptive timeout runs the block on another thread and fails the test if it has not
		// finished after 30 seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			ClipboardHandler.setWorkOnBackground(true);
			ClipboardHandler.putMoleculeToClipboard(mol, null);
			ClipboardHandler.setWorkOnBackground(false);
		});
		Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		assertTrue(t.isDataFlavorSupported(new DataFlavor("chemical/x-mdl-molfile")));
	}
}
