package beldetia.marvin.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Buffered input stream over a file that can be repositioned.
 */
public class SeekableInputStream extends InputStream {
    private final RandomAccessFile raf;
    private final byte[] buf = new byte[8192];
    private int count = 0;
    private int pos = 0;
    /** File offset of buf[0]. */
    private long bufStart = 0;

    public SeekableInputStream(File f) throws IOException {
        raf = new RandomAccessFile(f, "r");
    }

    public int read() throws IOException {
        if (pos >= count && !fill()) {
            return -1;
        }
        // Masking maps a signed byte to 0..255, so -1 only ever means end of file.
        return buf[pos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (pos >= count && !fill()) {
            return -1;
        }
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    private boolean fill() throws IOException {
        // bufStart moves past the old buffer before count is cleared, so bufStart stays the file
        // offset of buf[0] across refills. At end of file it rests at the file length.
        bufStart += count;
        pos = 0;
        count = 0;
        int n = raf.read(buf, 0, buf.length);
        if (n <= 0) {
            return false;
        }
        count = n;
        return true;
    }

    public int available() throws IOException {
        // Uses the buffered position, not the file's own pointer, which runs ahead by the bytes
        // still unread in buf.
        long rest = raf.length() - getFilePointer();
        return rest > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) rest;
    }

    /** Gets the position of the next byte to read. */
    public long getFilePointer() {
        return bufStart + pos;
    }

    /** Moves to the given file position. */
    public void seek(long p) throws IOException {
        // A target inside the buffer, its end included, only moves pos. Seeking to bufStart +
        // count leaves pos == count, so the next read refills from where the file pointer already
        // is.
        if (p >= bufStart && p <= bufStart + count) {
            pos = (int) (p - bufStart);
            return;
        }
        raf.seek(p);
        bufStart = p;
        // count is zeroed so the next fill adds nothing to bufStart and the new buffer starts at
        // p.
        count = 0;
        pos = 0;
    }

    /** Gets the file length. */
    public long length() throws IOException {
        return raf.length();
    }

    public void close() throws IOException {
        raf.close();
    }
}
