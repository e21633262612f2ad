/*
 * Covers IntVector, IntRange and BackTrack. For IntVector it checks inserting and removing by
 * index or by value, that a clone is independent, that setSize fills with zeros and that get
 * checks bounds. For IntRange it checks open-ended ranges and the count cap. For BackTrack it
 * checks the order and count of the index combinations.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Rules the callers of the small int containers rely on. */
class UtilContainersTest {

    @Test
    void intVectorIndexAndValueOperations() {
        IntVector v = new IntVector(new int[] {5, 3, 9});
        // add with two arguments inserts at the index; add with one argument appends.
        v.add(1, 7);                      // insert at index (LocantCalculator)
        assertArrayEquals(new int[] {5, 7, 3, 9}, v.toArray());
        // remove takes an index and returns the value that was there; removeElement takes a value
        // and reports whether it was found.
        assertEquals(7, v.remove(1));     // by index, returns the value (AtomSelectionHandler)
        assertTrue(v.removeElement(9));   // by value
        assertFalse(v.removeElement(42));
        assertEquals(1, v.indexOf(3));
        IntVector c = (IntVector) v.clone();
        c.add(1);
        c.sort();
        assertArrayEquals(new int[] {1, 3, 5}, c.toArray());
        // The sort and add on the clone leave v unchanged.
        assertArrayEquals(new int[] {5, 3}, v.toArray());
        assertEquals(3, v.removeLast());
        v.setSize(3);
        // Growing with setSize fills the new slots with 0.
        assertArrayEquals(new int[] {5, 0, 0}, v.toArray());
        // Index 3 is past the size of 3, so get must throw even if the backing array is larger.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> v.get(3));
    }

    /** molconvert range syntax "-5,10-20,25,38-" and the repeating unit cap. */
    @Test
    void intRange() {
        // "-3" starts at 1 and "20-" has no end, so only the cap of 8 stops the values:
        // 1,2,3,7,10,11,20,21.
        IntRange r = new IntRange("-3, 7,10-11,20-");
        r.setMaxCount(8);
        assertEquals(8, r.size());
        List<Integer> got = new ArrayList<>();
        while (r.hasNext()) {
            got.add(r.next());
        }
        assertEquals(List.of(1, 2, 3, 7, 10, 11, 20, 21), got);
        // With no cap set, the size of this range is Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, new IntRange("n").size());
        assertThrows(NumberFormatException.class, () -> new IntRange("1-x2"));
    }

    @Test
    void backTrackEnumeratesAllCombinations() {
        // The lengths are 2, 1 and 3, giving 2*1*3 = 6 tuples of indexes, not values, with the
        // last position changing fastest. An empty array gives no tuple at all.
        BackTrack bt = new BackTrack(new int[][] {{4, 5}, {6}, {7, 8, 9}});
        List<String> got = new ArrayList<>();
        while (bt.hasMoreElements()) {
            int[] ix = (int[]) bt.nextElement();
            got.add("" + ix[0] + ix[1] + ix[2]);
        }
        assertEquals(List.of("000", "001", "002", "100", "101", "102"), got);
        assertFalse(new BackTrack(new int[][] {{1}, {}}).hasMoreElements());
    }
}
