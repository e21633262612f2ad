package beldetia.formats;

import beldetia.formats.recognizer.Recognizer;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolImportModule;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A molecule file format of the registry: its names, description, file extensions, flags and
 * the names of the classes that import, export, split into records and recognize it. The
 * modules are loaded by class name when they are needed, so a format whose classes are missing
 * is listed but cannot be read or written.
 * <p>
 * Naming of the classes: {@code beldetia.marvin.io.formats.<fmt>.<Fmt>Import},
 * {@code <Fmt>Export}, {@code <Fmt>RecordReader}; recognizers
 * {@code beldetia.formats.recognizer.<X>Recognizer} with a (String subformat) constructor.
 * A format is added with one {@link #register} call in the table at the end of this class.
 * <p>
 * The level of a format ({@code getPriority(null)}) orders recognition: the recognizers of level 0
 * see the input first, the next level is asked only when level 0 has finished. Among several
 * formats left after recognition, the one with the smallest subformat priority
 * ({@code getPriority(name)}) wins.
 */
public class MFileFormat {
    /** Molecules can be exported to this format. */
    public static final long F_EXPORT = 1L;
    /** Molecules can be imported from this format. */
    public static final long F_IMPORT = 2L;
    /** The format is recognizable from the file contents. */
    public static final long F_RECOGNIZABLE = 4L;
    /** Not listed among the graphics formats. */
    public static final long F_GRAPHICS_UNLISTED = 16L;
    /** Archive or encoding of another format (gzip, base64). */
    public static final long F_ARCHIVE = 128L;
    /** Graphics (image or vector) format. */
    public static final long F_GRAPHICS = 256L;
    /** Raster image format. */
    public static final long F_RASTER = 512L;
    /** Raw-only format: a clipboard reader re-reads the leading lines. */
    public static final long F_REREAD_LEADING_LINES = 65536L;
    /**
     * The import module reads the input stream itself even if the format has a record reader
     * (the record reader is then only for {@link MFileFormatUtil#createRecordReader}).
     */
    public static final long F_STREAM_IMPORT = 1L << 20;

    private static final String IO = "beldetia.marvin.io.formats.";
    private static final String REC = "beldetia.formats.recognizer.";

    /**
     * Must stay declared above the table, because static initializers run in textual order.
     * Otherwise register() would find FORMATS null. It is guarded by the class lock.
     */
    private static final List<MFileFormat> FORMATS = new ArrayList<MFileFormat>();

    private final String[] names;
    private final String description;
    private final String[] extensions;
    private final long flags;
    private final int level;
    private final int[] priorities;
    private final String importClass;
    private final String exportClass;
    private final String recordReaderClass;
    private final String recognizerClass;
    /**
     * These are not final. They are set only in the static block after the table, so each stays
     * null for every other format.
     */
    private String queryFormat = null;
    private String nonQueryFormat = null;

    private MFileFormat(String[] names, int[] priorities, String description,
                        String[] extensions, long flags, int level, String importClass,
                        String exportClass, String recordReaderClass, String recognizerClass) {
        this.names = names;
        this.priorities = priorities;
        this.description = description;
        this.extensions = extensions;
        this.level = level;
        this.importClass = importClass;
        this.exportClass = exportClass;
        this.recordReaderClass = recordReaderClass;
        this.recognizerClass = recognizerClass;
        // The class names only add bits and never clear the given ones. For example, XYZ passes
        // flags 0 and has an import and a recognizer class, giving 2 | 4 = 6.
        long f = flags;
        if (importClass != null) {
            f |= F_IMPORT;
        }
        if (exportClass != null) {
            f |= F_EXPORT;
        }
        if (recognizerClass != null) {
            f |= F_RECOGNIZABLE;
        }
        this.flags = f;
    }

    /**
     * Adds a format to the registry.
     * @param names the names (the first is the main name), e.g. {"peptide", "peptide:1"}
     * @param priorities recognition priority of each name (smaller wins)
     * @param description the description
     * @param extensions file extensions without dot
     * @param flags F_ flags besides F_IMPORT, F_EXPORT and F_RECOGNIZABLE, which are set from the
     * class names
     * @param level recognition level (0 first)
     * @param importClass import module class name or null
     * @param exportClass export module class name or null
     * @param recordReaderClass record reader class name or null
     * @param recognizerClass recognizer class name or null
     * @return the format
     */
    public static synchronized MFileFormat register(String[] names, int[] priorities,
            String description, String[] extensions, long flags, int level, String importClass,
            String exportClass, String recordReaderClass, String recognizerClass) {
        MFileFormat f = new MFileFormat(names, priorities, description, extensions, flags, level,
                importClass, exportClass, recordReaderClass, recognizerClass);
        // Registration order is lookup order. MFileFormatUtil returns the first match, so
        // extension "mol" resolves to MOL, which is registered before SYBYL.
        FORMATS.add(f);
        return f;
    }

    /** Gets all the registered formats. */
    static synchronized MFileFormat[] getFormats() {
        // Returns a copy taken under the lock, so callers can iterate it while register() adds
        // formats.
        return FORMATS.toArray(new MFileFormat[FORMATS.size()]);
    }

    /** Gets the main name. */
    public String getName() {
        return names[0];
    }

    /** Gets all the names. */
    public String[] getNames() {
        // Returns a copy, so callers cannot alter the names this format is matched and hashed by.
        return names.clone();
    }

    public String getDescription() {
        return description;
    }

    public String[] getExtensions() {
        // Returns a copy, so extension lookups cannot be changed from outside.
        return extensions.clone();
    }

    /**
     * Gets the recognition level (null) or the priority of a name (smaller wins).
     */
    public int getPriority(String subformat) {
        if (subformat == null) {
            return level;
        }
        for (int i = 0; i < names.length; i++) {
            // This match is case-sensitive, unlike hasName. A name that differs only in case falls
            // through to priorities[0].
            if (names[i].equals(subformat)) {
                // A priorities array shorter than names reuses its last entry. For JPEG-style
                // names with p(10), index min(1, 0) = 0 gives 10.
                return priorities[Math.min(i, priorities.length - 1)];
            }
        }
        // A subformat that is not one of the names gets the first priority.
        return priorities[0];
    }

    public long getFlags() {
        return flags;
    }

    public boolean isFlagSet(long f) {
        // True only if every bit of f is set. isFlagSet(F_GRAPHICS | F_RASTER) holds only for
        // raster graphics, and isFlagSet(0) always holds.
        return (flags & f) == f;
    }

    /**
     * Tests a format.
     * @param name a name of the format, or null for any
     * @param flags the required values of the bits in mask
     * @param mask the bits to test
     */
    public boolean matches(String name, long flags, long mask) {
        if (name != null && !hasName(name)) {
            return false;
        }
        // A mask of 0 matches every format. matches(null, F_IMPORT, F_IMPORT | F_ARCHIVE) selects
        // importable formats that are not archives.
        return (this.flags & mask) == (flags & mask);
    }

    /** Tests whether the name (case-insensitive) is a name of this format. */
    public boolean hasName(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** Gets the name of the query variant (e.g. smarts for smiles), or null. */
    public String getAssociatedQueryFormat() {
        return queryFormat;
    }

    /** Gets the name of the non-query variant (e.g. smiles for smarts), or null. */
    public String getAssociatedNonQueryFormat() {
        return nonQueryFormat;
    }

    public String getImportModuleClassName() {
        return importClass;
    }

    public String getExportModuleClassName() {
        return exportClass;
    }

    public String getRecordReaderClassName() {
        return recordReaderClass;
    }

    public String getRecognizerClassName() {
        return recognizerClass;
    }

    /**
     * Creates the import module.
     * @return the module, or null if the format has none or it cannot be loaded
     */
    public MolImportModule createImportModule() {
        return (MolImportModule) newInstance(importClass);
    }

    /**
     * Creates the export module.
     * @return the module, or null if the format has none or it cannot be loaded
     */
    public MolExportModule createExportModule() {
        return (MolExportModule) newInstance(exportClass);
    }

    /**
     * Creates the record reader on a stream.
     * @param is the input
     * @param opts import options, or null
     * @return the reader, or null if the format has none
     */
    public MRecordReader createRecordReader(InputStream is, String opts) throws MolFormatException {
        if (recordReaderClass == null) {
            return null;
        }
        try {
            Class<?> c = Class.forName(recordReaderClass);
            // The reader needs a public (InputStream, String) constructor. An exception thrown
            // inside that constructor arrives wrapped in InvocationTargetException.
            return (MRecordReader) c.getConstructor(InputStream.class, String.class)
                    .newInstance(is, opts);
        } catch (InvocationTargetException e) {
            // Unwraps the constructor's own failure, so a MolFormatException reaches the caller
            // unchanged.
            Throwable t = e.getTargetException();
            if (t instanceof MolFormatException) {
                throw (MolFormatException) t;
            }
            // Some throwables have a null message, so toString() is used to keep the message
            // non-empty.
            throw new MolFormatException(t.getMessage() != null ? t.getMessage() : t.toString(), t);
        } catch (Exception e) {
            throw new MolFormatException("Cannot create the " + getName() + " record reader", e);
        } catch (LinkageError e) {
            throw new MolFormatException("Cannot create the " + getName() + " record reader", e);
        }
    }

    /**
     * Creates the recognizer of a name of this format (a format without a recognizer class, known
     * only by its extension, gets one that rules nothing out).
     */
    public Recognizer createRecognizer(String subformat) throws MolFormatException {
        if (recognizerClass == null) {
            // A new instance is made per call. Recognition then cannot rule this format out and
            // leaves the choice to the extension.
            return new ExtensionOnlyRecognizer();
        }
        try {
            Class<?> c = Class.forName(recognizerClass);
            return (Recognizer) c.getConstructor(String.class).newInstance(subformat);
        } catch (Exception e) {
            throw new MolFormatException("Cannot create the " + subformat + " recognizer", e);
        } catch (LinkageError e) {
            throw new MolFormatException("Cannot create the " + subformat + " recognizer", e);
        }
    }

    /**
     * Recognizer of a format known only by its file extension: it reads no lines and rules
     * nothing out.
     */
    private static class ExtensionOnlyRecognizer extends Recognizer {
        public void tryToRecognize(String line, int lineNum,
                                   beldetia.formats.recognizer.RecognizerList l) {
        }

        /**
         * Returning false means recognition feeds this recognizer no lines.
         */
        public boolean needsMore() {
            return false;
        }
    }

    private static Object newInstance(String cls) {
        if (cls == null) {
            return null;
        }
        try {
            // Needs a no-argument constructor. Any failure, including a missing class, gives null,
            // so callers cannot tell "no module" from "cannot load".
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }

    public String toString() {
        return getName();
    }

    public boolean equals(Object o) {
        // Equality depends only on the names. hashCode uses the same arrays, so the two stay
        // consistent.
        return o instanceof MFileFormat && Arrays.equals(names, ((MFileFormat) o).names);
    }

    public int hashCode() {
        return Arrays.hashCode(names);
    }

    /**
     * Varargs helpers that keep the table rows short. They return the array they are given.
     */
    private static String[] a(String... s) {
        return s;
    }

    private static int[] p(int... i) {
        return i;
    }

    // ------------------------------------------------------------------ the table

    public static final MFileFormat MOL = register(a("mol"), p(10), "MDL Molfile",
            a("mol", "mdl"), 0, 0, IO + "mdl.MDLImport", IO + "mdl.MDLExport",
            IO + "mdl.MDLRecordReader", REC + "MDLRecognizer");
    public static final MFileFormat SDF = register(a("sdf"), p(10), "MDL SDfile",
            a("sdf", "sd"), 0, 0, IO + "mdl.MDLImport", IO + "mdl.MDLExport",
            IO + "mdl.MDLRecordReader", REC + "MDLRecognizer");
    public static final MFileFormat RXN = register(a("rxn"), p(10), "MDL Rxnfile",
            a("rxn"), 0, 0, IO + "mdl.MDLImport", IO + "mdl.MDLExport",
            IO + "mdl.MDLRecordReader", REC + "MDLRecognizer");
    public static final MFileFormat RGF = register(a("rgf"), p(10), "MDL RGfile",
            a("rgf"), 0, 0, IO + "mdl.MDLImport", IO + "mdl.MDLExport",
            IO + "mdl.MDLRecordReader", null);
    public static final MFileFormat RDF = register(a("rdf"), p(10), "MDL RDfile",
            a("rdf"), 0, 0, IO + "mdl.MDLImport", IO + "mdl.MDLExport",
            IO + "mdl.RDfileRecordReader", REC + "MDLRecognizer");
    /**
     * The SMILES family is level 1, so it is asked only after the level 0 recognizers. Priorities
     * 1 to 4 make smiles beat cxsmiles, cxsmiles beat smarts, and smarts beat cxsmarts when
     * several remain.
     */
    public static final MFileFormat SMILES = register(a("smiles"), p(1), "SMILES",
            a("smiles", "smi"), 0, 1, IO + "smiles.SmilesImport", IO + "smiles.SmilesExport",
            IO + "SingleLineRecordReader", REC + "SMILESRecognizer");
    public static final MFileFormat CXSMILES = register(a("cxsmiles"), p(2), "Extended SMILES",
            a("cxsmiles", "cxsmi"), 0, 1, IO + "smiles.CxsmilesImport",
            IO + "smiles.CxsmilesExport", IO + "SingleLineRecordReader", REC + "SMILESRecognizer");
    public static final MFileFormat SMARTS = register(a("smarts"), p(3), "SMARTS",
            a("sma", "smarts"), 0, 1, IO + "smiles.SmilesImport", IO + "smiles.SmilesExport",
            IO + "SingleLineRecordReader", REC + "SMILESRecognizer");
    public static final MFileFormat CXSMARTS = register(a("cxsmarts"), p(4), "Extended SMARTS",
            a("cxsmarts"), 0, 1, IO + "smiles.CxsmilesImport", IO + "smiles.CxsmilesExport",
            IO + "SingleLineRecordReader", REC + "SMILESRecognizer");
    public static final MFileFormat XYZ = register(a("xyz"), p(10), "MSC XYZ",
            a("xyz"), 0, 0, IO + "xyz.XYZImport", null, IO + "xyz.XYZRecordReader",
            REC + "XYZRecognizer");
    /**
     * Recognizable but neither importable nor exportable. It shares the "mol" extension with MOL,
     * which comes first.
     */
    public static final MFileFormat SYBYL = register(a("sybyl"), p(10), "Tripos SYBYL molfile",
            a("mol", "sybyl"), 0, 0, null, null, null, REC + "SybylRecognizer");
    public static final MFileFormat SKC = register(a("skc"), p(10), "ISIS/Draw sketch",
            a("skc"), 0, 0, null, null, null, REC + "SKCRecognizer");
    public static final MFileFormat PDB = register(a("pdb"), p(10), "Protein Data Bank",
            a("pdb", "ent"), 0, 0, null, null, null, null);
    /**
     * F_IMPORT is given directly because there is no import class. isFlagSet(F_IMPORT) is
     * therefore true while createImportModule() returns null.
     */
    public static final MFileFormat GZIP = register(a("gzip"), p(10), "GZIP compressed file",
            a("gz"), F_ARCHIVE | F_IMPORT, 0, null, IO + "GzipExport", null, null);
    public static final MFileFormat NAME = register(a("name"), p(10), "IUPAC Name",
            a("name"), 0, 1, IO + "name.NameImport", IO + "name.NameExport", null,
            REC + "NameRecognizer");
    public static final MFileFormat MRV = register(a("mrv"), p(10), "Marvin Documents",
            a("mrv"), 0, 0, IO + "cml.MrvImport", IO + "cml.MrvExport",
            IO + "cml.CMLRecordReader", REC + "XMLRecognizer");
    public static final MFileFormat CML = register(a("cml"), p(10), "Chemical Markup Language",
            a("cml", "xml"), 0, 0, IO + "cml.MrvImport", IO + "cml.MrvExport",
            IO + "cml.CMLRecordReader", REC + "XMLRecognizer");
    public static final MFileFormat CDXML = register(a("cdxml"), p(10), "ChemDraw XML",
            a("cdxml"), 0, 0, IO + "cdxml.CDXMLImport", null, null, REC + "XMLRecognizer");
    public static final MFileFormat CDX = register(a("cdx"), p(10), "ChemDraw binary",
            a("cdx"), 0, 0, IO + "cdx.CDXImport", null, null, null);
    public static final MFileFormat VMN = register(a("vmn"), p(10), "MMS VMN Markush",
            a("vmn"), 0, 0, IO + "vmn.VMNImport", null, IO + "vmn.VMNRecordReader", null);
    public static final MFileFormat JTF = register(a("jtf"), p(10), "Tab-separated table",
            a("jtf"), F_STREAM_IMPORT, 0, IO + "jtf.JTFImport", null,
            IO + "jtf.JTFRecordReader", null);
    /**
     * Has no extensions, so no extension lookup ever returns it.
     */
    public static final MFileFormat IMAGE = register(a("image"), p(10), "Java image",
            a(), F_GRAPHICS | F_RASTER | F_GRAPHICS_UNLISTED, 0, null, IO + "image.ImageExport", null, null);
    public static final MFileFormat PNG = register(a("png"), p(10), "PNG image",
            a("png"), F_GRAPHICS | F_RASTER, 0, null, IO + "image.PngExport", null, null);
    /**
     * Each of the two names gets its own priority of 10.
     */
    public static final MFileFormat JPEG = register(a("jpeg", "jpg"), p(10, 10), "JPEG image",
            a("jpg", "jpeg"), F_GRAPHICS | F_RASTER, 0, null, IO + "image.JpegExport", null, null);
    public static final MFileFormat MSBMP = register(a("msbmp", "bmp"), p(10, 10), "Windows bitmap",
            a("bmp"), F_GRAPHICS | F_RASTER, 0, null, IO + "image.MsbmpExport", null, null);
    public static final MFileFormat PPM = register(a("ppm"), p(10), "Portable pixmap",
            a("ppm"), F_GRAPHICS | F_RASTER, 0, null, IO + "image.PpmExport", null, null);
    public static final MFileFormat SVG = register(a("svg"), p(10), "SVG image",
            a("svg"), F_GRAPHICS, 0, null, IO + "vectgraphics.SvgExport", null, null);
    public static final MFileFormat PDF = register(a("pdf"), p(10), "PDF document",
            a("pdf"), F_GRAPHICS, 0, null, IO + "vectgraphics.PdfExport", null, null);

    static {
        // Each link is set in one direction only. SMILES knows its query format, and SMARTS knows
        // its non-query format.
        SMILES.queryFormat = "smarts";
        SMARTS.nonQueryFormat = "smiles";
        CXSMILES.queryFormat = "cxsmarts";
        CXSMARTS.nonQueryFormat = "cxsmiles";
    }
}
