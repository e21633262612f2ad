/*
 * Checks StringTree, which sorts names into a tree whose inner nodes have at most the given number
 * of children and are labelled with the range of names they cover.
 */
package beldetia.marvin.util.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The abbreviated group browser: leaves are the names, inner nodes at most 16 children, labelled by range. */
class StringTreeTest {

    @Test
    void groupsSortedNamesUnderRangeLabels() {
        String[] names = new String[40];
        for (int i = 0; i < names.length; i++) {
            // Names are written in descending order, G39 down to G00, so the tree must sort them.
            names[i] = String.format("G%02d", 39 - i);
        }
        // 40 names with at most 16 per node make three children of 16, 16 and 8, each itself a
        // StringTree.
        StringTree t = new StringTree(names, 16);
        assertEquals("G00 - G39", t.getLabel());
        assertEquals(3, t.length());
        StringTree first = (StringTree) t.get(0);
        assertEquals("G00 - G15", first.getLabel());
        assertEquals(16, first.length());
        assertEquals("G00", first.get(0));
        assertTrue(t.get(2) instanceof StringTree);
        assertEquals(8, ((StringTree) t.get(2)).length());
        // Two names fit in one node, so they become direct leaves; "A" comes before "b", so the
        // sort ignores case.
        assertEquals(2, new StringTree(new String[] {"b", "A"}, 16).length());
        assertEquals("A", new StringTree(new String[] {"b", "A"}, 16).get(0));
    }
}
