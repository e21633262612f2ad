/*
 * Reads text in which each record is one line, skipping lines that start with '#'. The constructor
 * offers the first line to parseFieldNamesFromHeaderRow and puts it back when that returns null,
 * as the base version does, so the line is then read as data. nextRecord and skipRecord both
 * report the file offsets before and after a record. Subclasses can override the protected hooks
 * to parse fields, headers or comments.
 */
package beldetia.marvin.io.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

public class SingleLineRecordReader extends AbstractMRecordReader {
  
	protected String[] fieldNames;
	
	public SingleLineRecordReader(InputStream sourceStream, String encoding)
			throws IOException {
		super(sourceStream, encoding);
        String line = readLine();
        if (line != null) {
          fieldNames = parseFieldNamesFromHeaderRow(line);
          if (fieldNames == null) {
              putBackLine();
          }
        }
	}

	public MRecord nextRecord() throws MRecordParseException, IOException {
        // Taken before any comment lines are read, so the record's span includes the comments
        // above it.
        long off1 = getFilePointer();
        StringBuffer sdBuff = new StringBuffer();
        String str = null;
        do {
            str = readLine();
            if (str != null) {
              appendLine(sdBuff, str);
            }
        } while (str != null && isComment(str));
        if (str != null) {
            int startLine = getLineCount() - 1;
            long off2 = getFilePointer();
            int[] errTag = endRecord(false);
            MPropertyContainer mpc = new MPropertyContainer();
            String molBlock = parseFields(str, mpc);
            // A trailing newline is added when it is missing, so a line read as "CCO" becomes
            // "CCO\n".
            if (molBlock != null && !(molBlock.endsWith("\n") || molBlock.endsWith("\r"))) {
                molBlock += "\n";
            }
            return new MRecord(off1, off2, startLine, molBlock, mpc, errTag);
        }
        return null;
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        long off1 = getFilePointer();
        String str;
        do {
            str = readLine();
        } while (str != null && isComment(str));
        if (str != null) {
            int startLine = getLineCount() - 1;
            long off2 = getFilePointer();
            return new MRecord(off1, off2, startLine, null, null, null);
        }
        return null;
    }

    protected boolean isComment(String str) {
      return str.startsWith("#");
    }
    
    protected String parseFields(String line, MPropertyContainer mpc){
      return line;
    }
    
    protected String[] parseFieldNamesFromHeaderRow(String str){
      return null;
    }
}
