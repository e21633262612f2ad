/*
 * Checks how a homology atom, a star atom whose CXSMILES label is a name such as Hal, PRT or
 * Alkyl, is turned into an R-group and enumerated. The helpers convert a SMILES string, read the
 * members of the first R-group and compare them with expected structures as sets of unique SMILES,
 * so member order and duplicates never matter. One test runs the command-line entry with standard
 * output captured. Another shows that the members depend on the neighbour atom, N or S. The last
 * counts the distinct products of a phenyl-Alkyl molecule with homology enumeration switched on.
 */
package beldetia.enumeration.homology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The homology groups are converted with the shipped definitions (homology/*.mrv resources). */
class HomologyConversionUtilTest {

    /** The members of the R-group that replaced the homology atom of the molecule, as unique SMILES. */
    static Set<String> members(String smiles, boolean query) throws Exception {
        // The cast holds only if the converted molecule is an RgMolecule; otherwise a
        // ClassCastException fails the test. The boolean arguments are passed through unchanged
        // from the caller.
        RgMolecule rg = (RgMolecule) new HomologyConversionUtil(MolImporter.importMol(smiles), false, query).getConvertedMol();
        Set<String> s = new HashSet<String>();
        for (int j = 0; j < rg.getRgroupMemberCount(0); j++) {
            // The "smiles:u" output is trimmed to drop its line end, so members compare equal to
            // strings built by unique().
            s.add(rg.getRgroupMember(0, j).toFormat("smiles:u").trim());
        }
        return s;
    }

    /**
     * Imports each SMILES string and writes it back as unique SMILES, so expected sets can be
     * written in any SMILES form. Repeated structures collapse into one entry.
     */
    static Set<String> unique(String... smiles) throws Exception {
        Set<String> s = new HashSet<String>();
        for (String m : smiles) {
            s.add(MolImporter.importMol(m).toFormat("smiles:u").trim());
        }
        return s;
    }

    @Test
    void commandLinePrintsMrvAndMap() throws Exception {
        // Standard output is swapped for a buffer so the printed MRV and map can be searched, and
        // it is restored in the finally block even when main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // The CXSMILES has seven atoms and seven label fields, so the Hal alias lands on the
            // star atom at index 6.
            HomologyConversionUtil.main(new String[] {"q", "c1ccccc1* |$;;;;;;Hal$|"});
        } finally {
            System.setOut(out);
        }
        String s = buf.toString();
        assertTrue(s.contains("mrvAlias=\"Hal (R1)\" rgroupRef=\"1\""), s);
        assertTrue(s.contains("elementType=\"I\""), s);
        // the four halogen atoms of R1 map to the R atom (index 6)
        assertTrue(s.replaceAll("\\s+", " ").endsWith("Map: 0 1 2 3 4 5 6 6 6 6 6 "), s);
    }

    @Test
    void definitionFollowsTheContext() throws Exception {
        // a protecting group on N: carbamates and acetyl; on S: trityl and benzyl
        assertEquals(unique("CC(C)(C)OC=O", "O=COCc1ccccc1", "O=COCC1c2ccccc2-c2ccccc12", "CC=O"), members("CN* |$;;PRT$|", true));
        // On sulfur only two members are expected, against four on nitrogen, and the third
        // argument is false here.
        assertEquals(unique("C(c1ccccc1)(c1ccccc1)c1ccccc1", "Cc1ccccc1"), members("CS* |$;;PRT$|", false));
    }

    @Test
    void homologyEnumerationUsesTheEnumerationOnlyGroups() throws Exception {
        Molecule m = MolImporter.importMol("c1ccccc1* |$;;;;;;Alkyl$|");
        MolEnumerator e = EnumeratorFactory.createEnumerator(EnumeratorFactory.RGROUPS, m);
        // Sets the licence environment before the enumerator is iterated.
        e.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
        e.setEnumerateHomology(true);
        Set<String> products = new HashSet<String>();
        while (e.hasMoreElements()) {
            products.add(((Molecule) e.nextElement()).toFormat("smiles").trim());
        }
        // Products are kept as SMILES in a set, so this count of seven is the number of distinct
        // structures.
        assertEquals(7, products.size());
        assertTrue(products.contains("CC(C)c1ccccc1"), products.toString());
    }
}
