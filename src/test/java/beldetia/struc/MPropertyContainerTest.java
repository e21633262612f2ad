/*
 * Tests MPropertyContainer, which keeps typed property objects under string keys. Keys are found
 * regardless of case, keep their first spelling and stay in insertion order. Plain Java objects
 * are wrapped in a matching property type and read back either as objects or in string form.
 */
package beldetia.struc;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MIntegerArrayProp;
import beldetia.struc.prop.MObjectProp;
import beldetia.struc.prop.MStringProp;

import org.junit.jupiter.api.Test;

class MPropertyContainerTest {

	@Test
	void keysKeepOrderAndNullRemoves() {
		MPropertyContainer pc = new MPropertyContainer();
		pc.set("b", new MStringProp("1"));
		pc.set("a", new MStringProp("2"));
		// Setting an existing key replaces its value but keeps its first position, so "b" stays
		// before "a".
		pc.set("b", new MStringProp("3"));
		assertArrayEquals(new String[] {"b", "a"}, pc.getKeys());
		assertEquals("3", pc.getString("b"));
		// A null property removes the key.
		pc.set("b", null);
		assertArrayEquals(new String[] {"a"}, pc.getKeys());
		pc.remove(pc.get("a"));
		assertEquals(0, pc.size());
	}

	@Test
	void objectsAreWrappedAndReadAsStrings() {
		MPropertyContainer pc = new MPropertyContainer();
		// The wrapper depends on the value's type: a Double becomes MDoubleProp, an int[] becomes
		// MIntegerArrayProp and any other object becomes MObjectProp.
		pc.setObject("d", Double.valueOf(2.5));
		pc.setObject("i", new int[] {1, 2});
		Object any = new StringBuilder("x");
		pc.setObject("o", any);
		assertTrue(pc.get("d") instanceof MDoubleProp);
		assertTrue(pc.get("i") instanceof MIntegerArrayProp);
		assertTrue(pc.get("o") instanceof MObjectProp);
		assertEquals(Double.valueOf(2.5), pc.getObject("d"));
		assertSame(any, pc.getObject("o"));
		assertEquals("2.5", pc.getString("d"));
		// An integer array reads as its numbers separated by spaces.
		assertEquals("1 2", pc.getString("i"));
		// an object property has no string form
		assertNull(pc.getString("o"));
		assertNull(pc.getString("missing"));
		// The clone holds new property objects in the same key order.
		MPropertyContainer c = (MPropertyContainer) pc.clone();
		assertNotSame(pc.get("i"), c.get("i"));
		assertArrayEquals(pc.getKeys(), c.getKeys());
	}

	@Test
	void keysAreFoundIgnoringCaseAndKeepTheirCase() {
		MPropertyContainer pc = new MPropertyContainer();
		pc.setString("ID", "17");
		assertEquals("17", pc.getString("id"));
		// "Id" finds the entry stored as "ID", replaces its value and keeps the stored spelling.
		pc.setString("Id", "18");
		assertArrayEquals(new String[] {"ID"}, pc.getKeys());
		assertEquals("18", pc.getString("ID"));
		pc.remove("iD");
		assertEquals(0, pc.size());
	}
}
