/*
 * Checks the option string that follows the format name in exportToFormat. A sign before a run of
 * letters applies to every letter in the run. Extension letters switch parts of the cxsmiles
 * extension and are ignored by plain smiles. Coordinates and pseudo or R-group labels survive an
 * export and re-import.
 */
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
        // The single minus in u-aeH covers a, e and H, so the output is both in Kekule form and
        // free of explicit hydrogens; the following assertion shows that dropping e changes
        // nothing for phenol.
        String s = m.exportToFormat("cxsmiles:u-aeH").trim();
        assertFalse(s.contains("c"), s);      // -a: Kekule form
        assertFalse(s.contains("[H]"), s);    // -H as well, not +H
        assertEquals(s, m.exportToFormat("cxsmiles:u-aH").trim());
        String added = m.exportToFormat("smiles:u+H").trim();
        assertTrue(added.contains("[H]"), added);
    }

    @Test
    void extensionLettersSwitchTheirParts() throws Exception {
        // The extension gives the third atom, the star, the label Foo, and the empty slots belong
        // to the two carbons.
        Molecule m = MolImporter.importMol("CC* |$;;Foo$|");
        assertTrue(m.exportToFormat("cxsmiles").contains("Foo"));
        // -l removes the label part so Foo disappears, while -p is only checked to give some
        // output.
        assertFalse(m.exportToFormat("cxsmiles:u0-lH").contains("Foo"));
        assertNotNull(m.exportToFormat("cxsmiles:u0-pH"));
        // plain smiles ignores the extension letters
        assertEquals(m.exportToFormat("smiles:u"), m.exportToFormat("smiles:u-ew"));
    }

    /**
     * The extension parts the import reads back (coordinates, pseudo atom labels, R-group
     * labels) are written and read back to the same atoms.
     */
    @Test
    void coordinatesAndLabelsRoundTrip() throws Exception {
        // Four atoms C, *, C, * with 2D coordinates (the z field left empty) and the labels Foo
        // and _R2 on the two stars.
        Molecule m = MolImporter.importMol("C*C* |(0,0,;1.5,0,;3,0.5,;4.5,-0.25,),$;Foo;;_R2$|", "cxsmiles");
        String s = m.exportToFormat("cxsmiles").trim();
        assertTrue(s.contains("|(0,0,;1.5,0,;3,0.5,;4.5,-0.25,),$"), s);
        assertTrue(s.contains("Foo") && s.contains("_R2"), s);
        Molecule b = MolImporter.importMol(s, "cxsmiles");
        assertEquals(2, b.getDim());
        assertEquals(m.getAtomCount(), b.getAtomCount());
        for (int i = 0; i < b.getAtomCount(); i++) {
            MolAtom a = b.getAtom(i);
            MolAtom o = null;
            for (int j = 0; j < m.getAtomCount(); j++) {
                // Atoms are paired by exact coordinates rather than by index, so the check still
                // holds if the export reorders atoms; the four points differ, so each atom matches
                // exactly one.
                if (m.getAtom(j).getX() == a.getX() && m.getAtom(j).getY() == a.getY()) {
                    o = m.getAtom(j);
                }
            }
            assertNotNull(o, s);
            assertEquals(o.getAtno(), a.getAtno(), s);
            assertEquals(o.getAliasstr(), a.getAliasstr(), s);
            assertEquals(o.getRgroup(), a.getRgroup(), s);
        }
        // Exporting the re-imported molecule gives the same string, so one round trip reaches a
        // fixed point.
        assertEquals(s, b.exportToFormat("cxsmiles").trim());
    }
}
