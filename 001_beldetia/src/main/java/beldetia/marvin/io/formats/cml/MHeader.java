package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MRecord;

import java.io.ByteArrayOutputStream;

/**
 * The header of an MRV/CML file: the text between the root element and the first structure
 * (an MHead or propertyList element), kept as raw bytes so that it can be written back.
 */
public class MHeader extends MRecord {
    private final ByteArrayOutputStream headerStream;
    private final int endLine;

    /**
     * @param start file position of the header start
     * @param end file position after the header
     * @param startLine line count at the start
     * @param endLine line count at the end
     * @param headerStream the header text
     */
    public MHeader(long start, long end, int startLine, int endLine,
                   ByteArrayOutputStream headerStream) {
        super(start, end, startLine, null, null, null);
        this.headerStream = headerStream;
        this.endLine = endLine;
    }

    /** Gets the header text. */
    public ByteArrayOutputStream getHeaderStream() {
        return headerStream;
    }

    public int getEndLineCount() {
        return endLine;
    }
}
