package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Base class of the molecule import modules.
 * A module reads either records cut out of the input by a record reader (the importer calls
 * {@link #initMolImport(MRecord, String)} before each {@link #readMol(Molecule)}) or the input
 * stream itself ({@link #initMolImport(MolInputStream, String)} once, then readMol until it
 * returns false).
 */
public abstract class MolImportModule {
    /** The input stream in stream mode, or null. */
    protected MolInputStream molInputStream = null;
    /** The current record in record mode, or null. */
    protected MRecord record = null;
    /** The input file name, or null. */
    protected String fileName = null;
    /** The import options, or null. */
    protected String options = null;

    /**
     * Starts reading a stream with no options.
     */
    public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
        // This only stores the stream; a subclass overrides it to start reading.
        molInputStream = is;
    }

    /**
     * Starts reading a stream.
     * @param is the stream
     * @param opts the import options, or null
     */
    public void initMolImport(MolInputStream is, String opts) throws MolFormatException,
            IOException {
        // Options are set first, so an overriding initMolImport(is) already sees them.
        setOptions(opts);
        initMolImport(is);
    }

    /**
     * Sets the record to be read by the next readMol.
     * @param rec the record
     * @param fileName the input file name, or null
     */
    public void initMolImport(MRecord rec, String fileName) throws IOException {
        // Record mode sets only the record and file name; molInputStream is left as it is.
        this.record = rec;
        this.fileName = fileName;
    }

    /** Sets the import options. */
    public void setOptions(String opts) {
        options = opts;
    }

    /**
     * Reads the next molecule.
     * @param mol the molecule to fill
     * @return false if there is nothing more to read
     */
    public abstract boolean readMol(Molecule mol) throws MolFormatException, IOException;

    /** Creates a molecule of the class this module fills. */
    public Molecule createMol() {
        return new Molecule();
    }

    /** Tells whether the module reads whole documents (see {@link #readDocument(MDocument)}). */
    public boolean isDocumentReader() {
        return false;
    }

    /**
     * Reads a document; by default a document of the next molecule.
     * @param doc the document to fill, or null
     * @return the document, or null at the end
     */
    public MDocument readDocument(MDocument doc) throws MolFormatException, IOException {
        // The default creates a molecule of the module's class. It returns null when readMol
        // reports the end, and fills doc when one is given.
        Molecule mol = createMol();
        if (!readMol(mol)) {
            return null;
        }
        if (doc == null) {
            return new MDocument(mol);
        }
        doc.setMainMoleculeGraph(mol);
        return doc;
    }

    /**
     * Gets the text of the current record.
     */
    protected String getRecordString() {
        // In stream mode there is no record, so this returns null.
        return record != null ? record.getString() : null;
    }
}
