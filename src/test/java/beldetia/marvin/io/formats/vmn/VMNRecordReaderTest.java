/*
 * Builds binary VMN records byte by byte and checks that VMNRecordReader returns consecutive
 * records, returns null at the end, gives positions that abut, and rejects a cut-short record.
 * Integers are written as 16-bit little-endian and strings are padded with spaces to a fixed
 * width. The field order in record must match the order the reader parses.
 */
package beldetia.marvin.io.formats.vmn;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordParseException;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class VMNRecordReaderTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private void i16(int v) {
        // Low byte first: 300 (0x12C) is written as 0x2C then 0x01.
        out.write(v & 0xff);
        out.write(v >> 8 & 0xff);
    }

    private void str(String s, int len) {
        // copyOf pads with zero bytes or cuts to len, then fill turns the padding into spaces, so
        // "M1" in 12 becomes M1 followed by ten spaces. s must be ASCII and no longer than len.
        byte[] b = Arrays.copyOf(s.getBytes(), len);
        Arrays.fill(b, s.length(), len, (byte) ' ');
        out.write(b, 0, len);
    }

    /** A record of one group: C-O. */
    private void record(String molId) {
        i16(2);
        str("user", 8);
        str(molId, 12);
        str("CH4O", 64);
        str("seg", 32);
        i16(1);
        str("N", 1);
        i16(1);            // groups
        i16(0);            // group ID
        i16(0);
        i16(2);            // atoms
        str("C", 4);
        i16(0);
        i16(3);
        i16(0);
        i16(0);
        i16(1);            // bonds
        // The carbon's one bond goes to atom 2 (the oxygen, 1-based), with type 1 and stereo 0;
        // the oxygen lists no bonds, so the bond is stored once.
        i16(2);
        i16(1);
        i16(0);
        str("O", 4);
        i16(0);
        i16(1);
        i16(10);
        i16(0);
        i16(0);
        i16(0);            // connections, position variations, moieties, attributes
        i16(0);
        i16(0);
        i16(0);
    }

    private VMNRecordReader reader(byte[] b) throws Exception {
        return new VMNRecordReader(new MolInputStream(new ByteArrayInputStream(b), "vmn"), null);
    }

    @Test
    void recordsAreSplitUntilTheEnd() throws Exception {
        record("M1");
        record("M2");
        VMNRecordReader r = reader(out.toByteArray());
        VMNRecord a = (VMNRecord) r.nextRecord();
        VMNRecord b = (VMNRecord) r.nextRecord();
        assertNull(r.nextRecord());
        assertEquals("M1", a.molID.trim());
        assertEquals("M2", b.molID.trim());
        assertEquals(2, a.groups[0].atoms.length);
        // One record ends where the next begins, with no gap or overlap.
        assertEquals(a.getEndPosition(), b.getStartPosition());
    }

    @Test
    void truncatedRecordIsAnError() throws Exception {
        record("M1");
        byte[] b = out.toByteArray();
        // Cutting 3 bytes removes part of the final zero words, so the input ends in the middle of
        // a record.
        VMNRecordReader r = reader(Arrays.copyOf(b, b.length - 3));
        assertThrows(MRecordParseException.class, r::nextRecord);
    }
}
