package beldetia.jchem.file;

import java.util.Vector;

/**
 * What is known of a structure file to import: its name, its format (a
 * format string such as "sdf" or "smiles", null when it is recognized from
 * the content) and the names of its data fields.
 */
public class FileInfo {

    /** The names of the data fields of the file. */
    public Vector fieldNames = new Vector();

    /**
     * The name and format have no setters; only the public fieldNames list can change after
     * construction.
     */
    private String fileName;
    private String formatString;

    public FileInfo(String fileName, String formatString) {
        this.fileName = fileName;
        this.formatString = formatString;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFormatString() {
        return formatString;
    }
}
