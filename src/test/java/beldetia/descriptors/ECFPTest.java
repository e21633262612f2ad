/*
 * Tests that ECFPParameters reads the XML document frame, edited by text replacement, into length,
 * level, custom properties and metric weights. It also checks that each ECFP generation path
 * throws LicenseException.
 */
package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

/**
 * The ECFP needs the "Molecular Descriptors" licence, which this build grants to no caller:
 * the parameters are read, the fingerprint is refused.
 */
class ECFPTest {

    @Test
    void ecfpReadsItsXmlParametersAndRefusesWithoutLicence() throws Exception {
        // String replacement relies on the exact attribute text in the default frame. If that text
        // changes, the replace does nothing and the assertions below fail.
        String xml = new ECFPParameters().getDefaultDocumentFrame()
            .replace("Length=\"1024\" Level=\"4\"", "Length=\"512\" Level=\"2\"");
        ECFPParameters p = new ECFPParameters(xml);
        assertEquals(512, p.getLength());
        assertEquals(2, p.getLevel());
        // A length of 100 is refused by the setter too, not only when read from XML.
        assertThrows(MDParametersException.class, () -> p.setLength(100));

        Molecule m = new Molecule();
        new SmilesImport().readMol("Cc1ccccc1", m);
        ECFP f = new ECFP(p);
        assertFalse(f.isLicensed());
        assertThrows(LicenseException.class, () -> f.generate(m));
        // the default parameters are those of the default configuration: the licence refuses too
        assertThrows(LicenseException.class, () -> new ECFP(new ECFPParameters()).generate(m));
        // Loading bits with fromIntArray is guarded by the licence just as generate is.
        assertThrows(LicenseException.class, () -> f.fromIntArray(new int[] {1, 2}));
    }

    @Test
    void customAtomPropertiesAreChemicalTermsExpressions() throws Exception {
        String frame = new ECFPParameters().getDefaultDocumentFrame();
        // The Property element is inserted right after the opening IdentifierConfiguration tag.
        // Its body is parsed as an expression, so a valid one adds one custom property.
        String ok = frame.replace("<IdentifierConfiguration>\n",
            "<IdentifierConfiguration>\n<Property Name=\"Charged\" Value=\"1\">charge() != 0</Property>\n");
        assertEquals(1, new ECFPParameters(ok).customProperties.size());
        String bad = frame.replace("<IdentifierConfiguration>\n",
            "<IdentifierConfiguration>\n<Property Name=\"Bad\" Value=\"1\">charge(</Property>\n");
        // The parse error message quotes the broken expression, charge(.
        MDParametersException e = assertThrows(MDParametersException.class, () -> new ECFPParameters(bad));
        assertTrue(e.getMessage().contains("charge("), e.getMessage());
    }

    @Test
    void weightedEuclideanTakesOneWeightPerBit() throws Exception {
        // The length is cut to 32 bits and 32 weights of 1 are added, one per bit: "1
        // ".repeat(32).trim() gives 32 numbers separated by single spaces.
        String xml = new ECFPParameters().getDefaultDocumentFrame()
            .replace("Length=\"1024\"", "Length=\"32\"")
            .replace("Metric=\"Euclidean\" Threshold=\"10\"",
                     "Metric=\"Euclidean\" Threshold=\"10\" Weights=\"" + "1 ".repeat(32).trim() + "\"");
        ECFPParameters p = new ECFPParameters(xml);
        // Two ECFPs that were never generated have distance 0 under metric 1, and no licence check
        // is reached.
        assertEquals(0f, new ECFP(p).getDissimilarity(new ECFP(p), 1));
    }
}
