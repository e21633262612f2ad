/*
 * Feeds text without a format name to MolInputStream and checks the format name it recognizes, one
 * sample per format. Text that matches no known format is expected to raise MolFormatException.
 */
package beldetia.formats.recognizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class RecognitionTest {

    /**
     * The stream sees only the bytes, so recognition rests on the content of each sample.
     */
    private static String recognize(String text) throws Exception {
        return new MolInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))
            .getFormat();
    }

    /**
     * A one-atom molfile holding a single carbon; appending a data field and $$$$ turns it into an
     * SDfile, and putting RDfile header lines in front of it makes an RDfile.
     */
    static final String MOL = "x\n  test\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n";

    /** An input without a format name: SMILES, CXSMILES, molfile, SDfile, Rxnfile, RDfile, XYZ. */
    @Test
    void unnamedFormats() throws Exception {
        assertEquals("smiles", recognize("CC(=O)O acetic acid\nc1ccccc1\n"));
        // The trailing |...| block, holding three atom coordinates, is what makes this CXSMILES
        // instead of plain SMILES.
        assertEquals("cxsmiles", recognize("C1CC1 |(0,0,;1,0,;0,1,)|\n"));
        assertEquals("mol", recognize(MOL));
        assertEquals("sdf", recognize(MOL + "> <ID>\n1\n\n$$$$\n"));
        assertEquals("rxn", recognize("$RXN\n\n\n\n  0  0\n"));
        assertEquals("rdf", recognize("$RDFILE 1\n$DATM    01/01/26 10:00\n$MFMT\n" + MOL));
        // XYZ layout: the atom count (2), a free comment line, then one element symbol and three
        // coordinates per atom.
        assertEquals("xyz", recognize("2\nwater fragment\nO 0.0 0.0 0.0\nH 0.96 0.0 0.0\n"));
    }

    /** Text of no known format is refused with the head of the input. */
    @Test
    void unknownFormat() {
        MolFormatException e = assertThrows(MolFormatException.class,
            () -> recognize("hello world!\nfoo\n"));
        assertTrue(e.getMessage().startsWith("Cannot recognize format"), e.getMessage());
        assertTrue(e.getMessage().contains("hello world"));
    }
}
