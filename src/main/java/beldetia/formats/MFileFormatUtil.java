package beldetia.formats;

import beldetia.formats.recognizer.RecognitionSubsystem;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Utilities of the format registry: format and option strings, format lookup and the creation of
 * modules.
 */
public class MFileFormatUtil {

    /** Import meta option bit: merge the molecules into one multi-set molecule. */
    public static final int MULTISET = 1;
    /** Import meta option bit: molecule movie on. */
    public static final int MOLMOVIE_ON = 2;
    /** Import meta option bit: molecule movie off. */
    public static final int MOLMOVIE_OFF = 4;

    private MFileFormatUtil() {
    }

    /**
     * Splits "file{options}" into {file, options}; options is null if there are no braces.
     */
    public static String[] splitFileAndOptions(String s) {
        if (s != null && s.endsWith("}")) {
            int i = s.lastIndexOf('{');
            // i > 0 keeps a string that starts with '{' whole. "a.mol{gz}" gives {"a.mol", "gz"},
            // while "{x}" gives {"{x}", null}.
            if (i > 0) {
                return new String[] {s.substring(0, i), s.substring(i + 1, s.length() - 1)};
            }
        }
        return new String[] {s, null};
    }

    /**
     * Splits "format:options" into {format, options}. A string without ':' is a format if it is a
     * registered format name (options ""), otherwise it is options only (format null).
     */
    public static String[] splitFormatAndOptions(String s) {
        if (s == null) {
            return new String[] {null, null};
        }
        int i = s.indexOf(':');
        if (i < 0) {
            // Depends on the registry, case-insensitively. "sdf" gives {"sdf", ""}, while
            // "MULTISET" gives {null, "MULTISET"}.
            if (getFormat(s) != null) {
                return new String[] {s, ""};
            }
            return new String[] {null, s};
        }
        String f = s.substring(0, i);
        // Splits at the first ':' only. ":u" gives {null, "u"}, and "mrv:P" gives {"mrv", "P"}.
        return new String[] {f.length() != 0 ? f : null, s.substring(i + 1)};
    }

    /**
     * Removes the meta options MULTISET, MOLMOVIE and -MOLMOVIE from the options fo[1].
     * @param fo {format, options}
     * @return MULTISET | MOLMOVIE_ON | MOLMOVIE_OFF bits
     */
    public static int preprocessFormatAndOptions(String[] fo) {
        // fo is changed in place, so it needs at least two elements.
        if (fo[1] == null) {
            return 0;
        }
        int flags = 0;
        // "MULTISET,a,-MOLMOVIE" leaves fo[1] = "a" and returns 1 | 4 = 5. If every item is a meta
        // option, fo[1] becomes "".
        String[] toks = fo[1].split(",", -1);
        StringBuilder rest = new StringBuilder();
        for (int i = 0; i < toks.length; i++) {
            String t = toks[i];
            if (t.equalsIgnoreCase("MULTISET")) {
                flags |= MULTISET;
            } else if (t.equalsIgnoreCase("MOLMOVIE") || t.equalsIgnoreCase("+MOLMOVIE")) {
                flags |= MOLMOVIE_ON;
            } else if (t.equalsIgnoreCase("-MOLMOVIE")) {
                flags |= MOLMOVIE_OFF;
            } else {
                if (rest.length() != 0) {
                    rest.append(',');
                }
                rest.append(t);
            }
        }
        fo[1] = rest.toString();
        return flags;
    }

    /**
     * Takes the encoding from options: an "encoding=NAME" or "charset=NAME" item (items are
     * separated by commas, the format may precede them as "format:").
     * @return {encoding or null, the options without it}
     */
    public static String[] getEncodingFromOptions(String opts) {
        if (opts == null) {
            return new String[] {null, null};
        }
        // Without a ':', the whole string is options. This keeps an option string that happens to
        // be a format name from being taken as the format.
        String[] fo = opts.indexOf(':') >= 0 ? splitFormatAndOptions(opts)
                : new String[] {null, opts};
        if (fo[1] == null) {
            return new String[] {null, opts};
        }
        String enc = null;
        StringBuilder rest = new StringBuilder();
        String[] toks = fo[1].split(",", -1);
        for (int i = 0; i < toks.length; i++) {
            String t = toks[i];
            String lt = t.toLowerCase();
            // The key matches case-insensitively and the value keeps its case. If several such
            // items appear, the last one wins. "smiles:Charset=UTF-8,u" gives {"UTF-8",
            // "smiles:u"}.
            if (lt.startsWith("encoding=") || lt.startsWith("charset=")) {
                enc = t.substring(t.indexOf('=') + 1);
            } else {
                if (rest.length() != 0) {
                    rest.append(',');
                }
                rest.append(t);
            }
        }
        if (enc == null) {
            // Without an encoding item, the original string is returned unchanged.
            return new String[] {null, opts};
        }
        String r = fo[0] != null ? fo[0] + ":" + rest : rest.toString();
        return new String[] {enc, r};
    }

