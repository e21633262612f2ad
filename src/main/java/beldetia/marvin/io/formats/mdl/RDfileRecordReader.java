/*
 * Splits an RDfile stream into records, one call at a time. The constructor checks and keeps the
 * two header lines, so it must run before any record is read. nextRecord and skipRecord share one
 * loop. It starts a record at a $MFMT, $RFMT or registry-number line and collects lines up to a
 * $DTYPE line or the next record start. It then parses the $DTYPE/$DATUM pairs into a property
 * container. Any line that belongs to the next record is pushed back with putBackLine, so the
 * following call begins on it.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MMoleculeStringProp;

import java.io.IOException;
import java.io.InputStream;

public class RDfileRecordReader extends AbstractMRecordReader {

    /**
     * The $RDFILE and $DATM lines, each ending in '\n', in the order read.
     */
    private String header;

    public RDfileRecordReader(InputStream is, String mdelimiter) throws IOException {
        super(is, mdelimiter);

        StringBuffer sb = new StringBuffer();
        String line = readLine();
        if (!line.startsWith("$RDFILE ")) {
            throw new MolFormatException("RDfile does not start with a  valid $RDFILE line");
        }
        // substring(8) drops the 8-character "$RDFILE " prefix, so "$RDFILE 1" passes and "$RDFILE
        // 2" is rejected.
        if (!line.substring(8).startsWith("1")) {
            throw new MolFormatException("Only version 1 RDfiles can be imported");
        }
        sb.append(line).append('\n');

        line = readLine();
        if (!line.startsWith("$DATM ")) {
            throw new MolFormatException("invalid RDfile date line: \"" + abbreviateString(line, 32) + "\"");
        }
        sb.append(line).append('\n');

        this.header = sb.toString();
    }


    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    /**
     * The offset and line count are taken before the start line is read, so the returned record's
     * range includes that line.
     */
    private MRecord nextRecord(boolean skip) throws MRecordParseException, IOException {
        long offset = getFilePointer();
        int lineNumber1 = getLineCount();
        String line = readLine();

        if (line == null) {
            // end of file, no more records
            return null;
        }

        if (!isValidStartingLine(line)) {
            throw new MRecordParseException(getPosition(), "invalid record starting line: \"" + abbreviateString(line, 32) + "\"");
        }

        // When skipping, no text is kept; endMolecule then sees null data and marks the record
        // incomplete.
        StringBuffer sb = skip ? null : new StringBuffer();

        int moleculeLineCount = 0;
        int flags = 0;


        // A record led by a registry-number line carries no molecule block, so it is flagged
        // F_MOL_MISSING.
        if (isRegnoLine(line)) {
            // record starts with a registry number line
            flags |= MRecord.F_MOL_MISSING;
        }
        appendLine(sb, line);
        moleculeLineCount++;

        String nextLine;

        // the start line is already read
        while (true) {
            nextLine = readLine();

            if (nextLine == null) {
                break;
            }
            // readRDFProps returns the first line it read that is not a data field, or null if it
            // already pushed that line back or hit the end, so only a returned line is pushed back
            // here.
            if (nextLine.startsWith("$DTYPE ")) {
                MPropertyContainer properties = new MPropertyContainer();
                if (readRDFProps(nextLine, properties) != null) {
                    putBackLine();
                }
                return endMolecule(sb != null ? sb.toString() : null, properties, offset, lineNumber1, flags);
            }
            // The start of the next record is pushed back so the following nextRecord call reads
            // it as its start line.
            if (isValidStartingLine(nextLine)) {
                putBackLine();
                return endMolecule(sb != null ? sb.toString() : null, null, offset, lineNumber1, flags);
            }
            appendLine(sb, nextLine);
            moleculeLineCount++;
        }
        return moleculeLineCount != 0 ? endMolecule(sb != null ? sb.toString() : null, null, offset, lineNumber1, flags) : null;
    }


    public String getHeaderAsString() {
        return header;
    }


    private static boolean isValidStartingLine(String line) {
        return line.startsWith("$MFMT") || line.startsWith("$RFMT") || isRegnoLine(line);
    }

    private static boolean isRegnoLine(String line) {
        return line.startsWith("$MIREG") || line.startsWith("$MEREG") || line.startsWith("$RIREG") || line.startsWith("$REREG");
    }

    /**
     * The end position is read only after endRecord and any earlier putBackLine, so a pushed-back
     * line is left out of the range. A skipped record keeps null properties, while a read record
     * without fields gets an empty container.
     */
    private MRecord endMolecule(String data, MPropertyContainer properties, long offset, int lineNumber1, int flags) {
        boolean incomplete = data == null;
        int[] holes = endRecord(incomplete);

        if (properties == null && !incomplete) {
            // at least an empty container should be created
            properties = new MPropertyContainer();
        }

        long pos = getFilePointer();

        return new MRecord(offset, pos, lineNumber1, data, properties, holes, flags);
    }


    /**
     * Reads in the RDF-specific fields after the MOL block or sparse label section.
     *
     * @throws java.io.IOException is thrown if there are problems to read the line
     * @return String the line read after the data fields that does not belong to them,
     * otherwise null
     */
    private String readRDFProps(String firstLine, MPropertyContainer properties) throws IOException {

        String line = firstLine;

        // A blank first line is skipped. If no $DTYPE line follows, the read line is pushed back
        // and the blank line itself is returned as the non-field line.
        if (line != null && line.equals("")) {
            // an empty line is ignored
            line = readLine();
            if (line != null && !line.startsWith("$DTYPE ")) {
                // there was nothing behind the line
                putBackLine();
                line = "";
            }
        }

        while (line != null) {
            if (!line.startsWith("$DTYPE ")) {
                return line;
            }
            // The label is the rest after "$DTYPE ", trimmed, so "$DTYPE  MP " gives "MP".
            String labelName = line.substring("$DTYPE ".length()).trim();

            line = readLine();
            // Repeated $DTYPE lines with no $DATUM between them leave only the last label; earlier
            // labels get no value.
            while (line != null && line.startsWith("$DTYPE ")) {
                // consecutive label names: the last one is used
                labelName = line.substring("$DTYPE ".length()).trim();
                line = readLine();
            }
            if (line == null) {
                return null;
            }

            // Without a $DATUM line the field list ends. The line is pushed back here, and null
            // tells the caller not to push it back again.
            if (!line.startsWith("$DATUM ")) {
                // datum information is missing
                putBackLine();
                return null;
            }

            // getting the labelValue
            String labelValue = line.substring("$DATUM ".length()).trim();

            // separating logical lines by realLineCount
            int realLineCount;
            // a line of 81 characters ending with '+' is continued in the next line
            boolean isToSeparate = line.length() == 81 && line.endsWith("+");

            // A datum of $MFMT or $RFMT, possibly with a registry number, marks an embedded
            // molecule or reaction. Its value starts empty, so the marker is not part of the
            // stored text.
            boolean isMol = labelValue.equals("$MFMT") || labelValue.equals("$RFMT") || labelValue.startsWith("$MFMT $MIREG ") || labelValue.startsWith("$RFMT $RIREG ");

            // An 81-character $DATUM line ending in '+' continues on the next line, so the '+' is
            // dropped from the first part.
            if (!isMol && isToSeparate) {
                labelValue = labelValue.substring(0, labelValue.length() - 1);
            }

            StringBuffer value = new StringBuffer(isMol ? "" : labelValue);
            line = readLine();
            realLineCount = 0;

            // the value ends at the next "$DTYPE" line or at the start of a new record
            while (line != null && !line.startsWith("$DTYPE ") && !line.startsWith("$MFMT") && !line.startsWith("$RFMT") && !line.startsWith("$MIREG") && !line.startsWith("$MEREG")
                    && !line.startsWith("$RIREG") && !line.startsWith("$REREG")) {
                // Trailing CR/LF pairs and single CR or LF characters are cut so they do not end
                // up in the value.
                if (line.endsWith("\r\n") || line.endsWith("\n\r")) {
                    line = line.substring(0, line.length() - 2);
                } else if (line.endsWith("\r") || line.endsWith("\n")) {
                    line = line.substring(0, line.length() - 1);
                }
                // A newline goes between lines except before the first line of a molecule value
                // and after a text line that was a continuation. So "...+" (81 chars) followed by
                // "def" joins the first 80 characters with "def" directly.
                if ((!isMol || realLineCount != 0) && (isMol || !isToSeparate)) {
                    value.append('\n');
                }
                // A continued line keeps its first 80 characters and drops the '+'; the next line
                // is appended without a newline.
                if ((line.length() == 81) && line.endsWith("+")) {
                    isToSeparate = true;
                    value.append(line.substring(0, 80));
                } else {
                    isToSeparate = false;
                    value.append(line);
                }
                line = readLine();
                realLineCount++;
            }

            String data = value.toString();

            if (isMol) {
                // Molecule values are stored as an MMoleculeStringProp; others go through
                // MDLRecordReaderUtil.setMProp.
                properties.set(labelName, new MMoleculeStringProp(data, null));
            } else {
                MDLRecordReaderUtil.setMProp(properties, labelName, data);
            }
        }

        return null;
    }

    /**
     * Keeps messages short: a 40-character line with maxLen 32 becomes its first 29 characters
     * plus "...", 32 characters in all.
     */
    private static String abbreviateString(String s, int maxLen) {
        if (s.length() > maxLen) {
            s = s.substring(0, maxLen - 3) + "...";
        }
        return s;
    }
}
