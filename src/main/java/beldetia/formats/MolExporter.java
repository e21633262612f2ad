package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.ErrorProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

/**
 * Writes molecules to a stream or file in a format of the registry, through the format's export
 * module.
 * <p>
 * Output flags of the file constructor: {@link #F_MULTIPLE_FILES} writes each molecule to its
 * own numbered file (out.mol gives out1.mol, out2.mol, ...). The boolean of the stream
 * constructor asks for the same separation in one stream: each molecule is written as a whole
 * file (header, molecule, footer).
 */
public class MolExporter {
    /** Output flag: one numbered output file per molecule. */
    public static final int F_MULTIPLE_FILES = 1;

    private final String fmtOpts;
    private final String formatName;
    private OutputStream out;
    private final String path;
    private final boolean separate;
    private final Charset charset;
    private MolExportModule module;
    private Object pendingHeader = null;
    private boolean opened = false;
    private boolean footerWritten = false;
    private int fileCount = 0;
    private int cleanDim = 0;
    private String cleanOpts = null;
    private ErrorProcessor errorProcessor = null;
    private int threadCount = 1;
    private int molIndex = 0;
    private boolean bomWritten = false;

    /**
     * Creates an exporter to a stream.
     * @param os the stream
     * @param fmtOpts "format:options"
     */
    public MolExporter(OutputStream os, String fmtOpts) throws MolExportException, IOException {
        this(os, fmtOpts, false, null, null);
    }

    /**
     * Creates an exporter to a stream.
     * @param os the stream
     * @param fmtOpts "format:options"
     * @param separate write each molecule as a whole file
     * @param fields names of the molecule properties to write (for SMILES), or null
     * @param outEnc output encoding, or null for the default
     */
    public MolExporter(OutputStream os, String fmtOpts, boolean separate, String[] fields,
                       String outEnc) throws MolExportException, IOException {
        this.out = os;
        this.path = null;
        this.fmtOpts = withFields(fmtOpts, fields);
        this.formatName = formatNameOf(fmtOpts);
        this.separate = separate;
        // Charset.forName throws for an illegal or unsupported encoding name, so a bad name fails
        // at construction.
        this.charset = outEnc != null ? Charset.forName(outEnc) : Charset.defaultCharset();
        init();
    }

    /**
     * Creates an exporter to a file.
     * @param path the file name
     * @param fmtOpts "format:options"
     * @param flags {@link #F_MULTIPLE_FILES} or 0
     * @param fields names of the molecule properties to write (for SMILES), or null
     * @param outEnc output encoding, or null for the default
     */
    public MolExporter(String path, String fmtOpts, int flags, String[] fields, String outEnc)
            throws MolExportException, IOException {
        this.path = path;
        this.fmtOpts = withFields(fmtOpts, fields);
        this.formatName = formatNameOf(fmtOpts);
        this.separate = (flags & F_MULTIPLE_FILES) != 0;
        this.charset = outEnc != null ? Charset.forName(outEnc) : Charset.defaultCharset();
        // In separate file mode no stream is opened: each molecule opens and closes its own
        // numbered file, and flush and close leave out alone.
        this.out = separate ? null : new FileOutputStream(path);
        init();
    }

    /**
     * The name is the text before the first colon: "mol:V3" gives "mol". Null or empty input
     * throws.
     */
    private static String formatNameOf(String fmtOpts) throws MolExportException {
        if (fmtOpts == null || fmtOpts.length() == 0) {
            throw new MolExportException("No output format");
        }
        int i = fmtOpts.indexOf(':');
        return i >= 0 ? fmtOpts.substring(0, i) : fmtOpts;
    }

