package beldetia.jchem.file;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the records of a structure file (any format the record readers
 * recognize) one by one, keeping only the data fields whose names are in a
 * given list.
 */
public class ImportFileHandler {

    private final MRecordReader reader;
    /**
     * Names are compared with Vector.contains, so a name must equal a field key exactly; null
     * keeps every field.
     */
    private final Vector legalFieldNames;
    private final String fileName;

    /**
     * @param is the file content
     * @param legalFieldNames names of the data fields to keep (null: all)
     * @param fileName the name of the file, for messages; may be null
     * @throws IOException if the format cannot be recognized
     */
    public ImportFileHandler(InputStream is, Vector legalFieldNames, String fileName) throws IOException {
        // The null format leaves recognition to the content; a null reader means no format
        // matched, which is reported as an IOException.
        this.reader = MFileFormatUtil.createRecordReader(is, null);
        if (reader == null) {
            throw new IOException("No record reader for the format of " + (fileName != null ? fileName : "the input"));
        }
        this.legalFieldNames = legalFieldNames;
        this.fileName = fileName;
    }

    /**
     * @return the next record, or null at the end of the file
     * @throws IOException if the file cannot be read or parsed
     */
    public MolRecord getRecord() throws IOException {
        MRecord rec;
        try {
            rec = reader.nextRecord();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException((fileName != null ? fileName + ": " : "") + e.getMessage(), e);
        }
        if (rec == null) {
            // The reader is closed on reaching the end, so reading every record releases the
            // input.
            reader.close();
            return null;
        }
        // readers that keep the structure apart give it by getMolString; the others give the
        // whole record text, which the structure readers accept too
        String mol = rec.getMolString() != null ? rec.getMolString() : rec.getString();
        MolRecord mr = new MolRecord(rec, mol);
        MPropertyContainer props = rec.getPropertyContainer();
        if (props != null) {
            String[] keys = props.getKeys();
            // Kept fields follow the order of getKeys.
            for (int i = 0; i < keys.length; i++) {
                if (legalFieldNames == null || legalFieldNames.contains(keys[i])) {
                    mr.addField(new FieldData(keys[i], props.getString(keys[i])));
                }
            }
        }
        return mr;
    }
}
