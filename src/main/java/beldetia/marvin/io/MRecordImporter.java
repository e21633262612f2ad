package beldetia.marvin.io;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * The record engine of the molecule importer: pairs the import module of the input format with
 * its record reader. In record mode the reader cuts the input into records (e.g. the molecules
 * of an SDfile or the lines of a SMILES file) and the module parses each one; the record's data
 * fields become molecule properties. Formats without a record reader, or whose module reads the
 * stream itself, are read in stream mode.
 */
public class MRecordImporter {
    private MolInputStream in;
    private String format;
    private String options;
    private MFileFormat fileFormat;
    private MolImportModule module;
    private MRecordReader reader;
    private String moleculeString = null;
    private int recordIndex = 0;
    private int threadCount = 1;
    private boolean queryMode = false;
    private MPropertyContainer globalProperties = null;

    /**
     * @param mis the input stream; its format is known or recognized
     * @param opts import options (for gzip input: "format:options" of the compressed data), or
     * null
     */
    public MRecordImporter(MolInputStream mis, String opts) throws MolFormatException,
            IOException {
        String[] fo = MFileFormatUtil.splitFormatAndOptions(mis.getFormat());
        if ("gzip".equals(fo[0])) {
            String[] inner = MFileFormatUtil.splitFormatAndOptions(opts);
            Encoding enc = mis.getEncoding();
            String path = mis.getPath();
            if (path != null && path.toLowerCase().endsWith(".gz")) {
                path = path.substring(0, path.length() - 3); // the extension of the contents
            }
            mis = new MolInputStream(new GZIPInputStream(mis), inner[0],
                    enc != null ? enc.name() : null, path);
            opts = inner[1];
            fo = MFileFormatUtil.splitFormatAndOptions(mis.getFormat());
        }
        in = mis;
        options = mergeOptions(fo[1], opts);
        init(fo[0]);
    }

    private static String mergeOptions(String a, String b) {
        if (a == null || a.length() == 0) {
            return b;
        }
        if (b == null || b.length() == 0) {
            return a;
        }
        return a + "," + b;
    }

    private void init(String fmt) throws MolFormatException, IOException {
        fileFormat = MFileFormatUtil.getFormat(fmt);
        if (fileFormat == null) {
            throw new MolFormatException("Unknown input format: " + fmt);
        }
        format = fmt;
        module = fileFormat.createImportModule();
        if (module == null) {
            throw new MolFormatException("Cannot import " + fileFormat.getDescription()
                    + " (" + fmt + ")");
        }
        module.setOptions(options);
        if (fileFormat.getRecordReaderClassName() != null
                && !fileFormat.isFlagSet(MFileFormat.F_STREAM_IMPORT)) {
            reader = fileFormat.createRecordReader(in, options);
            globalProperties = reader instanceof MHeaderReader
                    ? ((MHeaderReader) reader).getMarvinProperties() : null;
        } else {
            reader = null;
            module.initMolImport(in, options);
        }
    }

    /** Gets the name of the input format. */
    public String getFormat() {
        return format;
    }

    /**
     * Switches between the query and the non-query variant of the format (e.g. SMARTS and
     * SMILES).
     */
    public void setQueryMode(boolean q) {
        if (q == queryMode) {
            return;
        }
        queryMode = q;
        String other = q ? fileFormat.getAssociatedQueryFormat()
                : fileFormat.getAssociatedNonQueryFormat();
        MFileFormat f = other != null ? MFileFormatUtil.getFormat(other) : null;
        if (f != null && f.getImportModuleClassName() != null
                && f.getImportModuleClassName().equals(fileFormat.getImportModuleClassName())) {
            // same reader, only the interpretation changes
            fileFormat = f;
            format = other;
            module = f.createImportModule();
            if (module != null) {
                module.setOptions(options);
                if (reader == null) {
                    try {
                        module.initMolImport(in, options);
                    } catch (IOException e) {
                        module = null;
                    }
                }
            }
            if (module == null) {
                throw new IllegalStateException("Cannot import " + other);
            }
        }
    }

