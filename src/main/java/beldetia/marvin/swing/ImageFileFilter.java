/*
 * Builds file-chooser filters for the raster formats that MFileFormatUtil reports, using a format
 * table read once at class load. The constructor finds a format's description and extensions in
 * that table, and accept matches file names against them. The static helpers map between format
 * names and extensions, skipping any format contained in the plugins set.
 */
package beldetia.marvin.swing;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

public class ImageFileFilter extends FileFilter {

    public static final int T_BITMAP = 1;
    public static final int T_VECTOR = 2;
    public static final int T_ALL = 3;
    private static final String[] FORMATS;
    private static final String[] FORMAT_DESC;
    private static final String[][] FORMAT_EXTS;

    static {
        MFileFormat[] fmts = MFileFormatUtil.findFormats(null, MFileFormat.F_RASTER,
                MFileFormat.F_RASTER | MFileFormat.F_GRAPHICS_UNLISTED);

        // These three arrays are parallel: index i of each describes the same format.
        FORMATS = new String[fmts.length];
        FORMAT_DESC = new String[fmts.length];
        FORMAT_EXTS = new String[fmts.length][];
        for (int i = 0; i < fmts.length; i++) {
            FORMATS[i] = fmts[i].getName();
            FORMAT_DESC[i] = fmts[i].getDescription();
            FORMAT_EXTS[i] = fmts[i].getExtensions();
        }
    }

    private String[] exts;
    private String desc;
    private String format;

    public ImageFileFilter(String f) {
        this.format = f;
        exts = null;
        desc = null;
        
        // f must be non-null and listed in FORMATS, since desc and exts are dereferenced right
        // after this search.
        for (int i = 0; i < FORMATS.length; i++) {
            if (f.equals(FORMATS[i])) {
                desc = FORMAT_DESC[i];
                exts = FORMAT_EXTS[i];
                break;
            }
        }
        // Example: desc "Foo" with exts {"a","b"} becomes "Foo (*.a *.b)".
        StringBuffer buf = new StringBuffer(desc).append(" (");
        for (int i = 0; i < exts.length; i++) {
            buf.append("*.").append(exts[i]);
            if (i < exts.length - 1) buf.append(' ');
        }
        desc = buf.append(')').toString();
    }

    public boolean accept(File f) {
        if (f == null) {
            return false;
        } else if (f.isDirectory()) {
            return true;
        } else {
            // Only the file name is lowercased. The test is a plain suffix match with no dot
            // required, and a "*" extension accepts every file.
            String n = f.getName().toLowerCase();
            for (int i = 0; i < exts.length; i++) {
                String e = exts[i];
                if (n.endsWith(e) || e.equals("*")) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getDescription() {
        return desc;
    }

    public String getFormat() { return format; }

    public String getExtension() { return exts[0]; }

    /**
     * Keeps FORMATS order and leaves out formats contained in plugins. plugins must be non-null.
     */
    public static ImageFileFilter[] createAll(int t, Set plugins) {
        ArrayList fmts = new ArrayList();
        for (int i = 0; i < FORMATS.length; i++) {
            String f = FORMATS[i];
            if (!plugins.contains(f))
                fmts.add(new ImageFileFilter(f));
        }
        ImageFileFilter[] ret = new ImageFileFilter[fmts.size()];
        fmts.toArray(ret);
        return ret;
    }

    /**
     * Returns the format's first extension, or null if the format is unknown or contained in
     * plugins.
     */
    public static String extensionFromFormat(String fmt, int t, Set plugins) {
        for (int i = 0; i < FORMATS.length; i++) {
            if (FORMATS[i].equals(fmt)
                 && !plugins.contains(FORMATS[i]))
                return FORMAT_EXTS[i][0];
        }
        return null;
    }
    
    public static String formatFromExtension(String ext, int t, Set plugins) {
        if (ext == null) return null;
        // The extension is lowercased before the exact comparison. The first format in table order
        // that lists it wins.
        ext = ext.toLowerCase();
        for (int i = 0; i < FORMATS.length; i++) {
            for (int j = 0; j < FORMAT_EXTS[i].length; j++) {
                if (FORMAT_EXTS[i][j].equals(ext)
                    && !plugins.contains(FORMATS[i]))
                    return FORMATS[i];
            }
        }
        return null;
    }
}
