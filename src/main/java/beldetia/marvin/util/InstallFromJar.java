package beldetia.marvin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Extracts files (e.g. native libraries) from a jar file.
 */
public final class InstallFromJar {

    private InstallFromJar() {
    }

    /**
     * Copies one entry of a jar file into a directory, under the last part
     * of the entry name. The directory is made if needed.
     *
     * @param jar       the jar file
     * @param entryName the entry name inside the jar
     * @param dir       the target directory
     * @exception IOException if the jar cannot be read, the entry is missing
     *            or the file cannot be written
     */
    public static void extractFromJar(File jar, String entryName, File dir)
	throws IOException
    {
	// The streams in the inner try close before the jar does.
	try (JarFile jf = new JarFile(jar)) {
	    ZipEntry e = jf.getEntry(entryName);
	    if (e == null) {
		throw new IOException("No " + entryName + " in " + jar);
	    }
	    // This is checked only after the entry is found, so a missing entry never creates a
	    // directory.
	    if (!dir.isDirectory() && !dir.mkdirs()) {
		throw new IOException("Cannot create directory " + dir);
	    }
	    // With no '/' the whole name is kept. Example: "lib/x.so" gives "x.so". An existing file
	    // of that name is overwritten.
	    String name = entryName.substring(entryName.lastIndexOf('/') + 1);
	    File out = new File(dir, name);
	    try (InputStream in = jf.getInputStream(e);
		 OutputStream os = new FileOutputStream(out)) {
		byte[] buf = new byte[8192];
		int n;
		// read on a non-empty buffer returns at least one byte, or -1 at the end.
		while ((n = in.read(buf)) > 0) {
		    os.write(buf, 0, n);
		}
	    }
	}
    }
}
