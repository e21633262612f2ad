/*
 * Checks the formula, atom count and masses from ElementalAnalyser, covering dot-separated
 * fragments, an isotope label and an unknown symbol, which is rejected.
 */
package beldetia.calculations;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ElementalAnalyserTest {

    @Test
    void analysesFormulasWithFragmentsAndIsotopes() {
        ElementalAnalyser ea = new ElementalAnalyser();
        ea.setMolecule("OH2.C2H6O");
        assertEquals("C2H8O2", ea.formula());
        // Water's 3 atoms plus ethanol's 9 give 12.
        assertEquals(12, ea.atomCount());
        assertEquals(64.08, ea.mass(), 0.01);

        ea.setMolecule("[13C]H4");
        assertEquals("[13C]H4", ea.formula());
        assertEquals(17.035, ea.exactMass(), 0.001);

        assertThrows(IllegalArgumentException.class, () -> ea.setMolecule("C2Xx"));
    }
}