    /** Sets the number of threads; records are parsed in the calling thread. */
    public void setThreadCount(int n) {
        threadCount = n;
    }

    /** Creates a molecule of the class the module fills. */
    public Molecule createMol() {
        return module.createMol();
    }

    /** Creates a molecule of the class the module fills. */
    public Molecule createMolIfNeeded() {
        return module.createMol();
    }

    /**
     * Reads the next molecule.
     * @param mol the molecule to fill, or null to create one
     * @return the molecule, or null at the end of the input
     */
    public Molecule readMol(Molecule mol) throws MRecordParseException, IOException {
        if (mol == null) {
            mol = createMol();
        }
        if (reader == null) {
            long start = in.getFilePointer();
            int line = in.getLineCount();
            try {
                if (!module.readMol(mol)) {
                    return null;
                }
            } catch (MolFormatException e) {
                throw parseError(line, e);
            }
            recordIndex++;
            mol.setStartPosition(start);
            mol.setEndPosition(in.getFilePointer());
            return mol;
        }
        MRecord rec = reader.nextRecord();
        if (rec == null) {
            return null;
        }
        moleculeString = rec.getString();
        if (rec.getInputFormat() == null) {
            rec.setInputFormat(format);
        }
        module.initMolImport(rec, in.getPath());
        try {
            if (!module.readMol(mol)) {
                return null;
            }
        } catch (MolFormatException e) {
            throw parseError(rec.getStartLineCount(), e);
        } catch (RuntimeException e) {
            throw parseError(rec.getStartLineCount(), e);
        }
        recordIndex++;
        MPropertyContainer pc = rec.getPropertyContainer();
        if (pc != null) {
            // on the buffer and on the molecule it stands for (the root of an R-group molecule)
            Molecule simple = mol.getSimplifiedMolecule();
            String[] keys = pc.getKeys();
            for (int i = 0; i < keys.length; i++) {
                mol.properties().set(keys[i], pc.get(keys[i]));
                if (simple != mol) {
                    simple.properties().set(keys[i], pc.get(keys[i]));
                }
            }
        }
        mol.setStartPosition(rec.getStartPosition());
        mol.setEndPosition(rec.getEndPosition());
        return mol;
    }

    /**
     * Creates the error of the current record: the message tells the 1-based line (the line the
     * module reported, or the record's first line) and record number.
     */
    private MRecordParseException parseError(int line, Exception e) {
        if (e instanceof MolFormatException && ((MolFormatException) e).getLineNumberInFile() > 0) {
            line = ((MolFormatException) e).getLineNumberInFile() - 1;
        }
        MRecordReader.Position p = new MRecordReader.Position(recordIndex, line);
        String msg = e.getMessage() != null ? e.getMessage() : e.toString();
        return new MRecordParseException(p, "Line " + (line + 1) + " (record " + (recordIndex + 1)
                + "): " + msg, e);
    }

    /**
     * Reads the next document.
     * @return the document, or null at the end of the input
     */
    public MDocument readDoc() throws MRecordParseException, IOException {
        if (reader == null && module.isDocumentReader()) {
            MDocument d = module.readDocument(null);
            if (d != null) {
                recordIndex++;
            }
            return d;
        }
        if (module.isDocumentReader()) {
            // the module reads each record as a document, keeping its graphics
            MRecord rec = reader.nextRecord();
            if (rec == null) {
                return null;
            }
            moleculeString = rec.getString();
            if (rec.getInputFormat() == null) {
                rec.setInputFormat(format);
            }
            module.initMolImport(rec, in.getPath());
            MDocument d;
            try {
                d = module.readDocument(null);
            } catch (MolFormatException e) {
                throw parseError(rec.getStartLineCount(), e);
            } catch (RuntimeException e) {
                throw parseError(rec.getStartLineCount(), e);
            }
            if (d != null) {
                recordIndex++;
            }
            return d;
        }
        Molecule m = readMol(createMol());
        return m != null ? new MDocument(m.getSimplifiedMolecule()) : null;
    }

