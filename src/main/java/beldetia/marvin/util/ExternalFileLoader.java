package beldetia.marvin.util;

import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Finds a configuration file that is kept outside the program's jar files,
 * in the code base directory (the directory of the jars, or the class folder
 * when run from classes), e.g. "plugins/plugins.properties".
 */
public class ExternalFileLoader {

    private final String fileName;

    /**
     * @param fileName the file name relative to the code base directory
     *                 ('/' separated; a leading '/' is ignored)
     */
    public ExternalFileLoader(String fileName) {
	// Only one leading '/' is removed.
	this.fileName = fileName.startsWith("/") ? fileName.substring(1) : fileName;
    }

    /**
     * Returns where the file is: its absolute path if it exists in the code
     * base directory, its URL if the code base is remote.
     *
     * @return the path or URL, <code>null</code> if the file is not found
     */
    public String getFileOutJar() {
	String base = FindCodeBase.getCodeBaseDir();
	if (base == null) {
	    return null;
	}
	if (FindCodeBase.isURL(base)) {
	    // A remote file is not checked here; a missing one shows up only when openFileOutJar fails
	    // to open it.
	    return base.endsWith("/") ? base + fileName : base + "/" + fileName;
	}
	// The '/' separated name is turned into the platform's separators.
	File f = new File(base, fileName.replace('/', File.separatorChar));
	return f.isFile() ? f.getAbsolutePath() : null;
    }

    /**
     * Opens the file.
     *
     * @return a stream of the file, <code>null</code> if it is not found or
     *         cannot be opened
     */
    public InputStream openFileOutJar() {
	String loc = getFileOutJar();
	if (loc == null) {
	    return null;
	}
	// Read and security failures both give null, like a missing file, so callers cannot tell them
	// apart.
	try {
	    // The same test as in getFileOutJar decides between a URL and a local path.
	    if (FindCodeBase.isURL(loc)) {
		return new URL(loc).openStream();
	    }
	    return new FileInputStream(loc);
	} catch (IOException e) {
	    return null;
	} catch (SecurityException e) {
	    return null;
	}
    }
}
