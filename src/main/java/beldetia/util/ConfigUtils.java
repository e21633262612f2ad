/*
 * Turns command-line style arguments into molecule readers and writers, and finds resource files.
 * Every get*Molecule(s) and get*MolImporter wrapper ends in getMolImporter, passing a query flag
 * and an optional source type and base directory; getPath joins a relative name to that directory.
 * Resource lookup uses a URL relative to the code base in applet mode and an external-file loader
 * otherwise, while user files are looked up under the DotfileUtil dot directory. readMol and
 * writeMol let a batch job go on past a bad record by storing the exception message in a molecule
 * property instead of throwing.
 */
package beldetia.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Helper class for command line parsing.
 */
public class ConfigUtils {
    /**
     * Used by getPath to join a base directory and a relative file name.
     */
    private static final String fileSep = System.getProperty("file.separator");
    protected static final String lineSep = System.getProperty("line.separator");

    public static final String ITEM_SEPARATOR = "..";
    public static final int ITEM_SEPARATOR_LENGTH = ITEM_SEPARATOR.length();

    /**
     * Property key under which readMol stores a read error message on the empty placeholder
     * molecule it returns; isReadErrorMol and getReadErrorMessage test this key.
     */
    public static final String IMPORT_EXCEPTION = "IMPORT_EXCEPTION";
    /**
     * Property key under which writeMol stores an export error message on the empty molecule it
     * writes in place of the failed one.
     */
    public static final String EXPORT_EXCEPTION = "EXPORT_EXCEPTION";
    

    /**
     * Returns a stream for the file argument,i.e. a url stream or a jar entry
     * stream, if Marvin runs in applet or application mode, respectively.
     *
     * @param           fileName a String.
     * @return          an InputStream Object.
     */
    public static InputStream openFileFromCodebase(String fileName) {
        return createStreamForFileInMarvinPackageDir(fileName);
    }

    /**
     * Returns a file path for the file argument.
     *
     * @param           fileName a String.
     * @return          a File path and file name String /a URL/ or null
     */
    public static String getFilePathFromCodebase(String fileName) {
        return searchFileInMarvinPackageDir(fileName);
    }

    /**
     * Returns a file path for the file argument.
     *
     * @param fileName a String.
     * @return a File path and file name String /a URL/ or null
     */
    public static String searchFileInMarvinPackageDir(String fileName) {
        String codeBase = null;
        // In applet mode the name is resolved against the code base URL. A leading slash is
        // dropped so the name resolves below the code base and not from the host root; for example
        // "/data/a.mol" becomes "data/a.mol". An empty name makes charAt(0) throw.
        if (Environment.APPLET) {
            URL docBase = Environment.getCodeBase();

            try {
                codeBase = 
                    new URL(docBase, 
                            (fileName.charAt(0) != '/') ? fileName
                                                        : fileName.substring(1))
                    .toString();
            } catch (IOException ioe) {
                // A malformed URL is reported as null, not as an exception.
                codeBase = null;

                return codeBase;
            }
        } else {
            // Outside applet mode the path comes from the external-file loader and is returned as
            // given.
            ExternalFileLoader exloader = new ExternalFileLoader(fileName);
            codeBase = exloader.getFileOutJar();
        }

        return codeBase;
    }

    /**
     * Returns a stream for the file argument,i.e. a url stream or a jar entry
     * stream, if Marvin runs in applet or application mode, respectively.
     *
     * @param fileName a String.
     * @return an InputStream Object.
     */
    public static InputStream createStreamForFileInMarvinPackageDir(
            String fileName) {
        InputStream target = null;
        // Uses the same applet and non-applet split as searchFileInMarvinPackageDir, but opens the
        // stream. The caller owns the returned stream and must close it.
        if (beldetia.marvin.util.Environment.APPLET) {
            URL docBase = beldetia.marvin.util.Environment.getCodeBase();

            try {
                target = 
                    new URL(docBase, 
                            (fileName.charAt(0) != '/') ? fileName
                                                        : fileName.substring(1))
                    .openStream();
            } catch (IOException ioe) {
                // Failure to build or open the URL gives null.
                return target;
            }
        } else {
            ExternalFileLoader exloader = new ExternalFileLoader(fileName);
            target = exloader.openFileOutJar();
            if (target != null) {
                return target;
            }
        }

        return target;
    }

    /**
     * Searches the user's "home" directory for the specified file. Returns an
     * input stream, if found, null else.
     */
    public static InputStream openFileFromUserHomeDir(String fileName) {
        try {
            // open resolves the name under the dot directory, so a missing file surfaces as an
            // IOException and is turned into null here.
            return DotfileUtil.open(fileName);
        } catch (IOException ioe) {
            return null;
        }
    }

