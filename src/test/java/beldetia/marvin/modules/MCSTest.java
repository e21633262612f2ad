/*
 * Checks maximum common substructure search on molecules read from SMILES. With all common
 * substructures requested and a minimum size of 3, the first result must be the largest, matched
 * atoms must share elements, and sizes must not increase. Molecules sharing nothing of the minimum
 * size must give no result.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class MCSTest {

    private static Molecule smiles(String s) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(s, m);
        return m;
    }

    @Test
    void largestCommonSubstructureComesFirstAndMatchesElements() throws Exception {
        Molecule a = smiles("OCCc1ccccc1");
        Molecule b = smiles("NCCc1ccccc1");
        MCS mcs = new MCS();
        mcs.setMolecules(a, null, b, null);
        mcs.setAllCS(true);
        mcs.setMinimumCommonSize(3);
        assertTrue(mcs.findFirst());
        // The common part is two chain carbons plus six ring atoms; the O and N ends differ.
        assertEquals(8, mcs.getCSSize(0));
        int[] cs = mcs.getCS(0);
        // cs[i] is the atom of b matched to atom i of a, or -1 when unmatched; atom 0 of a is the
        // oxygen.
        assertEquals(-1, cs[0]);
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] >= 0) {
                assertEquals(a.getAtom(i).getAtno(), b.getAtom(cs[i]).getAtno());
            }
        }
        for (int i = 1; i < mcs.getCSCount(); i++) {
            assertTrue(mcs.getCSSize(i) <= mcs.getCSSize(i - 1));
        }
    }

    @Test
    void noCommonSubstructureOfTheMinimumSize() throws Exception {
        MCS mcs = new MCS();
        mcs.setMolecules(smiles("CCC"), null, smiles("OO"), null);
        mcs.setMinimumCommonSize(2);
        // CCC and OO share no element, so not even a two-atom match exists.
        assertFalse(mcs.findFirst());
        assertEquals(0, mcs.getCSCount());
    }
}
