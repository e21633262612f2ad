/*
 * Reads one record per line. The header row supplies the field names, and the fields of each data
 * line are matched to those names by position.
 */
package beldetia.marvin.io.formats.jtf;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.formats.SingleLineRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;

public class JTFRecordReader extends SingleLineRecordReader {

	public JTFRecordReader(InputStream is, String encoding)
			throws IOException {
		super(is, encoding);
	}
	
	
	protected String[] parseFieldNamesFromHeaderRow(String headerRow) {
		String[] result =  MFileFormatUtil.getJTFFields(headerRow);
		return result;
	}

	protected String parseFields(String line, MPropertyContainer props) {
		String smiles = null;
		String[] fields = MFileFormatUtil.getJTFFields(line);
		for(int i =0;  i < fields.length;  i++) {
			String value = fields[i];
			// Any values past the last header name are dropped.
			if (i < fieldNames.length) {
				String key = fieldNames[i];
				// The CD_STRUCTURE column becomes the returned structure text, and every other
				// column becomes a string property. If no such column exists, null is returned.
				if (key.equals("CD_STRUCTURE")) {
					smiles = value;
					smiles = StringUtil.replaceAll(smiles, "\\n", "\n");
				} else {
					props.setString(key, value);
				}
			}
		}
		return smiles;
	}
}