    private static String extensionOf(String file) {
        if (file == null) {
            return null;
        }
        // Options are stripped first, so "a.mol{x}" gives "mol".
        file = splitFileAndOptions(file)[0];
        int i = file.lastIndexOf('.');
        // The dot must come after the last path separator, so "dir.v/file" has no extension.
        int j = Math.max(file.lastIndexOf('/'), file.lastIndexOf(File.separatorChar));
        return i > j ? file.substring(i + 1) : null;
    }

    /**
     * Gets the format of a file that cannot be recognized from its contents but only from its
     * extension (an importable, not recognizable format).
     * @return the format name, or null
     */
    public static String getUnguessableFormat(String file) {
        String ext = extensionOf(file);
        if (ext == null) {
            return null;
        }
        MFileFormat[] f = MFileFormat.getFormats();
        for (int i = 0; i < f.length; i++) {
            if (f[i].isFlagSet(MFileFormat.F_IMPORT) && !f[i].isFlagSet(MFileFormat.F_RECOGNIZABLE)
                    && !f[i].isFlagSet(MFileFormat.F_ARCHIVE) && hasExtension(f[i], ext)) {
                return f[i].getName();
            }
        }
        return null;
    }

    /**
     * Gets the importable format with the extension of the file.
     * @return the format name, or null
     */
    public static String getMostLikelyMolFormat(String path) {
        String ext = extensionOf(path);
        if (ext == null) {
            return null;
        }
        MFileFormat[] f = MFileFormat.getFormats();
        for (int i = 0; i < f.length; i++) {
            if (f[i].isFlagSet(MFileFormat.F_IMPORT) && hasExtension(f[i], ext)) {
                return f[i].getName();
            }
        }
        return null;
    }