    /**
     * Searches the user's "home" directory for the specified file. Returns the
     * filename, if found, null otherwise.
     */
    public static String getFilePathFromUserHomeDir(String fileName) {
        String dotDirPath = null;
        try {
            // An empty name yields no path tokens in DotfileUtil, so this is the dot directory
            // itself.
            dotDirPath = DotfileUtil.getDotFile("").getCanonicalPath();
        } catch (IOException ioe) {
            return null;
        }

        // fileName may hold subdirectories; it is joined with the platform separator.
        String filePath = dotDirPath + File.separator + fileName;
        File file = new File(filePath);

        if (!file.exists()) {
            return null;
        }
        try {
            // The canonical form resolves ".." segments and symbolic links, so the result can
            // differ in text from filePath.
            return file.getCanonicalPath();
        } catch (IOException ioe) {
            return null;
        }
    }

    /**
     * Returns the file content for a BufferedReader and closes the file.
     */
    public static String getContent(BufferedReader br) throws IOException {
        // Each line gets "\n" whatever its original terminator, including the last line; "a\r\nb"
        // becomes "a\nb\n", and an empty reader gives "".
        StringBuffer sb = new StringBuffer();
        String line = null;
        while ((line = br.readLine()) != null) {
            sb.append(line).append("\n");
        }

        br.close();

        return new String(sb);
    }

    /**
     * Target forms read in normal mode and query forms (below) switch on query mode. Forms without
     * a type or directory leave getMolImporter to decide whether the source is a file or inline
     * structure text.
     */
    public static Molecule getTargetMolecule(String source) throws IOException {
        return getMolecule(source, null, null, false);
    }

    public static Molecule[] getTargetMolecules(String source)
            throws IOException {
        return getMolecules(source, null, null, false);
    }

    public static Molecule getTargetMolecule(String source, String sourceType,
            String molDir) throws IOException {
        return getMolecule(source, sourceType, molDir, false);
    }

    public static Molecule[] getTargetMolecules(String source,
            String sourceType, String molDir) throws IOException {
        return getMolecules(source, sourceType, molDir, false);
    }

    public static Molecule getQueryMolecule(String source) throws IOException {
        return getMolecule(source, null, null, true);
    }

    public static Molecule[] getQueryMolecules(String source)
            throws IOException {
        return getMolecules(source, null, null, true);
    }

    public static Molecule getQueryMolecule(String source, String sourceType,
            String molDir) throws IOException {
        return getMolecule(source, sourceType, molDir, true);
    }

    public static Molecule[] getQueryMolecules(String source,
            String sourceType, String molDir) throws IOException {
        return getMolecules(source, sourceType, molDir, true);
    }

    /**
     * Reads only the first molecule, then closes the importer.
     */
    public static Molecule getMolecule(String source, String sourceType,
            String molDir, boolean isQuery) throws IOException {
        MolImporter mi = getMolImporter(source, sourceType, molDir, isQuery);
        Molecule mol = mi.read();
        mi.close();

        // Empty input is reported as an IOException, never as a null result.
        if (mol == null) {
            throw new IOException("No molecule object is read.");
        }

        return mol;
    }

    public static Molecule[] getMolecules(String source, String sourceType,
            String molDir, boolean isQuery) throws IOException {
        MolImporter mi = getMolImporter(source, sourceType, molDir, isQuery);
        ArrayList molList = new ArrayList();
        Molecule mol = null;
        // Reads until the importer returns null, which marks the end of input.
        while ((mol = mi.read()) != null) {
            molList.add(mol);
        }

        mi.close();

        // A source with no molecules throws instead of giving an empty array.
        if (molList.isEmpty()) {
            throw new IOException("No molecule object is read.");
        }

        Molecule[] result = new Molecule[molList.size()];

        molList.toArray(result);

        return result;
    }

    /**
     * The importer wrappers hand back an open importer; the caller must close it.
     */
    public static MolImporter getTargetMolImporter(String src)
            throws IOException {
        return getMolImporter(src, null, null, false);
    }

    public static MolImporter getTargetMolImporter(String src,
            String sourceType, String molDir) throws IOException {
        return getMolImporter(src, sourceType, molDir, false);
    }

    public static MolImporter getQueryMolImporter(String src)
            throws IOException {
        return getMolImporter(src, null, null, true);
    }

    public static MolImporter getQueryMolImporter(String src, String sourceType,
            String molDir) throws IOException {
        return getMolImporter(src, sourceType, molDir, true);
    }

