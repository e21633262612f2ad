package beldetia.jchem.db;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Helpers for the structures a search reads from a table.
 */
public final class StructureCache {

    private StructureCache() {
    }

    /**
     * Markush structures are stored compressed (GZIP) in the structure column.
     * @return the uncompressed data; data that is not GZIP compressed is returned as it is
     * @throws IOException if compressed data is damaged
     */
    public static byte[] decompressMarkush(byte[] data) throws IOException {
        // The bytes 0x1f 0x8b open every GZIP stream. The & 0xff makes the signed bytes compare as
        // 0..255. Null, one-byte and uncompressed data pass through unchanged.
        if (data == null || data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) {
            return data;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            // Truncated or damaged compressed data fails here with an IOException rather than
            // returning partial bytes.
            return in.readAllBytes();
        }
    }
}
