package beldetia.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MRecord;
import beldetia.struc.Molecule;

import java.nio.charset.StandardCharsets;

/**
 * Makes a molecule from a structure given as text or bytes in any format
 * the importer recognizes. A query given on one line may be read as SMARTS.
 */
public class MolHandler {

    private final Molecule molecule;

    /**
     * Reads a structure in a recognized format.
     *
     * @param data the structure
     * @exception MolFormatException if it cannot be read
     */
    public MolHandler(byte[] data) throws MolFormatException {
	this(data, false);
    }

    /**
     * Reads a structure; a one-line structure is read as SMARTS if asked
     * and if it is valid SMARTS, else in the recognized format.
     *
     * @param data         the structure
     * @param querySmarts  read a one-line structure as SMARTS
     * @exception MolFormatException if it cannot be read
     */
    public MolHandler(byte[] data, boolean querySmarts)
	throws MolFormatException
    {
	molecule = read(data, querySmarts);
    }

    /**
     * @param s           the structure
     * @param querySmarts read a one-line structure as SMARTS
     * @exception MolFormatException if it cannot be read
     * @see #MolHandler(byte[], boolean)
     */
    public MolHandler(String s, boolean querySmarts) throws MolFormatException {
	// Encoded as UTF-8, the charset isOneLine uses to decode it again.
	this(s.getBytes(StandardCharsets.UTF_8), querySmarts);
    }

    private static Molecule read(byte[] data, boolean querySmarts)
	throws MolFormatException
    {
	// Only one-line input is tried as SMARTS; multi-line input goes straight to format
	// recognition.
	if (querySmarts && isOneLine(data)) {
	    try {
		Molecule m = MolImporter.importMol(data, "smarts", null);
		// A null result or a MolFormatException falls through, so a line that is not SMARTS is
		// still read in its recognized format.
		if (m != null) {
		    return m;
		}
	    } catch (MolFormatException e) {
		// not SMARTS: read it in the format recognized below
	    }
	}
	Molecule m = MolImporter.importMol(data);
	if (m == null) {
	    throw new MolFormatException("No molecule in the input");
	}
	return m;
    }

    private static boolean isOneLine(byte[] data) {
	String s = new String(data, StandardCharsets.UTF_8).trim();
	// Trimmed first, so a single line with a trailing newline still counts as one line.
	return s.length() > 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0;
    }

    /**
     * @return the molecule read
     */
    public Molecule getMolecule() {
	return molecule;
    }

    /**
     * Reads the molecule of a VMN record.
     *
     * @param record the record
     * @return the molecule
     * @exception MolFormatException if it cannot be read
     */
    public static Molecule readFromVMN(MRecord record) throws MolFormatException {
	String enc = record.getEncoding();
	byte[] data;
	try {
	    // The text is encoded with the record's own encoding, the same one passed to the importer,
	    // or UTF-8 when the record has none.
	    data = enc != null ? record.getString().getBytes(enc)
		: record.getString().getBytes(StandardCharsets.UTF_8);
	} catch (java.io.UnsupportedEncodingException e) {
	    // An unknown encoding name becomes a MolFormatException, so callers handle one exception
	    // type.
	    throw new MolFormatException("Unknown encoding " + enc);
	}
	Molecule m = MolImporter.importMol(data, "vmn", enc);
	if (m == null) {
	    throw new MolFormatException("No molecule in the record");
	}
	return m;
    }
}
