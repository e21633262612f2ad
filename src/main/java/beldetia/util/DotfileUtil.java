/*
 * Maps slash-separated relative names to files under a per-user directory in the home directory,
 * named ".beldetia" where the file separator is "/" and "beldetia" elsewhere. getDotDir works out
 * the location on every call, so a later setDotDirName changes every lookup after it. create and
 * getDotFileWithEnsuredPath make missing parent directories first, while open and lastModified
 * only resolve the path.
 */
package beldetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/** 
 * Utility class to create and to open files located in the user's home
 * directory.
 */
public class DotfileUtil {

    private static String dotDirName;

    static {
        dotDirName = "beldetia";
    }

    public static File getDotDir() {
        String fSep = System.getProperty("file.separator");
        File home = new File(System.getProperty("user.home"));
        String name = fSep.equals("/") ? "." + dotDirName : dotDirName;

        return getFile(home, name);
    }

    public static File getDotFile(String name) {
        return getFile(getDotDir(), name);
    }

    public static File getDotFileWithEnsuredPath(String name) throws IOException {
        File f = getFile(getDotDir(), name);
        ensureParentExists(f);
        return f;
    }

    public static OutputStream create(String name) throws IOException {
        File f = new File(getDotDir(), name);
        ensureParentExists(f);
        return new FileOutputStream(f);
    }

    public static InputStream open(String name) throws IOException {
        return new FileInputStream(new File(getDotDir(), name));
    }

    public static long lastModified(String name) {
        // File.lastModified gives 0 when the file does not exist.
        return new File(getDotDir(), name).lastModified();
    }

    public static String getDotDirName() {
        return dotDirName;
    }

    public static void setDotDirName(String dotDirName) {
        DotfileUtil.dotDirName = dotDirName;
    }

    private static File getFile(File baseDir, String fileName) {
        // Adds one directory level per "/"-separated token, so "a/b.txt" becomes baseDir/a/b.txt.
        // Empty tokens are skipped, so "" returns baseDir itself.
        StringTokenizer st = new StringTokenizer(fileName, "/");
        while (st.hasMoreTokens()) {
            baseDir = new File(baseDir, st.nextToken());
        }
        return baseDir;
    }

    private static void ensureParentExists(File target) throws IOException {
        // Returns when the parent is already a directory and throws when it exists as something
        // else. Otherwise it tries mkdir; if that fails, for example because the grandparent is
        // missing, it first creates the ancestors recursively and then retries mkdir.
        String s = target.getParent();
        if (s != null) {
            File dir = new File(s);
            boolean created = false;
            try {
                if (dir.isDirectory()) {
                    return;
                } else if (!dir.exists()) {
                    created = (new File(s)).mkdir();
                } else {
                    throw new IOException("Parent is not a directory");
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            if (!created) {
                ensureParentExists(new File(s));
                if (!(new File(s)).mkdir()) {
                    throw new IOException("Cannot create parent directory");
                }
            }
        } else {
            throw new IOException("Cannot create parent directory");
        }
    }
}
