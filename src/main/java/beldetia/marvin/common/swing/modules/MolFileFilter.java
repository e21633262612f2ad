package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of one molecule file format: accepts directories and files with one of the
 * format's extensions; the description is the format's description and extensions.
 */
public class MolFileFilter extends FileFilter {

    private final String format;
    private final String[] extensions;
    private final String description;

    /**
     * @param format the format name (e.g. "mol", "mrv", "smiles")
     */
    public MolFileFilter(String format) {
        this.format = format;
        MFileFormat ff = MFileFormatUtil.getFormat(format);
        // An unknown format, or one without extensions, gets an empty array: accept then passes
        // only directories and withExtension leaves every name as it is.
        extensions = (ff != null && ff.getExtensions() != null) ? ff.getExtensions() : new String[0];
        StringBuilder sb = new StringBuilder(ff != null ? ff.getDescription() : format);
        if (extensions.length > 0) {
            sb.append(" (");
            for (int i = 0; i < extensions.length; i++) {
                // With a description D and extensions sdf and sd the text becomes "D (*.sdf,
                // *.sd)"; an unknown format shows its own name in place of D.
                sb.append(i > 0 ? ", " : "").append("*.").append(extensions[i]);
            }
            sb.append(')');
        }
        description = sb.toString();
    }

    /**
     * @param format the format
     */
    public MolFileFilter(MFileFormat format) {
        this(format.getName());
    }

    public String getFormat() {
        return format;
    }

    public String[] getExtensions() {
        // Returns a copy, so callers cannot change the array that accept and withExtension read.
        return extensions.clone();
    }

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase();
        for (int i = 0; i < extensions.length; i++) {
            // Both sides are lower-cased, so "A.SDF" matches extension "sdf"; the dot is required,
            // so "xsdf" does not match.
            if (name.endsWith("." + extensions[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the first extension of the format to a file name that has none of them.
     */
    public File withExtension(File f) {
        if (extensions.length == 0 || accept(f)) {
            return f;
        }
        // Example: "out" with first extension "sdf" becomes "out.sdf", and "out.txt" becomes
        // "out.txt.sdf".
        return new File(f.getPath() + "." + extensions[0]);
    }

    public String getDescription() {
        return description;
    }

    public String toString() {
        return description;
    }
}
