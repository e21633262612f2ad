/*
 * Checks that the LoadSave module, driven only through string-keyed callback calls, writes a
 * molecule in the requested format and records both the file and its folder.
 */
package beldetia.marvin.common.swing.modules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/** The LoadSave module saves the panel's molecule when given a file ("save" command). */
class LoadSaveTest {

	@Test
	void saveCommandWritesTheMoleculeInTheFormat(@TempDir Path dir) throws Exception {
		Molecule mol = MolImporter.importMol("CCO".getBytes(), "smiles", null);
		File f = dir.resolve("ethanol.mol").toFile();
		LoadSave ls = new LoadSave();
		// With threading off, the save completes inside the next callback, so the file can be read
		// right away.
		ls.callback("setInNewThread", Boolean.FALSE);
		ls.callback("setCommand", new Object[] {"save", f, "mol", mol});
		assertEquals(f, ls.callback("getFile", null));
		assertEquals(dir.toFile(), ls.callback("getCwd", null));
		String text = new String(Files.readAllBytes(f.toPath()));
		// M  END ends a molfile, and reading the text back gives ethanol's 3 heavy atoms.
		assertTrue(text.contains("M  END"), text);
		assertEquals(3, MolImporter.importMol(text).getAtomCount());
	}
}
