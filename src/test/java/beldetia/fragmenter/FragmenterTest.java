/*
 * Checks two fragmenters on an ethyl benzoate molecule parsed from SMILES. Each builds without
 * error when given valid input, but fragmenting throws LicenseException. The ExhaustiveFragmenter
 * of this package also rejects malformed rule input in its constructor with SearchException.
 */
package beldetia.fragmenter;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import org.junit.jupiter.api.Test;

/** The "Fragmenter" licence is granted to no caller in this build. */
class FragmenterTest {

    @Test
    void fragmentersReadTheirRulesAndRefuseWithoutLicence() throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol("CCOC(=O)c1ccccc1", m);
        beldetia.reaction.Recap recap = new beldetia.reaction.Recap(null, 2, 1, false);
        assertFalse(recap.isLicensed());
        assertThrows(LicenseException.class, () -> recap.fragment(m));

        beldetia.reaction.ExhaustiveFragmenter ex = new beldetia.reaction.ExhaustiveFragmenter(
            "<Rules><Rule Reaction=\"[C:1](=[O:2])[O:3][C:4]>>[C:1](=[O:2])[O:3].[C:4]\"/></Rules>");
        assertThrows(LicenseException.class, () -> ex.fragment(m));
        // The unqualified ExhaustiveFragmenter is this package's class: a rule that is not a
        // reaction, text that is not XML, and an empty reaction each fail in the constructor.
        assertThrows(SearchException.class, () -> new ExhaustiveFragmenter("<Rules><Rule Reaction=\"CC\"/></Rules>"));
        assertThrows(SearchException.class, () -> new ExhaustiveFragmenter("not xml"));
        assertThrows(SearchException.class,
            () -> new ExhaustiveFragmenter(new RxnMolecule[] {new RxnMolecule()}, null));
    }
}
