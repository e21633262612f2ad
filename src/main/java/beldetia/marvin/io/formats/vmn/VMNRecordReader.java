package beldetia.marvin.io.formats.vmn;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Splits a binary VMN (Markush) file into {@link VMNRecord}s, one per structure. The import
 * option {@code H} makes the records add the hydrogens of the groups.
 */
public class VMNRecordReader implements MRecordReader {
    private final MolInputStream in;
    private final String options;
    private final boolean addHs;
    private int recordCount = 0;

    /**
     * @param is the input (a MolInputStream, or a stream that is wrapped in one)
     * @param opts import options, or null
     */
    public VMNRecordReader(InputStream is, String opts) throws IOException {
        String o = opts;
        if (is instanceof MolInputStream) {
            in = (MolInputStream) is;
        } else {
            String[] fo = MFileFormatUtil.splitFormatAndOptions(opts);
            in = new MolInputStream(is, "vmn");
            // When the stream has to be wrapped, only the option part of the split string is kept.
            o = fo[1];
        }
        options = o;
        // An H anywhere in the option string turns on hydrogen adding.
        addHs = o != null && o.indexOf('H') >= 0;
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
    }

    /**
     * Reads the next record.
     * @return the record, or null at the end of the input
     */
    public MRecord nextRecord() throws MRecordParseException, IOException {
        // The position is taken before parsing so that an end of input with nothing read can be
        // told apart from one in the middle of a record.
        long start = in.getFilePointer();
        try {
            VMNRecord r = new VMNRecord(in, addHs);
            recordCount++;
            return r;
        } catch (EOFException e) {
            // No bytes consumed means the input ended cleanly between records; any bytes consumed
            // mean the record was cut short.
            if (in.getFilePointer() == start) {
                return null;
            }
            throw new MRecordParseException(new Position(recordCount, 0),
                    "Unexpected end of VMN record", e);
        }
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        // Skipping parses the whole record, so it costs as much as reading it and also advances
        // the record count.
        return nextRecord();
    }

    public String getRecognizedFormat() {
        return "vmn";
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
        return 0;
    }

    public boolean isSeekable() {
        return in.isSeekable();
    }

    public void seek(long filePointer, int recordCount, int lineCount) throws IOException {
        in.seek(filePointer, lineCount);
        // The record count is restored so that later error positions stay right.
        this.recordCount = recordCount;
    }

    public boolean isPropertyRecord() {
        return false;
    }

    /** Reads through the records and gives their start and end positions. */
    public LongVector detectRecordPositions(IntVector recordLineCounts)
            throws MolFormatException {
        LongVector v = new LongVector();
        try {
            MRecord r;
            // This reads from the current position to the end of the input and leaves the reader
            // there. Each record adds two entries, its start and then its end.
            while ((r = nextRecord()) != null) {
                v.add(r.getStartPosition());
                v.add(r.getEndPosition());
                if (recordLineCounts != null) {
                    // The format has no lines, so each record counts as zero lines.
                    recordLineCounts.add(0);
                }
            }
        } catch (MRecordParseException e) {
            throw new MolFormatException(e.getMessage(), e);
        } catch (IOException e) {
            throw new MolFormatException(e);
        }
        return v;
    }
}
