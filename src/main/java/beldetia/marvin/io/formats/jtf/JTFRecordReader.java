/*
 * Splits each JTF line into fields named by the header row. The structure column becomes the
 * returned molecule string and every other column becomes a string property. Header and data rows
 * use the same splitter, so column positions line up with the header names.
 */
package beldetia.marvin.io.formats.jtf;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.formats.SingleLineRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * JTF record reader, one record per line.
 * The CD_STRUCTURE field holds the molecule (with escaped newlines); every other
 * field is stored as a property.
 */
public class JTFRecordReader extends SingleLineRecordReader {

    public JTFRecordReader(InputStream is, String encoding) throws IOException {
        super(is, encoding);
    }

    protected String[] parseFieldNamesFromHeaderRow(String headerRow) {
        return MFileFormatUtil.getJTFFields(headerRow);
    }

    protected String parseFields(String line, MPropertyContainer pc) {
        String structString = null;
        String[] data = MFileFormatUtil.getJTFFields(line);
        for (int i = 0; i < data.length; i++) {
            String value = data[i];
            // Values past the header's column count have no name and are dropped.
            if (i < fieldNames.length) {
                String key = fieldNames[i];
                if (key.equals("CD_STRUCTURE")) {
                    // Escaped newlines are turned back into real ones to restore the multi-line
                    // molecule text. If there is no such column, null is returned.
                    structString = StringUtil.replaceAll(value, "\\n", "\n");
                } else {
                    pc.setString(key, value);
                }
            }
        }
        return structString;
    }
}
