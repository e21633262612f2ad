/*
 * Checks how MarvinModule turns module names into class names, and how loading behaves when the
 * class is missing, including the hourglass begin and end calls around a failed load.
 */
package beldetia.marvin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MarvinModuleTest {

    @Test
    void moduleNamesToClassNames() {
        // A bare name gets the "beldetia.marvin.modules." prefix; a dotted relative name gets
        // "modules" inserted before its last part; a name already starting with "beldetia." is
        // kept as is.
        assertEquals("beldetia.marvin.modules.SSSR", MarvinModule.getClassName("SSSR"));
        assertEquals("beldetia.marvin.common.swing.modules.Preferences",
                MarvinModule.getClassName("common.swing.Preferences"));
        assertEquals("beldetia.marvin.io.formats.cml.MrvImport",
                MarvinModule.getClassName("beldetia.marvin.io.formats.cml.MrvImport"));
    }

    /** A missing module gives null to load() (callers test it), but throws from the 4-argument loadClass. */
    @Test
    void missingModule() {
        // Counts begin and end calls: a failed load must still call each exactly once.
        int[] hourglass = new int[2];
        HourglassHandler h = new HourglassHandler() {
            public void beginHourglass() { hourglass[0]++; }
            public void endHourglass() { hourglass[1]++; }
        };
        assertNull(MarvinModule.load("NoSuchModule", h));
        assertEquals(1, hourglass[0]);
        assertEquals(1, hourglass[1]);
        // The 4-argument loadClass reports the missing class by throwing instead of returning
        // null.
        assertThrows(ClassNotFoundException.class,
                () -> MarvinModule.loadClass("beldetia.NoSuch", null, null, null));
    }
}
