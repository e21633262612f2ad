/*
 * Reads a tab-separated table through the "jtf" importer: the header row names the columns, each
 * later row gives one molecule, and the non-structure columns become properties. A quoted field
 * with a doubled quote is unescaped, and read returns null after the last row.
 */
package beldetia.marvin.io.formats.jtf;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;

import static org.junit.jupiter.api.Assertions.*;

class JTFImportTest {
    @Test
    void rowsBecomeMoleculesWithProperties() throws Exception {
        String jtf = "CD_STRUCTURE\tNAME\tMW\nCCO\tethanol\t46.07\nc1ccccc1\t\"benz\"\"ene\"\t78.11\n";
        MolImporter mi = new MolImporter(new ByteArrayInputStream(jtf.getBytes()), "jtf");
        Molecule m1 = mi.read();
        Molecule m2 = mi.read();
        assertNull(mi.read());
        mi.close();
        assertEquals(3, m1.getSimplifiedMolecule().getAtomCount());
        assertEquals("ethanol", m1.getProperty("NAME"));
        assertEquals("benz\"ene", m2.getProperty("NAME"));
        assertEquals(6, m2.getSimplifiedMolecule().getAtomCount());
    }
}
