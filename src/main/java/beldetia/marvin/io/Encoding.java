package beldetia.marvin.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * A character encoding of a molecule input: the charset, its code unit width in bytes (1 for
 * UTF-8 and the 8-bit sets, 2 for UTF-16, 4 for UTF-32) and the byte order of wide code units.
 */
public class Encoding {

    /** The platform default encoding. */
    public static final Encoding DEFAULT = new Encoding(Charset.defaultCharset());

    private final Charset charset;
    private final int wordLength;
    private final ByteOrder byteOrder;
    /**
     * Not final, because only recognize sets it after construction; forName and DEFAULT keep 0.
     */
    private int bomLength = 0;

    private Encoding(Charset cs) {
        charset = cs;
        String n = cs.name().toUpperCase();
        if (n.startsWith("UTF-32")) {
            wordLength = 4;
        } else if (n.startsWith("UTF-16")) {
            wordLength = 2;
        } else {
            wordLength = 1;
        }
        // Only names ending in "LE" are little endian. "UTF-16" and "UTF-32" with no suffix, and
        // all 1-byte sets, get big endian, which matters only for wide code units.
        byteOrder = n.endsWith("LE") ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    }

    /**
     * Gets the encoding of a charset name or alias.
     * @param name the name, e.g. "UTF-8" or "latin1"
     * @return the encoding
     * @throws java.nio.charset.IllegalCharsetNameException if the name is illegal
     * @throws java.nio.charset.UnsupportedCharsetException if the charset is unknown
     */
    public static Encoding forName(String name) {
        return new Encoding(Charset.forName(name));
    }

    /**
     * Gets the canonical name of a charset name or alias, e.g. "utf8" gives "UTF-8".
     */
    public static String canonicalName(String name) {
        return Charset.forName(name).name();
    }

    /**
     * Recognizes the encoding from a byte order mark at the given offset.
     * @return the encoding, or null if there is no byte order mark
     */
    public static Encoding recognize(byte[] b, int off, int len) {
        String name = null;
        int bom = 0;
        // The 0xff masks are needed because Java bytes are signed, so a byte 0xfe reads as -2. The
        // caller must keep off..off+len inside b; a len too short for a mark gives null.
        if (len >= 4 && b[off] == 0 && b[off+1] == 0 && (b[off+2] & 0xff) == 0xfe && (b[off+3] & 0xff) == 0xff) {
            name = "UTF-32BE";
            bom = 4;
        } else if (len >= 4 && (b[off] & 0xff) == 0xff && (b[off+1] & 0xff) == 0xfe && b[off+2] == 0 && b[off+3] == 0) {
            name = "UTF-32LE";
            bom = 4;
        } else if (len >= 3 && (b[off] & 0xff) == 0xef && (b[off+1] & 0xff) == 0xbb && (b[off+2] & 0xff) == 0xbf) {
            name = "UTF-8";
            bom = 3;
        } else if (len >= 2 && (b[off] & 0xff) == 0xfe && (b[off+1] & 0xff) == 0xff) {
            name = "UTF-16BE";
            bom = 2;
        } else if (len >= 2 && (b[off] & 0xff) == 0xff && (b[off+1] & 0xff) == 0xfe) {
            name = "UTF-16LE";
            bom = 2;
        }
        if (name == null) {
            return null;
        }
        Encoding e = forName(name);
        // The mark is not skipped here. To leave it out of the text, a caller must add
        // getBOMLength() to the offset passed to convert.
        e.bomLength = bom;
        return e;
    }

    /** Gets the canonical charset name. */
    public String name() {
        return charset.name();
    }

    /** Gets the length of a code unit in bytes. */
    public int wordLength() {
        return wordLength;
    }

    /** Gets the byte order of the code units. */
    public ByteOrder byteOrder() {
        return byteOrder;
    }

    /** Gets the length of the byte order mark this encoding was recognized from (0 if none). */
    public int getBOMLength() {
        return bomLength;
    }

    /** Gets the charset. */
    public Charset charset() {
        return charset;
    }

    /**
     * Decodes bytes to a string.
     */
    public String convert(byte[] b, int off, int len) throws UnsupportedEncodingException {
        // Malformed or unmappable bytes become the charset's replacement character rather than
        // raising an error.
        return new String(b, off, len, charset);
    }

    public String toString() {
        return charset.name();
    }
}
