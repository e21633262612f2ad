/*
 * Checks literal string replacement and the conversion of int lists to and from text.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    /** Replacement is literal and does not rescan (HTMLUtil escapes backslashes and newlines). */
    @Test
    void replaceAllIsLiteral() {
        // Backslashes are doubled before newlines are replaced. In the other order, the backslash
        // inserted for each newline would be doubled as well.
        assertEquals("a\\\\b\\nc", StringUtil.replaceAll(StringUtil.replaceAll("a\\b\nc", "\\", "\\\\"), "\n", "\\n"));
        assertEquals("x.y.z", StringUtil.replaceAll("x$1y$1z", "$1", "."));
        // The "a" inside each inserted "ab" is not searched again; a rescan would never end.
        assertEquals("abab", StringUtil.replaceString("aa", "a", "ab"));
        // An empty search string leaves the input as it is.
        assertEquals("same", StringUtil.replaceAll("same", "", "x"));
    }

    /** molconvert "-2:e:F1,3" fixed atoms; R-group map strings. */
    @Test
    void intsToAndFromText() {
        // A leading letter is skipped.
        assertArrayEquals(new int[] {1, 3}, StringUtil.parseInts("F1,3"));
        // The expected {2, 5, -4} shows that a dash after a digit only separates two numbers,
        // while a dash after a comma is a minus sign.
        assertArrayEquals(new int[] {2, 5, -4}, StringUtil.parseInts("2-5,-4"));
        assertEquals("1;2;3", StringUtil.arrayToString(new int[] {1, 2, 3}, ";"));
        assertEquals("", StringUtil.arrayToString(new int[0], ","));
    }
}
