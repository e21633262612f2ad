package beldetia.marvin.io.formats;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the line based record readers: reads lines from a {@link MolInputStream}, counts
 * records and collects the file line numbers of the lines of the current record.
 */
public abstract class AbstractMRecordReader implements MRecordReader {
    private final MolInputStream in;
    private final String options;
    private MProgressMonitor progressMonitor = null;
    /** Number of records ended so far. */
    protected int recordCount = 0;
    private IntVector lineMap = new IntVector();

    /**
     * @param is the input; a MolInputStream is used as it is, another stream is wrapped in one
     * @param opts the import options, or null
     */
    protected AbstractMRecordReader(InputStream is, String opts) throws IOException {
        in = is instanceof MolInputStream ? (MolInputStream) is
                : new MolInputStream(is, "text");
        options = opts;
    }

    /** Reads the next line, null at the end. */
    protected String readLine() throws IOException {
        return in.readLine();
    }

    /** Puts back the last line read. */
    protected void putBackLine() {
        in.putBackLine();
        // The last entry is dropped only when it equals the line count seen after the put back.
        // appendLine stores the count less one, so the two pair up when putting back lowers the
        // count by one.
        int n = lineMap.size();
        if (n > 0 && lineMap.get(n - 1) == in.getLineCount()) {
            lineMap.setSize(n - 1);
        }
    }

    /**
     * Appends a line and a line feed to the record text (sb may be null when skipping).
     */
    protected void appendLine(StringBuffer sb, String line) {
        if (sb != null) {
            sb.append(line).append('\n');
        }
        // Every appended line is recorded, even when sb is null, so skipping still keeps the map
        // in step with the lines read.
        lineMap.add(in.getLineCount() - 1);
    }

    /**
     * Ends the current record.
     * @param incomplete the record text was not kept
     * @return the file line number of each record line, or null for an incomplete record
     */
    protected int[] endRecord(boolean incomplete) {
        // An incomplete record still resets the map and increments recordCount, so skipped records
        // count like read ones.
        int[] map = incomplete ? null : lineMap.toArray();
        lineMap = new IntVector();
        recordCount++;
        return map;
    }

    /** Gets the current position (record and line). */
    protected MRecordReader.Position getPosition() {
        return new MRecordReader.Position(recordCount, in.getLineCount());
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        progressMonitor = pmon;
    }

    /** Gets the progress monitor, or null. */
    protected MProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        // By default a skip is a full read; a subclass can replace it with a cheaper scan.
        return nextRecord();
    }

    public String getRecognizedFormat() {
        return in.getFormat();
    }

    public String getHeaderAsString() {
        return null;
    }

    public String getFooterAsString() {
        return null;
    }

    public String getOptions() {
        return options;
    }

    public void close() throws IOException {
        in.close();
    }

    public MRecordReader getEncapsulatedReader() {
        return null;
    }

    public MolInputStream getMolInputStream() {
        return in;
    }

    public long getFilePointer() {
        return in.getFilePointer();
    }

    public int getLineCount() {
        return in.getLineCount();
    }

    public boolean isSeekable() {
        return in.isSeekable();
    }

    public void seek(long filePointer, int recordCount, int lineCount) throws IOException {
        // A negative recordCount keeps the current count. The line map is cleared because lines
        // collected before the seek do not belong to the record at the new position.
        in.seek(filePointer, lineCount);
        if (recordCount >= 0) {
            this.recordCount = recordCount;
        }
        lineMap = new IntVector();
    }

    public boolean isPropertyRecord() {
        return false;
    }

    public LongVector detectRecordPositions(IntVector recordLineCounts) throws MolFormatException {
        LongVector v = new LongVector();
        try {
            while (true) {
                // Position and line count are taken before the skip, so each entry marks the start
                // of a record. The end position, where skipRecord gives null, is not added, and
                // recordLineCounts grows in step with v.
                long p = getFilePointer();
                int l = getLineCount();
                if (skipRecord() == null) {
                    break;
                }
                v.add(p);
                if (recordLineCounts != null) {
                    recordLineCounts.add(l);
                }
            }
        } catch (MRecordParseException e) {
            // Both kinds of failure come out as MolFormatException with the original as cause.
            throw new MolFormatException(e.getMessage(), e);
        } catch (IOException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
        return v;
    }
}