    /** Adds the field list as the SMILES "T" option. */
    private static String withFields(String fmtOpts, String[] fields) {
        if (fields == null || fields.length == 0 || fmtOpts == null) {
            return fmtOpts;
        }
        MFileFormat f = MFileFormatUtil.getFormat(fmtOpts);
        if (f == null || !(f.hasName("smiles") || f.hasName("cxsmiles") || f.hasName("smarts")
                || f.hasName("cxsmarts"))) {
            return fmtOpts;
        }
        StringBuilder sb = new StringBuilder(fmtOpts);
        sb.append(fmtOpts.indexOf(':') < 0 ? ":" : ",").append('T');
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(fields[i]);
        }
        return sb.toString();
    }

    /**
     * Only the single-stream mode opens the module here. In separate mode this module is used only
     * for getFormat, isCleanable and image encoding.
     */
    private void init() throws MolExportException {
        module = newModule(fmtOpts);
        if (!separate) {
            // The header is held back rather than written, and goes out with the first molecule or
            // at close.
            pendingHeader = module.open(fmtOpts, null);
            opened = true;
        }
    }

    private static MolExportModule newModule(String fmtOpts) throws MolExportException {
        MolExportModule m = MFileFormatUtil.createExportModule(fmtOpts);
        // A null module means either an unknown format or a known one without export support; the
        // message tells which.
        if (m == null) {
            MFileFormat f = MFileFormatUtil.getFormat(fmtOpts);
            throw new MolExportException(f == null
                    ? "Unknown output format: " + formatNameOf(fmtOpts)
                    : "Cannot export to " + f.getDescription() + " (" + f.getName() + ")");
        }
        return m;
    }

    /** Gets the output format name. */
    public String getFormat() {
        String f = module.getFormat();
        return f != null ? f : formatName;
    }

    /** Tells whether the output format keeps coordinates. */
    public boolean isCleanable() {
        return module.isCleanable();
    }

    /**
     * Sets the cleaning of each molecule before the export.
     * @param dim 0 (no cleaning), 2 or 3
     * @param opts cleaning options, or null
     */
    public void setClean(int dim, String opts) {
        cleanDim = dim;
        cleanOpts = opts;
    }

    /**
     * Sets the handler of export errors: if it returns true, the molecule is skipped and
     * {@link #write(Molecule)} returns true to go on; without a handler (null) errors are thrown.
     */
    public void setErrorProcessor(ErrorProcessor ep) {
        errorProcessor = ep;
    }

    /** Sets the number of threads; molecules are converted in the calling thread. */
    public void setThreadCount(int n) {
        threadCount = n;
    }

    /**
     * Writes a molecule.
     * @return true if writing goes on: the molecule was written, or skipped after an error the
     *         error processor let pass
     */
    public boolean write(Molecule mol) throws MolExportException, IOException {
        // Counted before any work, so a failing molecule also advances the count. The reported
        // index is 0-based, as molIndex - 1.
        molIndex++;
        try {
            Molecule m = mol;
            // The clean runs on a clone so the caller's molecule keeps its coordinates. It is
            // skipped when the format keeps no coordinates.
            if (cleanDim > 0 && module.isCleanable()) {
                m = mol.cloneMolecule();
                m.clean(cleanDim, cleanOpts);
            }
            if (separate) {
                writeSeparate(m);
            } else {
                // Conversion happens before the pending header is written. If convert throws,
                // nothing reaches the stream for this molecule and the header stays pending for
                // the next one or for close.
                Object o = module.convert(m);
                if (pendingHeader != null) {
                    writeObject(out, pendingHeader);
                    pendingHeader = null;
                }
                writeObject(out, o);
            }
            return true;
        } catch (MolExportException e) {
            e.setMolIndex(molIndex - 1);
            if (errorProcessor != null && errorProcessor.processError(e)) {
                return true;
            }
            throw e;
        } catch (RuntimeException e) {
            MolExportException me = new MolExportException(
                    e.getMessage() != null ? e.getMessage() : e.toString(), e);
            me.setMolIndex(molIndex - 1);
            if (errorProcessor != null && errorProcessor.processError(me)) {
                return true;
            }
            throw me;
        }
    }

    /**
     * Each molecule gets a fresh module opened with its own properties, so every piece has its own
     * header and footer. All three parts are produced before any file is created: a failed
     * conversion leaves no file and uses up no number.
     */
    private void writeSeparate(Molecule m) throws MolExportException, IOException {
        MolExportModule mod = newModule(fmtOpts);
        Object h = mod.open(fmtOpts, m.properties());
        Object b = mod.convert(m);
        Object f = mod.close();
        OutputStream os = out;
        if (path != null) {
            os = new FileOutputStream(numberedPath(++fileCount));
        }
        try {
            writeObject(os, h);
            writeObject(os, b);
            writeObject(os, f);
        } finally {
            // Only files opened here are closed; a caller's stream stays open.
            if (path != null) {
                os.close();
            }
        }
    }

    /**
     * The number goes before the last dot of the file name: "dir/out.mol" and 2 give
     * "dir/out2.mol". A name without a dot, or with the dot first, gets it at the end: "out" gives
     * "out2" and ".mol" gives ".mol2".
     */
    private String numberedPath(int n) {
        File f = new File(path);
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String nn = dot > 0 ? name.substring(0, dot) + n + name.substring(dot) : name + n;
        return f.getParent() != null ? new File(f.getParent(), nn).getPath() : nn;
    }

    private void writeObject(OutputStream os, Object o) throws IOException {
        if (o == null) {
            return;
        }
        // Encoding a String with the UTF-16 charset puts a byte order mark in front of every
        // call's output. Header, molecules and footer are separate calls, so the mark is written
        // once here and each piece is encoded as big-endian UTF-16 without one.
        if (o instanceof String && charset.name().equals("UTF-16")) {
            // the byte order mark only once, at the start of the text
            if (!bomWritten) {
                bomWritten = true;
                os.write(new byte[] {(byte) 0xfe, (byte) 0xff});
            }
            os.write(((String) o).getBytes(java.nio.charset.StandardCharsets.UTF_16BE));
            return;
        }
        os.write(toBytes(o, module, charset));
    }

    private static byte[] toBytes(Object o, MolExportModule mod, Charset cs)
            throws MolExportException {
        if (o instanceof byte[]) {
            return (byte[]) o;
        }
        if (o instanceof String) {
            return ((String) o).getBytes(cs);
        }
        Object b = encodeImage(mod, o);
        if (b instanceof byte[]) {
            return (byte[]) b;
        }
        throw new MolExportException("Cannot write " + o.getClass().getName() + " output of "
                + mod.getFormat());
    }

    /** Encodes an image result through the module's doExportImage method, if it has one. */
    private static Object encodeImage(MolExportModule mod, Object img) throws MolExportException {
        // The first public method named doExportImage with two parameters is called as (img,
        // null). If none is found the result is null, and toBytes then throws.
        try {
            for (Method m : mod.getClass().getMethods()) {
                if (m.getName().equals("doExportImage") && m.getParameterTypes().length == 2) {
                    return m.invoke(mod, img, null);
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The module's own exception is unwrapped, so its message reaches the caller.
            throw new MolExportException(e.getTargetException().getMessage(),
                    e.getTargetException());
        } catch (IllegalAccessException e) {
            throw new MolExportException(e.getMessage(), e);
        }
        return null;
    }

    /** Flushes the output. */
    public void flush() throws IOException {
        if (out != null) {
            out.flush();
        }
    }

    /**
     * Writes the footer and closes the output stream.
     */
    public void close() throws MolExportException, IOException {
        close(1);
    }

    /**
     * Ends the output.
     * @param mode 1: write the footer and close the stream; 2: end of all inputs, write the
     * footer and flush, the stream stays open
     */
    public void close(int mode) throws MolExportException, IOException {
        // The footer is written at most once, so close(2) followed by close() does not repeat it.
        // In separate mode opened stays false and nothing is written here. A header still pending,
        // because no molecule was written, goes out before the footer, so an empty export still
        // has both.
        if (opened && !footerWritten) {
            footerWritten = true;
            Object f = module.close();
            // In separate file mode out is null and the footer from the shared module is dropped,
            // since every file already has its own.
            if (out != null) {
                if (pendingHeader != null) {
                    writeObject(out, pendingHeader);
                    pendingHeader = null;
                }
                writeObject(out, f);
            }
        }
        if (out != null) {
            out.flush();
            // Bit 1 closes the stream. Mode 2 only flushes it, so the caller may keep writing to
            // it.
            if ((mode & 1) != 0) {
                out.close();
            }
        }
    }

    // ---------------------------------------------------------------- static conversions

    /**
     * Exports a molecule to an object: String for text formats, byte[] for binary formats, or
     * the module's own object (e.g. an image).
     * @param mol the molecule
     * @param fmtOpts "format:options"
     */
    public static Object exportToObject(Molecule mol, String fmtOpts) throws MolExportException {
        MolExportModule mod = newModule(fmtOpts);
        MDocument doc = mol.getDocument();
        MPropertyContainer pc = doc != null ? doc.properties() : null;
        Object h = mod.open(fmtOpts, pc);
        Object b = mod.convert(mol);
        Object f = mod.close();
        // A lone non-text, non-binary body, such as an image, is returned as the module's own
        // object.
        if (h == null && f == null && b != null && !(b instanceof String)
                && !(b instanceof byte[])) {
            return b;
        }
        // When every present part is text, they are joined as one String. Otherwise everything is
        // turned into bytes, with strings in the default charset.
        if ((h == null || h instanceof String) && (b == null || b instanceof String)
                && (f == null || f instanceof String)) {
            StringBuilder sb = new StringBuilder();
            if (h != null) {
                sb.append((String) h);
            }
            if (b != null) {
                sb.append((String) b);
            }
            if (f != null) {
                sb.append((String) f);
            }
            return sb.toString();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Charset cs = Charset.defaultCharset();
        try {
            if (h != null) {
                bos.write(toBytes(h, mod, cs));
            }
            if (b != null) {
                bos.write(toBytes(b, mod, cs));
            }
            if (f != null) {
                bos.write(toBytes(f, mod, cs));
            }
        } catch (IOException e) {
            throw new MolExportException(e.getMessage(), e);
        }
        return bos.toByteArray();
    }

    /**
     * Exports a molecule to a text format.
     * @param mol the molecule
     * @param fmtOpts "format:options"
     * @return the text; a one-line text (e.g. SMILES) without its line end
     */
    public static String exportToFormat(Molecule mol, String fmtOpts) throws MolExportException {
        Object o = exportToObject(mol, fmtOpts);
        if (o instanceof String) {
            String s = (String) o;
            // A text whose only line end is its last character loses it: "CCO\n" gives "CCO". A
            // multi-line text is returned whole.
            return s.indexOf('\n') == s.length() - 1 ? s.substring(0, s.length() - 1) : s;
        }
        if (o instanceof byte[]) {
            // Bytes are decoded with the platform default charset.
            return new String((byte[]) o);
        }
        throw new MolExportException(formatNameOf(fmtOpts) + " is not a text format");
    }

    /**
     * Exports a molecule to a binary format.
     * @return the bytes
     */
    public static byte[] exportToBinFormat(Molecule mol, String fmtOpts)
            throws MolExportException {
        Object o = exportToObject(mol, fmtOpts);
        if (o instanceof String) {
            return ((String) o).getBytes();
        }
        if (o instanceof byte[]) {
            return (byte[]) o;
        }
        // An object result is encoded through a freshly created module of the same format.
        return toBytes(o, newModule(fmtOpts), Charset.defaultCharset());
    }
}
