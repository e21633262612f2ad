/*
 * Tests static element lookups of PeriodicSystem by atomic number: symbols and names, masses and
 * isotopes, valences with and without charge, element classes, and radii. It also pins the edge
 * cases: 0 gives an empty symbol, an unknown symbol gives -1, and an out-of-range number gives
 * radius 0.
 */
package beldetia.struc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PeriodicSystemTest {

	@Test
	void symbolsNamesAndNumbers() {
		assertEquals("Cl", PeriodicSystem.getSymbol(17));
		assertEquals("Og", PeriodicSystem.getSymbol(118));
		assertEquals("Carbon", PeriodicSystem.getName(6));
		assertEquals(27, PeriodicSystem.getAtomicNumber("Co"));
		// symbols are case sensitive; an alias that is no symbol gives -1
		assertEquals(-1, PeriodicSystem.getAtomicNumber("CO"));
		assertEquals(-1, PeriodicSystem.getAtomicNumber("R1"));
		assertEquals("", PeriodicSystem.getSymbol(0));
		// With a mass number, hydrogen 2 reads as "D", while carbon 13 keeps the plain symbol.
		assertEquals("D", PeriodicSystem.getSymbol(1, 2));
		assertEquals("C", PeriodicSystem.getSymbol(6, 13));
		// Symbol and number convert back and forth for every element from 1 to LAST_ELEMENT.
		for (int z = 1; z <= PeriodicSystem.LAST_ELEMENT; ++z) {
			assertEquals(z, PeriodicSystem.getAtomicNumber(PeriodicSystem.getSymbol(z)));
		}
	}

	@Test
	void massesAndIsotopes() {
		assertEquals(12.011, PeriodicSystem.getMass(6), 1e-9);
		// With a mass number, the isotope's mass is returned; mass number 0 gives the same value
		// as the plain element mass.
		assertEquals(13.00335, PeriodicSystem.getMass(6, 13), 1e-5);
		assertEquals(PeriodicSystem.getMass(8), PeriodicSystem.getMass(8, 0), 0);
		assertEquals(35, PeriodicSystem.getMostFrequentIsotope(17));
		assertEquals(226, PeriodicSystem.getMostFrequentIsotope(88));
		assertEquals(1.007825, PeriodicSystem.getMonoisotopicMass(1), 1e-6);
		assertEquals(PeriodicSystem.ISOTOPE_STABLE, PeriodicSystem.getIsotopeType(1, 2));
		assertEquals(PeriodicSystem.ISOTOPE_RADIOACTIVE, PeriodicSystem.getIsotopeType(6, 14));
		assertEquals(PeriodicSystem.ISOTOPE_UNKNOWN, PeriodicSystem.getIsotopeType(6, 20));
		// every element has a known isotope at or above its atomic number
		// (GraphInvariants steps up from Z until one is found)
		for (int z = 1; z <= PeriodicSystem.LAST_ELEMENT; ++z) {
			int[] iso = PeriodicSystem.getIsotopes(z);
			assertTrue(iso.length > 0 && iso[iso.length - 1] >= z, "element " + z);
		}
		// natural abundances add up to 100% where the element occurs in nature
		double sum = 0;
		// The percentages of all isotopes of element 50 must sum to 100 within 0.05.
		for (int m : PeriodicSystem.getIsotopes(50)) {
			sum += PeriodicSystem.getAbundance(50, m);
		}
		assertEquals(100, sum, 0.05);
	}

	@Test
	void valences() {
		assertArrayEquals(new int[] {4}, PeriodicSystem.getValences(6));
		// Sulfur's valences come in ascending order.
		assertArrayEquals(new int[] {2, 4, 6}, PeriodicSystem.getValences(16));
		assertEquals(3, PeriodicSystem.getValence(15, 0));
		// a charged main group atom takes the valences of its isoelectronic neighbour
		assertArrayEquals(new int[] {4}, PeriodicSystem.getValences(7, 1));
		assertArrayEquals(new int[] {1}, PeriodicSystem.getValences(8, -1));
		assertArrayEquals(new int[] {3}, PeriodicSystem.getValences(6, -1));
		assertArrayEquals(new int[] {3, 5}, PeriodicSystem.getValences(16, 1));
		// metals keep their own valences whatever the charge
		assertArrayEquals(PeriodicSystem.getValences(26), PeriodicSystem.getValences(26, 2));
		assertEquals(5, PeriodicSystem.getValenceElectronCount(7));
	}

	@Test
	void classesAndRadii() {
		assertTrue(PeriodicSystem.isAlkaliMetal(11));
		assertFalse(PeriodicSystem.isAlkaliMetal(1));
		assertTrue(PeriodicSystem.isAlkalineEarthMetal(20));
		assertTrue(PeriodicSystem.isMetalloid(14));
		assertTrue(PeriodicSystem.isTransitionMetal(26));
		// Element 57 is a metal but not a transition metal. Element 13 counts as a metal, and
		// element 14, a metalloid, does not.
		assertFalse(PeriodicSystem.isTransitionMetal(57));
		assertTrue(PeriodicSystem.isMetal(57));
		assertTrue(PeriodicSystem.isMetal(13));
		assertFalse(PeriodicSystem.isMetal(14));
		assertFalse(PeriodicSystem.isMetal(6));
		assertEquals(0.76, PeriodicSystem.getCovalentRadius(6), 1e-9);
		assertEquals(1.70, PeriodicSystem.getVanDerWaalsRadius(6), 1e-9);
		assertEquals(3.98, PeriodicSystem.getElectronegativity(9), 1e-9);
		// An atomic number past the table gives 0 rather than an exception.
		assertEquals(0, PeriodicSystem.getVanDerWaalsRadius(200), 0);
	}
}
