package beldetia.marvin.io.formats.base64;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that Base64-encodes the bytes written to it (RFC 2045 alphabet, "=" padding, no
 * line breaks), and conversion methods that encode byte arrays directly.
 */
public class Base64OutputStream extends FilterOutputStream {
    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    private final byte[] group = new byte[3];
    private int groupLen = 0;

    /**
     * @param out the stream receiving the encoded text, or null if only the conversion methods
     * are used
     */
    public Base64OutputStream(OutputStream out) {
        super(out);
    }

    public void write(int b) throws IOException {
        group[groupLen++] = (byte) b;
        if (groupLen == 3) {
            out.write(convertBase64(0, group, 3, 4, false));
            groupLen = 0;
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    /** Writes the last, padded group; the underlying stream stays open. */
    public void finish() throws IOException {
        if (groupLen > 0) {
            out.write(convertBase64(group, groupLen));
            groupLen = 0;
        }
    }

    public void close() throws IOException {
        finish();
        super.close();
    }

    /**
     * Encodes whole 3-byte groups.
     * @param off offset of the first byte
     * @param data the bytes
     * @param len number of bytes to encode (a multiple of 3)
     * @param outLen number of characters to produce (len / 3 * 4)
     * @param lineBreaks put a line feed after every 76 characters
     * @return the characters
     */
    public byte[] convertBase64(int off, byte[] data, int len, int outLen, boolean lineBreaks) {
        int groups = Math.min(len / 3, outLen / 4);
        int n = groups * 4;
        if (lineBreaks) {
            n += n / 76;
        }
        byte[] res = new byte[n];
        int o = 0;
        int col = 0;
        for (int g = 0; g < groups; g++) {
            int i = off + 3 * g;
            int v = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
            res[o++] = ALPHABET[(v >> 18) & 63];
            res[o++] = ALPHABET[(v >> 12) & 63];
            res[o++] = ALPHABET[(v >> 6) & 63];
            res[o++] = ALPHABET[v & 63];
            col += 4;
            if (lineBreaks && col == 76 && o < n) {
                res[o++] = '\n';
                col = 0;
            }
        }
        return res;
    }

    /**
     * Encodes the last 1 or 2 bytes (or a whole group) with padding.
     * @param data the bytes
     * @param len their number (1 to 3)
     * @return 4 characters
     */
    public byte[] convertBase64(byte[] data, int len) {
        int v = (data[0] & 0xff) << 16;
        if (len > 1) {
            v |= (data[1] & 0xff) << 8;
        }
        if (len > 2) {
            v |= data[2] & 0xff;
        }
        byte[] res = new byte[4];
        res[0] = ALPHABET[(v >> 18) & 63];
        res[1] = ALPHABET[(v >> 12) & 63];
        res[2] = len > 1 ? ALPHABET[(v >> 6) & 63] : (byte) '=';
        res[3] = len > 2 ? ALPHABET[v & 63] : (byte) '=';
        return res;
    }
}
