package beldetia.naming;

import beldetia.license.LicenseException;
import org.junit.jupiter.api.Test;

import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Finding names in a text asks the name import for every phrase, which needs the "Name to
 * Structure" licence: without one the extractor refuses.
 */
class DocumentExtractorTest {

    @Test
    void extractionRefusesWithoutLicence() throws Exception {
        // a full window of words is looked up at once
        DocumentExtractor e = new DocumentExtractor(new StringReader(
                "Then ethanol was added to the toluene and the mixture was stirred overnight at room temperature."));
        assertThrows(LicenseException.class, () -> e.processPlainText());
        // a short text is held back until the hits are asked for
        DocumentExtractor s = new DocumentExtractor(new StringReader("Then ethanol was added."));
        // No exception here; the lookup, and with it the licence check, happens only in getHits.
        s.processPlainText();
        assertThrows(LicenseException.class, () -> s.getHits());
    }
}
