/*
 * Tests an option-string parser whose key lookups ignore case. A leading sep= prefix sets the
 * separator, and a list of allowed names limits the keys. Keys declared repeatable collect their
 * values in order. Typed getters fall back to a default for missing keys and refuse malformed
 * values.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CxOptionsTest {

    /** The structure table option string of main(): own separator, repeatable keys, allowed names. */
    @Test
    void parsesTableOptions() {
        CxOptions.main(new String[0]);   // the built-in demo string parses without error
        String[] allowed = {"JCHEMPROPERTIESTABLE", "TABLETYPE", "AUTOCALCCT", "FP_SIZE"};
        // The leading sep=! makes ! the separator, so the commas inside the numeric(...) values
        // stay part of them; AUTOCALCCT is the only key declared repeatable.
        CxOptions co = new CxOptions(allowed, new String[] {"AUTOCALCCT"},
                "sep=! autoCalcCt=numeric(30,15);logp()!autoCalcCt=numeric(10,0);rotatableBondCount()!"
                + "JCHEMPROPERTIESTABLE=JCHEMPROPERTIES!tableType=anyStructures!fp_size=16",
                ",", '=');
        assertEquals(Arrays.asList("numeric(30,15);logp()", "numeric(10,0);rotatableBondCount()"),
                co.getValueList("AutoCalcCt"));
        assertEquals("anyStructures", co.getStringValue("TABLETYPE"));
        assertEquals(16, co.getIntValue("fp_size", 0));
        assertEquals(7, co.getIntValue("missing", 7));
        // Asking for a list from a key that was not declared repeatable is an
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> co.getValueList("tabletype"));
    }

    @Test
    void booleansDefaultsAndErrors() {
        // In the default form, y reads as true and N as false, while maybe is refused when read as
        // a boolean.
        CxOptions co = new CxOptions("a:y b:N c:maybe");
        assertTrue(co.getBoolValue("A", false));
        assertFalse(co.getBoolValue("b", true));
        assertTrue(co.getBoolValue("none", true));
        assertNull(co.getValue("none"));
        assertThrows(IllegalArgumentException.class, () -> co.getBoolValue("c", true));
        // A pair with no value, a key outside the allowed names, and a separator prefix with
        // nothing after it are all refused.
        assertThrows(IllegalArgumentException.class, () -> new CxOptions("novalue"));
        assertThrows(IllegalArgumentException.class,
                () -> new CxOptions(new String[] {"x"}, "y:1"));
        assertThrows(IllegalArgumentException.class, () -> new CxOptions("sep=;"));
    }
}
