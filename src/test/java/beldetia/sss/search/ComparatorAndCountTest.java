/*
 * Tests two things: a user comparator that decides atom matches by a data S-group field, and the
 * rules by which MatchCountOptions accepts a hit count. withData builds C-O and, when given a
 * value, attaches field "BEC" to the oxygen. The comparator's mode decides whether an atom with no
 * data may match. MatchCountOptions is built from an operator and a number, or from two bounds,
 * each inclusive or not.
 */
package beldetia.sss.search;

import static beldetia.sss.search.TestMols.mol;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;
import org.junit.jupiter.api.Test;

class ComparatorAndCountTest {

    /**
     * A null value leaves the oxygen without any S-group, which gives the no-data case.
     */
    private static Molecule withData(String value) {
        Molecule m = mol("C O", "0-1");
        if (value != null) {
            DataSgroup d = new DataSgroup(m);
            d.setFieldName("BEC");
            d.setData(value);
            m.setSgroupParent(m.getAtom(1), d, true);
        }
        return m;
    }

    @Test
    void dataSgroupComparatorTakesPartInTheMatch() throws SearchException {
        StructureSearch s = new StructureSearch();
        // In mode 2 the data values must be present and equal on both sides: "1" against "2"
        // fails, and so does a target with no data.
        s.getSearchOptions().addUserComparator(new DataSgroupComparator(2, "BEC"));
        s.setQuery(withData("1"));
        s.setTarget(withData("1"));
        assertTrue(s.isMatching());
        s.setTarget(withData("2"));
        assertFalse(s.isMatching());
        s.setTarget(withData(null));
        assertFalse(s.isMatching());
        // mode 1: a query atom without data matches any
        s.getSearchOptions().deleteAllUserComparators();
        s.getSearchOptions().addUserComparator(new DataSgroupComparator(1, "BEC"));
        s.setQuery(withData(null));
        s.setTarget(withData("2"));
        assertTrue(s.isMatching());
    }

    @Test
    void matchCountConditions() {
        assertTrue(new MatchCountOptions("<=", 2).accepts(2));
        assertFalse(new MatchCountOptions("<", 2).accepts(2));
        assertTrue(new MatchCountOptions(">", 2).accepts(3));
        assertFalse(new MatchCountOptions("=", 2).accepts(3));
        // Lower bound 1 is exclusive and upper bound 3 is inclusive, so 1 is refused and 3
        // accepted. The count limit is expected to be 4, one above the largest accepted count.
        MatchCountOptions r = new MatchCountOptions(1, false, 3, true);
        assertFalse(r.accepts(1));
        assertTrue(r.accepts(3));
        assertEquals(4, r.getCountLimit());
        // An unknown operator is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new MatchCountOptions("!", 1));
    }
}