    /**
     * Type "string" parses the source text itself. Type "path" always opens the resolved file. Any
     * other type opens the file only when the resolved name looks like a URL or file name and is
     * readable; otherwise the original source (not the resolved path) is parsed as structure text,
     * so "CCO" with no readable file of that name is read as inline data.
     */
    public static MolImporter getMolImporter(String source, String sourceType,
            String molDir, boolean isQuery) throws IOException {
        MolImporter mi = null;
        try {
            if ("string".equalsIgnoreCase(sourceType)) {
                // Turns each literal two-character sequence backslash-n into a real newline, so a
                // multi-line structure can be given on one command line.
                source = StringUtil.replaceString(source, "\\n", "\n");
                mi = new MolImporter(new ByteArrayInputStream(source.getBytes()));
            } else {
                String fname = getPath(source, molDir);
                if ("path".equalsIgnoreCase(sourceType)) {
                    mi = new MolImporter(fname);
                } else {
                    if (MFileFormatUtil.isURLOrFileName(fname)
                            && new File(fname).canRead()) {
                        mi = new MolImporter(fname);
                    } else {
                        mi = new MolImporter(
                                new ByteArrayInputStream(source.getBytes()));
                    }
                }
            }
        } catch (IOException ex) {
            // The message carries the source and the cause's message on separate lines.
            throw new IOException("Could not read file or structure string: "
                    + source + lineSep + ex.getMessage());
        }
        
        // Query mode is set before any read, so every molecule from this importer is read in that
        // mode.
        mi.setQueryMode(isQuery);
        
        return mi;
    }

    /**
     * Calls clq.notUsed() until it returns null and makes one target importer for each argument.
     * If the first call already returns null, a single importer on standard input is made.
     */
    public static MolImporter[] getTargetMolImporters(CLQ clq)
            throws IOException {
        ArrayList<MolImporter> molImporters = new ArrayList<MolImporter>();
        String nextArg = clq.notUsed();
        do {
            if (nextArg != null) {
                molImporters.add(getTargetMolImporter(nextArg));
            } else { // support std input
                molImporters.add(new MolImporter(System.in));
            }
        } while ((nextArg = clq.notUsed()) != null);

        MolImporter[] result = new MolImporter[molImporters.size()];
        molImporters.toArray(result);

        return result;
    }

    /**
     * Follows the same branches as getMolImporter and returns the directory the source came from:
     * the parent of the resolved file, or molDir unchanged for inline text. A bare relative name
     * with no molDir, such as "a.mol", has no parent and gives null.
     */
    public static String getMolDir(String source, String sourceType,
            String molDir) {
        if ("string".equalsIgnoreCase(sourceType)) {
            return molDir;
        } else {
            String fname = getPath(source, molDir);
            if ("path".equalsIgnoreCase(sourceType)) {
                return new File(fname).getParent();
            } else {
                if (MFileFormatUtil.isURLOrFileName(fname)
                        && new File(fname).canRead()) {
                    return new File(fname).getParent();
                } else {
                    return molDir;
                }
            }
        }
    }

    /**
     * Only relative names are joined, and only when molDir is non-null; ("a.mol", "/data") gives
     * "/data/a.mol", and an absolute name is returned unchanged.
     */
    public static String getPath(String fname, String molDir) {
        if (molDir != null) {
            if (!new File(fname).isAbsolute()) {
                fname = molDir + fileSep + fname;
            }
        }

        return fname;
    }

    /**
     * mol must be non-null; readMol returns null at the end of input, so test for that first.
     */
    public static boolean isReadErrorMol(Molecule mol) {
        return (mol.getProperty(IMPORT_EXCEPTION) != null);
    }

    public static String getReadErrorMessage(Molecule mol) {
        return mol.getProperty(IMPORT_EXCEPTION);
    }

    public static Molecule readMol(MolImporter mi, boolean skipOnError)
                            throws IOException {
        // With skipOnError a failed record is skipped and replaced by an empty molecule that holds
        // the message, so null still means only end of input.
        Molecule m = null;

        try {
            m = mi.read(); 
        } catch (IOException ioe) {
            if (skipOnError) {
                mi.skipToNext();
                m = new Molecule();
                m.setProperty(IMPORT_EXCEPTION, ioe.getMessage());
            } else {
                throw ioe;
            }
        }

        return m;
    }

    /**
     * If there is an error, then write a molecule with an error property.
     */
    public static void writeMol(Molecule mol, MolExporter me, boolean skipOnError)
            throws IOException {
        // With skipOnError an export failure writes an empty molecule holding the message, so the
        // output keeps one record per input. An error while writing that placeholder is not
        // caught.
        try {
            me.write(mol);
        } catch (MolExportException e) {
            if (skipOnError) {
                Molecule errMol = new Molecule();
                errMol.setProperty(EXPORT_EXCEPTION, e.getMessage());
                me.write(errMol);
            } else {
                throw e;
            }
        }
    }
}
