package beldetia.marvin.io.formats.base64;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that decodes Base64 text read from another stream (RFC 2045
 * alphabet, the counterpart of {@link Base64OutputStream}). Characters outside
 * the alphabet (line breaks, spaces) are skipped; "=" padding ends the data.
 */
public class Base64InputStream extends FilterInputStream {

    private static final int[] VALUE = new int[128];
    static {
        java.util.Arrays.fill(VALUE, -1);
        String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < a.length(); i++) {
            VALUE[a.charAt(i)] = i;
        }
    }

    private final byte[] decoded = new byte[3];
    private int decodedLen = 0;
    private int decodedPos = 0;
    private boolean end = false;

    /**
     * @param in the Base64 text
     */
    public Base64InputStream(InputStream in) {
        super(in);
    }

    /** Decodes the next group of up to four characters; false at the end of the data. */
    private boolean fill() throws IOException {
        int v = 0;
        int n = 0;
        while (n < 4 && !end) {
            int c = in.read();
            if (c < 0 || c == '=') {
                end = true;
            } else if (c < 128 && VALUE[c] >= 0) {
                v = (v << 6) | VALUE[c];
                ++n;
            }
        }
        if (n < 2) {
            return false; // a lone character carries no whole byte
        }
        v <<= 6 * (4 - n);
        decoded[0] = (byte) (v >> 16);
        decoded[1] = (byte) (v >> 8);
        decoded[2] = (byte) v;
        decodedLen = n - 1;
        decodedPos = 0;
        return true;
    }

    @Override
    public int read() throws IOException {
        if (decodedPos >= decodedLen && !fill()) {
            return -1;
        }
        return decoded[decodedPos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = 0;
        while (n < len) {
            int c = read();
            if (c < 0) {
                break;
            }
            b[off + n++] = (byte) c;
        }
        return n == 0 ? -1 : n;
    }

    @Override
    public long skip(long n) throws IOException {
        long k = 0;
        while (k < n && read() >= 0) {
            ++k;
        }
        return k;
    }

    @Override
    public int available() throws IOException {
        return decodedLen - decodedPos;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