    private static boolean hasExtension(MFileFormat f, String ext) {
        String[] e = f.getExtensions();
        for (int i = 0; i < e.length; i++) {
            if (e[i].equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the extension of a file name if a registered format has it.
     * @return the extension, or null
     */
    public static String getKnownExtension(String file) {
        String ext = extensionOf(file);
        if (ext == null) {
            return null;
        }
        MFileFormat[] f = MFileFormat.getFormats();
        for (int i = 0; i < f.length; i++) {
            if (hasExtension(f[i], ext)) {
                return ext;
            }
        }
        return null;
    }

    /**
     * Recognizes the format of one line of text (e.g. a command line argument).
     * @return the format name, or null if it is not recognized
     */
    public static String recognizeOneLineFormat(String line) {
        try {
            RecognitionSubsystem rs = new RecognitionSubsystem();
            rs.processLine(line, true);
            return rs.getFormat(null);
        } catch (MolFormatException e) {
            return null;
        }
    }

    /**
     * Finds the formats.
     * @param name a format name (options after ':' are ignored), or null for all
     * @param flags required values of the mask bits
     * @param mask the flag bits to test
     */
    public static MFileFormat[] findFormats(String name, long flags, long mask) {
        if (name != null) {
            int i = name.indexOf(':');
            if (i >= 0) {
                // "smiles:u" is looked up as "smiles".
                name = name.substring(0, i);
            }
        }
        MFileFormat[] f = MFileFormat.getFormats();
        List<MFileFormat> l = new ArrayList<MFileFormat>();
        for (int i = 0; i < f.length; i++) {
            if (f[i].matches(name, flags, mask)) {
                l.add(f[i]);
            }
        }
        return l.toArray(new MFileFormat[l.size()]);
    }

    /**
     * Gets a format by its name (options after ':' are ignored).
     * @return the format, or null
     */
    public static MFileFormat getFormat(String name) {
        // findFormats treats a null name as "every format", so null must be rejected here.
        if (name == null || name.length() == 0) {
            return null;
        }
        // A mask of 0 accepts any flags, and the first registered format with the name wins.
        MFileFormat[] f = findFormats(name, 0L, 0L);
        return f.length != 0 ? f[0] : null;
    }

    /**
     * Creates the export module of a format.
     * @param fmt the format name (options after ':' are ignored)
     * @return the module, or null if there is none
     */
    public static MolExportModule createExportModule(String fmt) {
        MFileFormat f = getFormat(fmt);
        return f != null ? f.createExportModule() : null;
    }

    /**
     * Creates the record reader of the format of a stream.
     * @param is the input; the format of a MolInputStream is known, another stream is recognized
     * @param opts "format:options", options, or null
     * @return the reader, or null if the format has none
     */
    public static MRecordReader createRecordReader(InputStream is, String opts)
            throws MolFormatException, IOException {
        String[] fo = splitFormatAndOptions(opts);
        // An existing MolInputStream is reused, so the format it already recognized is kept.
        MolInputStream mis = is instanceof MolInputStream ? (MolInputStream) is
                : new MolInputStream(is, fo[0]);
        // A format named in opts takes precedence over recognition.
        MFileFormat f = getFormat(fo[0] != null ? fo[0] : mis.getFormat());
        if (f == null) {
            throw new MolFormatException("Unknown format: " + mis.getFormat());
        }
        return f.createRecordReader(mis, fo[1]);
    }

    /**
     * Splits a JTF line into its tab separated fields; a field in double quotes loses them.
     */
    public static String[] getJTFFields(String line) {
        // The -1 limit keeps trailing empty fields. The field "a""b" in quotes becomes a"b. line
        // must not be null.
        String[] s = line.split("\t", -1);
        for (int i = 0; i < s.length; i++) {
            String t = s[i];
            if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
                s[i] = t.substring(1, t.length() - 1).replace("\"\"", "\"");
            }
        }
        return s;
    }

    /**
     * Converts a molecule to a one-line string: SMILES, or extended SMILES if plain SMILES
     * cannot hold it.
     * @return {text, format}
     */
    public static String[] convertToSmilingFormat(Molecule mol) throws MolExportException {
        // Plain SMILES or SMARTS is tried first, then the extended forms. A query molecule starts
        // with smarts.
        String[] fmts = {mol.isQuery() ? "smarts" : "smiles", "cxsmiles", "cxsmarts"};
        MolExportException err = null;
        for (int i = 0; i < fmts.length; i++) {
            try {
                String s = MolExporter.exportToFormat(mol, fmts[i]);
                // trim() drops leading and trailing whitespace, including a final line end.
                return new String[] {s.trim(), fmts[i]};
            } catch (MolExportException e) {
                if (err == null) {
                    err = e;
                }
            }
        }
        // err is non-null here because every attempt threw. The first failure is reported and the
        // later ones are dropped.
        throw err;
    }

    /**
     * Converts a property to a one-line string: molecules as SMILES, other values as text.
     * @return {text, format or null}
     */
    public static String[] convertToSmilingFormat(MProp prop) throws MolExportException {
        Object v = prop.getPropValue();
        if (v instanceof Molecule) {
            return convertToSmilingFormat((Molecule) v);
        }
        if (v instanceof MoleculeGraph) {
            Molecule m = new Molecule();
            // The graph union is fused into a new Molecule so that the Molecule overload can
            // export it.
            m.fuse(((MoleculeGraph) v).getGraphUnion(), false);
            return convertToSmilingFormat(m);
        }
        // A null value falls back to the property's own toString().
        return new String[] {v != null ? v.toString() : prop.toString(), null};
    }

    /**
     * Tells whether a string names a URL or an existing file (rather than holding molecule
     * text).
     */
    public static boolean isURLOrFileName(String s) {
        // Text containing a line break is treated as molecule data, never as a name.
        if (s == null || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
            return false;
        }
        String f = splitFileAndOptions(s)[0];
        // URLs are checked by prefix only. A local path must name an existing regular file.
        if (f.startsWith("http:/") || f.startsWith("https:/") || f.startsWith("ftp:/")
                || f.startsWith("file:/")) {
            return true;
        }
        return new File(f).isFile();
    }

    /**
     * Tells whether the output format keeps coordinates (so cleaning before the export makes
     * sense).
     */
    public static boolean isOutputCleanable(String fmt) {
        MolExportModule m = createExportModule(fmt);
        // An unknown or unloadable format counts as not cleanable.
        return m != null && m.isCleanable();
    }
}
