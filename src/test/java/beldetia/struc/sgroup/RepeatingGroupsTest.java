/*
 * Tests two repeating-unit groups on small chains built with atom(). A structural repeating unit
 * over two bonded carbons gains star atoms on its open ends and loses them again. A multiple group
 * over the middle carbon of C-C-O expands into chained copies and contracts back to the original
 * atoms and bonds.
 */
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RepeatingGroupsTest {

    /**
     * Places the atom at (x, 0, 0), so bond lengths follow directly from the x spacing.
     */
    private static MolAtom atom(Molecule m, int z, double x) {
        MolAtom a = new MolAtom(z, x, 0, 0);
        m.add(a);
        return a;
    }

    @Test
    void polymerUnitGetsStarAtomsAtItsOpenEnds() {
        Molecule m = new Molecule();
        MolAtom c1 = atom(m, 6, 0);
        MolAtom c2 = atom(m, 6, 1.54);
        m.add(new MolBond(c1, c2));
        RepeatingUnitSgroup sru = new RepeatingUnitSgroup(m, "hh", Sgroup.ST_SRU);
        m.setSgroupParent(c1, sru, true);
        m.setSgroupParent(c2, sru, true);
        // The superscript given at construction is kept; the subscript, never set here, reads n.
        assertEquals("hh", sru.getSuperscript());
        assertEquals("n", sru.getSubscript());

        // Each carbon is an inner crossing atom and gets one star atom, so 2 + 2 = 4 atoms.
        sru.addStarAtoms();
        assertEquals(4, m.getAtomCount());
        MolBond[] xb = sru.findCrossingBonds();
        assertEquals(2, xb.length);
        MolAtom[] inner = sru.getCrossingAtoms(xb);
        assertNotSame(inner[0], inner[1]);
        for (MolBond b : xb) {
            assertEquals(RepeatingUnitSgroup.STAR_ATNO,
                    (sru.hasAtom(b.getAtom1()) ? b.getAtom2() : b.getAtom1()).getAtno());
            // Each crossing bond joins an inner atom to a star atom at the same 1.54 spacing as
            // the unit's own bond.
            assertEquals(1.54, b.getLength(), 1e-6);
        }
        assertFalse(sru.containsLadderTypePolymer());

        sru.removeStarAtoms();
        assertEquals(2, m.getAtomCount());
    }

    @Test
    void multipleGroupExpandsToChainedCopies() {
        // CH3-[CH2]-OH with the CH2 unit standing for 3 copies
        Molecule m = new Molecule();
        MolAtom c0 = atom(m, 6, 0);
        MolAtom c1 = atom(m, 6, 1.54);
        MolAtom o = atom(m, 8, 3.08);
        m.add(new MolBond(c0, c1));
        m.add(new MolBond(c1, o));
        MultipleSgroup mul = new MultipleSgroup(m, false);
        mul.setRepeatingUnitAtom(c1, true);
        mul.setMultiplier(3);
        assertEquals("3", mul.getSubscript());

        // Three copies of the CH2 unit add two carbons: 3 + 2 = 5 atoms and 4 bonds in one chain,
        // giving C4H10O.
        assertTrue(mul.expand(0));
        assertTrue(mul.isExpanded());
        assertEquals(5, m.getAtomCount());
        assertEquals(4, m.getBondCount());
        assertEquals("C4H10O", m.getFormula());
        assertEquals(1, o.getBondCount());
        // O is now bonded to the last copy, not to the original c1.
        assertNotSame(c1, o.getBond(0).getOtherAtom(o));

        // Contraction removes the copies and bonds O to c1 again.
        mul.contract(0);
        assertFalse(mul.isExpanded());
        assertEquals(3, m.getAtomCount());
        assertEquals(2, m.getBondCount());
        assertSame(c1, o.getBond(0).getOtherAtom(o));
    }
}
