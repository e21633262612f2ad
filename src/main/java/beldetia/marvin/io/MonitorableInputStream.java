package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that counts the bytes read, so the progress of reading an input of known size
 * (e.g. a URL with a content length) can be shown.
 */
public class MonitorableInputStream extends FilterInputStream {
    private long position = 0;
    private final int size;

    /**
     * @param in the stream
     * @param size the expected size in bytes, or -1 if unknown
     */
    public MonitorableInputStream(InputStream in, int size) {
        super(in);
        this.size = size;
    }

    public int read() throws IOException {
        int c = super.read();
        // The -1 returned at the end is not counted.
        if (c >= 0) {
            position++;
        }
        return c;
    }

    /**
     * FilterInputStream.read(byte[]) delegates to this method, so whole-array reads are counted
     * once here.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // A result of -1 (end) or 0 leaves the count unchanged.
        if (n > 0) {
            position += n;
        }
        return n;
    }

    public long skip(long n) throws IOException {
        long k = super.skip(n);
        // Skipped bytes also advance the position.
        position += k;
        return k;
    }

    /** Gets the number of bytes read so far. */
    public long getPosition() {
        return position;
    }

    /** Gets the expected size, -1 if unknown. */
    public int getSize() {
        return size;
    }
}
