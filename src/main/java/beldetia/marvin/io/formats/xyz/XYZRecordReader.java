/*
 * XYZRecordReader cuts text into XYZ records. nextRecord and skipRecord share read, which in skip
 * mode builds no record text. read passes over blank lines and starts the record at the first
 * non-blank one. Counted records take the count line plus count+1 further lines. Uncounted records
 * run up to a blank line or the end of input.
 */
package beldetia.marvin.io.formats.xyz;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Cuts XYZ input into records: the atom count line, the comment line and that many atom lines.
 * Input without a count line (atom lines only) is one record up to a blank line or the end.
 */
public class XYZRecordReader extends AbstractMRecordReader {

    public XYZRecordReader(InputStream is, String opts) throws IOException {
        super(is, opts);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return read(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return read(true);
    }

    private MRecord read(boolean skip) throws MRecordParseException, IOException {
        String line;
        do {
            line = readLine();
        } while (line != null && line.trim().length() == 0);
        if (line == null) {
            return null;
        }
        // The line is pushed back so that the start position and line count mark the first
        // non-blank line.
        putBackLine();
        long start = getFilePointer();
        int startLine = getLineCount();
        StringBuffer sb = skip ? null : new StringBuffer();
        line = readLine();
        int n;
        try {
            n = Integer.parseInt(line.trim());
        } catch (NumberFormatException e) {
            n = -1;
        }
        if (n >= 0) {
            appendLine(sb, line);
            // With a count of 3, four lines are read: the comment and three atoms.
            for (int i = 0; i < n + 1; i++) {
                line = readLine();
                if (line == null) {
                    // For line i, i-1 atom lines were already read, because the comment came
                    // first. For example, a missing line at i=2 reports "1 of n".
                    throw new MRecordParseException(getPosition(), "XYZ record ends after "
                            + Math.max(0, i - 1) + " of " + n + " atoms");
                }
                appendLine(sb, line);
            }
        } else {
            // Here the first line is itself an atom line. The blank line that ends the record is
            // consumed but not added to it.
            while (line != null && line.trim().length() != 0) {
                appendLine(sb, line);
                line = readLine();
            }
        }
        long end = getFilePointer();
        int[] map = endRecord(skip);
        return new MRecord(start, end, startLine, skip ? null : sb.toString(), null, map);
    }
}
