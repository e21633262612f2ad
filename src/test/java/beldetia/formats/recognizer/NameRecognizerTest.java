/*
 * Checks that text made of chemical names is recognized as the name format, both as a multi-line
 * stream and as a single line, while SMILES text keeps the smiles format and a molfile counts line
 * is not accepted as a name.
 */
package beldetia.formats.recognizer;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class NameRecognizerTest {

    /**
     * Wraps the UTF-8 bytes of the text in a MolInputStream and returns the format that the stream
     * recognizes from the content alone.
     */
    private static String format(String text) throws Exception {
        return new MolInputStream(new ByteArrayInputStream(
                text.getBytes(StandardCharsets.UTF_8))).getFormat();
    }

    @Test
    void fileOfNamesIsRecognized() throws Exception {
        assertEquals("name", format("ethanol\npropan-2-ol\nacetic acid\n2-methylpropane\n"));
        assertEquals("name", MFileFormatUtil.recognizeOneLineFormat("2,2'-bipyridine"));
    }

    @Test
    void smilesAndMolfilesStayTheirFormats() throws Exception {
        assertEquals("smiles", MFileFormatUtil.recognizeOneLineFormat("CCO"));
        assertEquals("smiles", format("CCO\nc1ccccc1\n"));
        assertFalse(NameRecognizer.canBeName("  1  0  0  0  0  0  0  0  0  0999 V2000"));
    }
}
