package beldetia.marvin.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Buffered input stream that keeps track of the file position and the line count, reads lines in
 * its character encoding (code units of 1, 2 or 4 bytes), can put back the last line read and,
 * over a {@link SeekableInputStream}, can seek.
 * The buffer is filled as far as possible on construction, so that subclasses can look at the
 * first bytes (format signatures) before anything is read.
 */
public class PositionedInputStream extends InputStream {
    /** The buffer; bytes buf[pos..count) are not read yet. */
    protected byte[] buf;
    /** Number of valid bytes in the buffer. */
    protected int count;
    /** Position of the next byte to read in the buffer. */
    protected int pos;
    /** The encoding, or null for the platform default (byte wide). */
    protected Encoding encoding;
    /** Collects the code units of a line. */
    protected ByteBuffer lineByteBuffer;
    /** Number of code units in lineByteBuffer. */
    protected int lineCurrentColumn;

    private final InputStream in;
    /** Position of buf[0] in the underlying stream. */
    private long bufStart = 0;
    /** Position in the underlying stream that is file pointer 0. */
    private long origin = 0;
    private int lineCount = 0;
    private int desiredBufferSize;

    private String lastLine = null;
    private long lastLineStart = 0;
    private boolean pushedBack = false;
    private String pushedLine = null;
    private long pushedStart = 0;

    /**
     * @param in the stream to read
     * @param bufSize buffer size
     * @param enc encoding name, or null to recognize a byte order mark (if none, the platform
     * default is used)
     * @param lineBuf initial line buffer size in code units
     */
    public PositionedInputStream(InputStream in, int bufSize, String enc, int lineBuf)
            throws IOException {
        this.in = in;
        desiredBufferSize = bufSize;
        buf = new byte[bufSize];
        count = 0;
        pos = 0;
        // A single read may return fewer bytes than asked, so reading loops until the buffer is
        // full or the stream ends.
        while (count < buf.length) {
            int n = in.read(buf, count, buf.length - count);
            if (n <= 0) {
                break;
            }
            count += n;
        }
        // With a named encoding, a byte order mark is skipped only if it names the same encoding;
        // otherwise its bytes are data.
        if (enc != null) {
            encoding = Encoding.forName(enc);
            Encoding bom = Encoding.recognize(buf, 0, count);
            if (bom != null && bom.name().equals(encoding.name())) {
                pos = bom.getBOMLength();
            }
        } else {
            // If no mark is recognized, encoding stays null (platform default) and no bytes are
            // skipped.
            encoding = Encoding.recognize(buf, 0, count);
            if (encoding != null) {
                pos = encoding.getBOMLength();
            }
        }
        // File pointer 0 is the first byte after the mark, e.g. a 3-byte mark gives origin 3.
        origin = pos;
        // The capacity is in bytes, e.g. 80 code units of 2 bytes give 160.
        lineByteBuffer = ByteBuffer.allocate(lineBuf * wordLength());
        setByteOrder(lineByteBuffer);
    }

    private int wordLength() {
        return encoding != null ? encoding.wordLength() : 1;
    }

    /**
     * Reads a byte like read(), but never drops buffered bytes: the buffer grows instead, so the
     * bytes read this way can be put back by a subclass.
     */
    protected int bufincRead() throws IOException {
        if (pos >= count) {
            if (count == buf.length) {
                // The buffer doubles instead of discarding read bytes, and bufStart is not moved,
                // so buffered positions stay valid.
                byte[] b = new byte[buf.length << 1];
                System.arraycopy(buf, 0, b, 0, count);
                buf = b;
            }
            int n = in.read(buf, count, buf.length - count);
            if (n <= 0) {
                return -1;
            }
            count += n;
        }
        // Masking gives 0 to 255, so a byte never collides with the -1 that means the end.
        return buf[pos++] & 0xff;
    }

    /** Gets the code unit stored at byte index i of bb. */
    protected int getWord(ByteBuffer bb, int i) {
        switch (wordLength()) {
        case 2:
            return bb.getShort(i) & 0xffff;
        case 4:
            return bb.getInt(i);
        default:
            return bb.get(i) & 0xff;
        }
    }

    /** Stores code unit c at byte index i of bb. */
    protected void setWord(ByteBuffer bb, int i, int c) {
        switch (wordLength()) {
        case 2:
            bb.putShort(i, (short) c);
            break;
        case 4:
            bb.putInt(i, c);
            break;
        default:
            bb.put(i, (byte) c);
        }
    }

    /** Sets the byte order of bb to that of the encoding. */
    protected void setByteOrder(ByteBuffer bb) {
        bb.order(encoding != null ? encoding.byteOrder() : ByteOrder.BIG_ENDIAN);
    }

    /** Sets the buffer size used from now on when the buffer is refilled. */
    protected void setDesiredBufferSize(int size) {
        desiredBufferSize = size;
    }

    /** Makes the current position file position 0 and line 0. */
    protected void resetFilePointer() {
        // origin is an absolute position in the underlying stream: buf[0]'s position plus pos.
        origin = bufStart + pos;
        lineCount = 0;
        pushedBack = false;
        lastLine = null;
    }

    /** Makes at least n bytes available from pos if the stream has them. */
    private boolean ensure(int n) throws IOException {
        if (count - pos >= n) {
            return true;
        }
        // Unlike bufincRead, bytes before pos are discarded here, and bufStart advances by their
        // number.
        if (pos > 0) {
            System.arraycopy(buf, pos, buf, 0, count - pos);
            bufStart += pos;
            count -= pos;
            pos = 0;
        }
        if (buf.length < Math.max(n, desiredBufferSize)) {
            byte[] b = new byte[Math.max(n, desiredBufferSize)];
            System.arraycopy(buf, 0, b, 0, count);
            buf = b;
        }
        while (count < n) {
            int k = in.read(buf, count, buf.length - count);
            // If the stream ends early, the bytes already read stay in the buffer and false is
            // returned.
            if (k <= 0) {
                return false;
            }
            count += k;
        }
        return true;
    }

