package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Cuts MDL input into records: in an SDfile each record is a molfile with its data fields up to
 * the "$$$$" line; the data fields ("&gt; &lt;name&gt;" header, value lines, blank line) become the
 * record's properties. A Molfile is one record up to "M  END", a Rxnfile one record up to the
 * end of the input.
 */
public class MDLRecordReader extends AbstractMRecordReader {

    public MDLRecordReader(InputStream is, String opts) throws IOException {
        super(is, opts);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return read(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return read(true);
    }

    private MRecord read(boolean skip) throws MRecordParseException, IOException {
        long start = getFilePointer();
        int startLine = getLineCount();
        StringBuffer sb = new StringBuffer();
        String line = readLine();
        if (line == null) {
            return null;
        }
        boolean rxn = line.startsWith("$RXN");
        boolean any = line.trim().length() != 0;
        boolean ended = false;
        MPropertyContainer pc = skip ? null : new MPropertyContainer();
        while (line != null) {
            if (line.startsWith("$$$$")) {
                break;
            }
            if (!rxn && ended && line.startsWith(">")) {
                readDataField(line, pc);
            } else if (!ended || rxn) {
                appendLine(skip ? null : sb, line);
                if (!rxn && line.startsWith("M  END")) {
                    ended = true;
                }
            }
            if (line.trim().length() != 0) {
                any = true;
            }
            line = readLine();
        }
        if (!any) {
            return null;
        }
        long end = getFilePointer();
        int[] map = endRecord(skip);
        return new MRecord(start, end, startLine, skip ? null : sb.toString(), pc, map);
    }

    /**
     * Reads a data field: the header line gives the name between '&lt;' and '&gt;', the value is
     * the following lines up to a blank line (or "$$$$", which is put back).
     */
    private void readDataField(String header, MPropertyContainer pc) throws IOException {
        String name = null;
        int i = header.indexOf('<');
        if (i >= 0) {
            int j = header.indexOf('>', i + 1);
            name = j > i ? header.substring(i + 1, j) : header.substring(i + 1).trim();
        }
        StringBuilder value = new StringBuilder();
        String line;
        int n = 0;
        while ((line = readLine()) != null) {
            if (line.length() == 0) {
                break;
            }
            if (line.startsWith("$$$$")) {
                putBackLine();
                break;
            }
            if (n++ > 0) {
                value.append('\n');
            }
            value.append(line);
        }
        if (name != null && pc != null) {
            pc.setString(name, value.toString());
        }
    }
}
