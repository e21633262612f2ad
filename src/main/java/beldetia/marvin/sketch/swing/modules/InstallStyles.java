package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The journal style directory of the user (<code>styles</code> in the dot directory).
 * The styles shipped with the program are copied there the first time, so the user can
 * add and edit styles next to them.
 */
public class InstallStyles {

    /** Resource folder and file names of the shipped styles. */
    static final String RESOURCE_DIR = "/beldetia/marvin/sketch/swing/modules/styles/";
    static final String[] STYLES = { "default.properties", "acs.properties", "large.properties" };

    private InstallStyles() {
    }

    /**
     * Returns the style directory, creating it with the shipped styles if it does not
     * exist; <code>null</code> in an untrusted environment or if it cannot be made.
     */
    public static File getStyleDir() {
	if (Environment.UNTRUSTED) {
	    return null;
	}
	try {
	    File dir = DotfileUtil.getDotFile("styles");
	    // An existing plain file named styles makes both tests fail, so the method returns null.
	    if (!dir.isDirectory() && !dir.mkdirs()) {
		return null;
	    }
	    for (String name : STYLES) {
		File f = new File(dir, name);
		// Only missing files are copied, so a style the user has edited is never overwritten, and
		// a deleted shipped style comes back on the next call.
		if (!f.exists()) {
		    copy(name, f);
		}
	    }
	    return dir;
	} catch (IOException e) {
	    return null;
	} catch (SecurityException e) {
	    return null;
	}
    }

    private static void copy(String name, File target) throws IOException {
	InputStream in = InstallStyles.class.getResourceAsStream(RESOURCE_DIR + name);
	// A style missing from the resources is skipped, so the directory can end up with fewer than
	// three files.
	if (in == null) {
	    return;
	}
	try {
	    OutputStream out = new FileOutputStream(target);
	    try {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
		    out.write(buf, 0, n);
		}
	    } finally {
		out.close();
	    }
	} finally {
	    in.close();
	}
    }
}