    public int read() throws IOException {
        // Reading bytes cancels a line that was put back, so the file pointer follows pos again.
        pushedBack = false;
        if (!ensure(1)) {
            return -1;
        }
        return buf[pos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        pushedBack = false;
        if (len == 0) {
            return 0;
        }
        if (pos >= count) {
            if (len >= buf.length) {
                // large reads go directly to the underlying stream
                bufStart += count;
                pos = count = 0;
                int n = in.read(b, off, len);
                if (n > 0) {
                    bufStart += n;
                }
                return n;
            }
            if (!ensure(1)) {
                return -1;
            }
        }
        // Only buffered bytes are copied, so fewer than len may be returned.
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    public int available() throws IOException {
        return (count - pos) + in.available();
    }

    /**
     * Gets the current file position (after a put back line, its start).
     */
    public long getFilePointer() {
        return pushedBack ? pushedStart : bufStart + pos - origin;
    }

    /** Gets the number of lines read so far. */
    public int getLineCount() {
        return lineCount;
    }

    /** Gets the encoding, null if it is the platform default. */
    public Encoding getEncoding() {
        return encoding;
    }

    /** Sets the encoding by its name. */
    public void setEncoding(String enc) {
        encoding = Encoding.forName(enc);
        setByteOrder(lineByteBuffer);
    }

    /**
     * Reads a line ended by LF, CR or CR LF.
     * @return the line without its end, or null at the end of the input
     */
    public String readLine() throws IOException {
        if (pushedBack) {
            pushedBack = false;
            lineCount++;
            lastLine = pushedLine;
            lastLineStart = pushedStart;
            return pushedLine;
        }
        int wl = wordLength();
        // The start is taken before reading, so putBackLine can restore it.
        long start = getFilePointer();
        ByteArrayOutputStream line = null;
        byte[] tmp = new byte[wl];
        ByteBuffer word = ByteBuffer.wrap(tmp);
        setByteOrder(word);
        boolean any = false;
        // Whole code units are read. A trailing partial unit makes ensure fail and is never
        // returned.
        while (ensure(wl)) {
            System.arraycopy(buf, pos, tmp, 0, wl);
            pos += wl;
            any = true;
            int c = getWord(word, 0);
            if (c == 10) {
                break;
            }
            // A CR ends the line. A following LF is consumed too; any other unit is only looked at
            // and left unread.
            if (c == 13) {
                if (ensure(wl)) {
                    System.arraycopy(buf, pos, tmp, 0, wl);
                    if (getWord(word, 0) == 10) {
                        pos += wl;
                    }
                }
                break;
            }
            if (line == null) {
                line = new ByteArrayOutputStream(80);
            }
            line.write(tmp, 0, wl);
        }
        if (!any) {
            pos = count; // a partial code unit at the end is dropped
            return null;
        }
        lineCount++;
        String s;
        // An empty line gives "", so null always means the end of input.
        if (line == null) {
            s = "";
        } else {
            byte[] b = line.toByteArray();
            // With no encoding, the platform default charset decodes the line.
            s = encoding != null ? encoding.convert(b, 0, b.length) : new String(b);
        }
        lastLine = s;
        lastLineStart = start;
        return s;
    }

    /** Puts back the last line read, so that readLine returns it again. */
    public void putBackLine() {
        putBackLine(0);
    }

    /**
     * Puts back the end of the last line read, from column col.
     */
    public void putBackLine(int col) {
        // Only one line can be put back. A second call, or one after seek or resetFilePointer,
        // does nothing.
        if (lastLine == null || pushedBack) {
            return;
        }
        // A column past the end of the line puts back an empty remainder.
        pushedLine = col <= 0 ? lastLine : lastLine.substring(Math.min(col, lastLine.length()));
        long off = 0;
        if (col > 0) {
            String head = lastLine.substring(0, Math.min(col, lastLine.length()));
            // The column is turned into a byte offset by encoding the part before it. For example,
            // column 3 of "ABCDEF" in a one-byte encoding adds 3.
            off = encoding != null ? head.getBytes(encoding.charset()).length : head.getBytes().length;
        }
        pushedStart = lastLineStart + off;
        pushedBack = true;
        // readLine raises the count again when it returns the put-back line.
        lineCount--;
    }

    /** Tells whether seek is possible. */
    public boolean isSeekable() {
        return in instanceof SeekableInputStream;
    }

    /**
     * Moves to a file position.
     * @param filePointer the position as returned by getFilePointer
     * @param lineCount the line count at that position
     */
    public void seek(long filePointer, int lineCount) throws IOException {
        long abs = filePointer + origin;
        pushedBack = false;
        lastLine = null;
        // A target inside the buffered range (its end included) only moves pos. Otherwise the
        // underlying stream seeks and the buffer is emptied.
        if (abs >= bufStart && abs <= bufStart + count) {
            pos = (int) (abs - bufStart);
        } else if (in instanceof SeekableInputStream) {
            ((SeekableInputStream) in).seek(abs);
            bufStart = abs;
            pos = count = 0;
        } else {
            throw new IOException("Cannot seek in a non-seekable input");
        }
        this.lineCount = lineCount;
    }

    /** Gets the length of the underlying file, or -1 if it is not known. */
    public long length() throws IOException {
        if (in instanceof SeekableInputStream) {
            return ((SeekableInputStream) in).length() - origin;
        }
        return -1;
    }

    public void close() throws IOException {
        in.close();
    }
}
