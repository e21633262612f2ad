package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts MDL input into records: in an SDfile each record is a molfile with its data fields up to
 * the "$$$$" line; the data fields ("&gt; &lt;name&gt;" header, value lines, blank line) become the
 * record's properties. A Molfile is one record up to "M  END" (molfiles written one after the
 * other without "$$$$" are separate records), a Rxnfile one record up to the end of the input.
 */
public class MDLRecordReader extends AbstractMRecordReader {
    /** Lines of the next record read ahead (a blank name line and the program line). */
    private final List<String> carry = new ArrayList<String>();
    /**
     * Position and line count where the carried lines start; they become the start of the next
     * record.
     */
    private long carryStart;
    private int carryLine;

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
        // With lines carried over, this record began at the carried blank line, not at the current
        // file pointer.
        long start = carry.isEmpty() ? getFilePointer() : carryStart;
        int startLine = carry.isEmpty() ? getLineCount() : carryLine;
        StringBuffer sb = new StringBuffer();
        MPropertyContainer pc = skip ? null : new MPropertyContainer();
        long lineStart = start;
        int lineNo = startLine;
        String line = next();
        if (line == null) {
            return null;
        }
        boolean rxn = line.startsWith("$RXN");
        boolean any = false;
        boolean ended = false;
        // The "$$$$" line ends the record and is consumed without being stored.
        while (line != null && !line.startsWith("$$$$")) {
            if (line.trim().length() != 0) {
                any = true;
            }
            if (rxn || !ended) {
                appendLine(skip ? null : sb, line);
                // Only in a molfile does "M  END" end the structure text; in a Rxnfile every line
                // up to "$$$$" or the end of input is kept.
                if (!rxn && line.startsWith("M  END")) {
                    ended = true;
                }
            } else if (line.startsWith(">")) {
                readDataField(line, pc);
            } else if (line.trim().length() != 0) {
                // the next molfile follows without a "$$$$" line
                putBackLine();
                break;
            } else {
                // a blank line: before a data field or "$$$$", or the empty name of the next
                // molfile
                String nx = readLine();
                // A blank line followed by other text is taken as the blank name line and the
                // program line of the next molfile. Both are kept for the next record, which
                // starts at the blank line.
                if (nx != null && !nx.startsWith("$$$$") && !nx.startsWith(">")
                        && nx.trim().length() != 0) {
                    carry.add(line);
                    carry.add(nx);
                    carryStart = lineStart;
                    carryLine = lineNo;
                    break;
                }
                if (nx != null && nx.startsWith(">")) {
                    readDataField(nx, pc);
                } else if (nx != null && nx.trim().length() == 0) {
                    // Two blank lines in a row: the second is put back and looked at again on its
                    // own.
                    putBackLine();
                } else {
                    // End of input or "$$$$" after the blank line: the loop condition then ends
                    // the record.
                    line = nx;
                    continue;
                }
            }
            // Taken before each line so that a blank line that gets carried knows where it
            // started.
            lineStart = getFilePointer();
            lineNo = getLineCount();
            line = next();
        }
        // Input holding only blank lines yields no record.
        if (!any) {
            return null;
        }
        // Carried lines belong to the next record, so this record ends where they start.
        long end = carry.isEmpty() ? getFilePointer() : carryStart;
        int[] map = endRecord(skip);
        return new MRecord(start, end, startLine, skip ? null : sb.toString(), pc, map);
    }

    /** Reads the next line: first the lines carried over from the previous record. */
    private String next() throws IOException {
        return carry.isEmpty() ? readLine() : carry.remove(0);
    }

    public void seek(long filePointer, int recordCount, int lineCount) throws IOException {
        // Carried lines belong to the old position and must not appear in records read after the
        // seek.
        carry.clear();
        super.seek(filePointer, recordCount, lineCount);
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
            // Without a closing '>', the rest of the header, trimmed, is the name. A header
            // without '<' has no name, and its value is read but not stored.
            name = j > i ? header.substring(i + 1, j) : header.substring(i + 1).trim();
        }
        StringBuilder value = new StringBuilder();
        String line;
        int n = 0;
        while ((line = readLine()) != null) {
            // Only an empty line ends the value; a line of spaces is kept as part of it.
            if (line.length() == 0) {
                break;
            }
            if (line.startsWith("$$$$")) {
                putBackLine();
                break;
            }
            // Lines are joined with '\n' and get no trailing one, so "a" and "b" give "a\nb".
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
