package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CxsmilesOptionRunTest {

    @Test
    void signAppliesToTheWholeLetterRun() throws Exception {
        Molecule m = MolImporter.importMol("[H]Oc1ccccc1");
        String s = m.exportToFormat("cxsmiles:u-aeH").trim();
        assertFalse(s.contains("c"), s);      // -a: Kekule form
        assertFalse(s.contains("[H]"), s);    // -H as well, not +H
        assertEquals(s, m.exportToFormat("cxsmiles:u-aH").trim());
        String added = m.exportToFormat("smiles:u+H").trim();
        assertTrue(added.contains("[H]"), added);
    }

    @Test
    void extensionLettersSwitchTheirParts() throws Exception {
        Molecule m = MolImporter.importMol("CC* |$;;Foo$|");
        assertTrue(m.exportToFormat("cxsmiles").contains("Foo"));
        assertFalse(m.exportToFormat("cxsmiles:u0-lH").contains("Foo"));
        assertNotNull(m.exportToFormat("cxsmiles:u0-pH"));
        // plain smiles ignores the extension letters
        assertEquals(m.exportToFormat("smiles:u"), m.exportToFormat("smiles:u-ew"));
    }
}
