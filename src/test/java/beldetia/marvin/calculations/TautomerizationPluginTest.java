/*
 * Checks that SearchUtil builds a generic tautomer whose mobile-hydrogen region has
 * single-or-double bonds and that records the mobile hydrogen count as MOBILE_H. An amide and its
 * imidic acid form must therefore give identical bond types. The plugin is given a licence
 * environment first; a plugin without one throws on setMolecule.
 */
package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class TautomerizationPluginTest {

    private static Molecule smiles(String s) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(s, m);
        return m;
    }

    /**
     * Concatenates the numeric bond type codes in bond order, so a single bond adds "1".
     */
    private static String bondTypes(Molecule m) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.getBondCount(); i++) {
            sb.append(m.getBond(i).getType());
        }
        return sb.toString();
    }

    @Test
    void amideAndImidicAcidShareTheirGenericTautomer() throws Exception {
        TautomerizationPlugin p = new TautomerizationPlugin();
        // Without this environment the plugin behaves like the unlicensed one at the end of the
        // test.
        p.setLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");
        p.setTakeGenericTautomer(true);
        Molecule amide = smiles("CC(=O)N");
        Molecule g1 = SearchUtil.createGenericTautomer(p, amide, true, false);
        Molecule g2 = SearchUtil.createGenericTautomer(p, smiles("CC(O)=N"), true, false);
        // For CC(=O)N the C-C bond stays single, while C=O and C-N both become single-or-double.
        assertEquals("1" + MolBond.SINGLE_OR_DOUBLE + MolBond.SINGLE_OR_DOUBLE, bondTypes(g1));
        assertEquals(bondTypes(g1), bondTypes(g2));
        // MOBILE_H is stored as a string, "2" for both tautomers.
        assertEquals("2", g1.getProperty("MOBILE_H"));
        assertEquals("2", g2.getProperty("MOBILE_H"));
        // The input molecule is left unchanged: its C=O is still double.
        assertEquals(MolBond.DOUBLE, amide.getBond(1).getType());
        // no hetero atom pair: no region
        Molecule g3 = SearchUtil.createGenericTautomer(p, smiles("CC=CO"), true, false);
        // Without a region the property is absent rather than "0".
        assertNull(g3.getProperty("MOBILE_H"));
        TautomerizationPlugin unlicensed = new TautomerizationPlugin();
        assertThrows(LicenseException.class, () -> unlicensed.setMolecule(amide));
    }
}