    /**
     * Reads all the remaining molecules into one molecule; each input molecule becomes an atom
     * set (set sequence numbers from 1).
     * @return the molecule, or null if the input has ended
     */
    public Molecule readMultiSet(Molecule mol) throws MRecordParseException, IOException {
        Molecule first = readMol(mol);
        if (first == null) {
            return null;
        }
        Molecule result = first.getSimplifiedMolecule();
        if (mol != null && result != mol) {
            mol.clearForImport(format);
            mol.fuse(result, false);
            result = mol;
        }
        setSetSeq(result, 0, 1);
        int set = 2;
        Molecule m;
        while ((m = readMol(createMol())) != null) {
            m = m.getSimplifiedMolecule();
            int n0 = result.getAtomCount();
            result.fuse(m, false);
            setSetSeq(result, n0, set++);
        }
        return result;
    }

    private static void setSetSeq(Molecule m, int from, int seq) {
        for (int i = from; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getSetSeq() == 0) {
                a.setSetSeq(seq);
            }
        }
    }

    /**
     * Reads the frames of a molecule movie (e.g. an XYZ trajectory): all the remaining
     * molecules; the document holds the first frame, the other frames are its property
     * "frames" (an array of molecules).
     */
    public MDocument readMolMovie(MDocument doc) throws IOException {
        try {
            Molecule first = readMol(createMol());
            if (first == null) {
                return null;
            }
            java.util.List<Molecule> frames = new java.util.ArrayList<Molecule>();
            Molecule m;
            while ((m = readMol(createMol())) != null) {
                frames.add(m.getSimplifiedMolecule());
            }
            Molecule main = first.getSimplifiedMolecule();
            if (!frames.isEmpty()) {
                main.setPropertyObject("frames", frames.toArray(new Molecule[frames.size()]));
            }
            if (doc == null) {
                return new MDocument(main);
            }
            doc.setMainMoleculeGraph(main);
            return doc;
        } catch (MRecordParseException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    /**
     * Skips a record.
     * @return the skipped record (or molecule in stream mode), null at the end
     */
    public Object skipRecord() throws MRecordParseException, IOException {
        if (reader != null) {
            MRecord r = reader.skipRecord();
            if (r != null) {
                recordIndex++;
            }
            return r;
        }
        return readMol(createMol());
    }

    /**
     * Reads the text of the next record.
     * @return the text, or null at the end (or in stream mode)
     */
    public String readRecordAsText() throws MRecordParseException, IOException {
        if (reader == null) {
            return null;
        }
        MRecord r = reader.nextRecord();
        if (r == null) {
            return null;
        }
        recordIndex++;
        return r.getString();
    }

    /** Gets the text of the last record read. */
    public String getMoleculeString() {
        return moleculeString;
    }

    /** Gets the properties of the whole input (e.g. a document header), or null. */
    public MPropertyContainer getGlobalProperties() {
        return globalProperties;
    }

    public long getFilePointer() throws IOException {
        return reader != null ? reader.getFilePointer() : in.getFilePointer();
    }

    public int getLineCount() {
        return reader != null ? reader.getLineCount() : in.getLineCount();
    }

    public boolean isSeekable() {
        return reader != null ? reader.isSeekable() : in.isSeekable();
    }

    /** Gets the length of the input file, or -1. */
    public long length() throws IOException {
        return in.length();
    }

    /**
     * Moves to a record.
     * @param pos the file position
     * @param lines the line count at the position
     * @param rec the record index at the position
     */
    public void seek(long pos, int lines, int rec) throws IOException {
        if (reader != null) {
            reader.seek(pos, rec, lines);
        } else {
            in.seek(pos, lines);
        }
        recordIndex = rec;
    }

    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        } else {
            in.close();
        }
    }
}
