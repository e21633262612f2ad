/*
 * Tests command-line lookup in which each option has a short and a long name, an optional property
 * key and a value count. Values missing from the command line fall back to the property table, and
 * values given on the command line are written into it. Arguments that no lookup claims come back
 * from notUsed() one at a time, in order.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Command line lookup as NearestNeighbors and ConfigUtils use it. */
class CLQTest {

    @Test
    void lookupDefaultsAndLeftovers() {
        Properties p = new Properties();
        p.setProperty("fingerprint.size", "512");
        // fingerprint.size exists only in the properties, so the --fp lookup below falls back to
        // 512.
        CLQ clq = new CLQ(new String[] {"-v", "--threshold", "0.3", "-w", "1", "-2.5", "a.sdf", "-x", "b.sdf"}, p);

        // The count includes the option itself, so 1 means a bare flag with no values and 2 allows
        // one value.
        assertEquals(0, clq.lookup("-v", "--verbose", "", 1, false, false).getValueCount());
        assertEquals(0.3, clq.lookup("-t", "--threshold", "nn.threshold", 2, true, true).getDouble(), 1e-12);
        assertEquals("0.3", p.getProperty("nn.threshold"));          // stored for --saveconf
        assertEquals(512, clq.lookup("-f", "--fp", "fingerprint.size", 2, true, true).getInt());
        CLQ.Parameter w = clq.lookup("-w", "--weights", "", 3, false, false);  // up to 2 values
        assertEquals(-2.5, w.getDouble(1), 0);                     // a negative number is a value
        assertEquals(2, w.getValueCount());
        // An option absent from both the command line and the properties gives null.
        assertNull(clq.lookup("-o", "--output", "", 2, false, false));

        assertEquals("a.sdf", clq.notUsed());                      // unknown options / file names, in order
        assertEquals("-x", clq.notUsed());
        assertEquals("b.sdf", clq.notUsed());
        assertNull(clq.notUsed());
    }
}
