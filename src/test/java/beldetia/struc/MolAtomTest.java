package beldetia.struc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Valence rules and implicit hydrogens of atoms from the element data.
 */
class MolAtomTest {

    /** An atom with the given charge bound to carbons by bonds of the given types. */
    private static MolAtom atom(int atno, int charge, int... bondTypes) {
        // Each bond goes to a fresh carbon, so only the bond types and the charge vary.
        MoleculeGraph m = new MoleculeGraph();
        MolAtom a = new MolAtom(atno);
        a.setCharge(charge);
        m.add(a);
        for (int t : bondTypes) {
            MolAtom c = new MolAtom(6);
            m.add(c);
            m.add(new MolBond(a, c, t));
        }
        // Run once all bonds exist, so the hydrogen count reflects every bond.
        a.valenceCheck();
        return a;
    }

    @Test
    void implicitHydrogensOfNeutralAtoms() {
        assertEquals(4, atom(6, 0).getImplicitHcount());
        assertEquals(3, atom(7, 0).getImplicitHcount());
        assertEquals(2, atom(8, 0).getImplicitHcount());
        assertEquals(1, atom(17, 0).getImplicitHcount());
        // A double bond uses 2 of carbon's 4 valences, which leaves 2 H.
        assertEquals(2, atom(6, 0, MolBond.DOUBLE).getImplicitHcount());
        assertEquals(0, atom(7, 0, MolBond.TRIPLE).getImplicitHcount());
    }

    @Test
    void chargeShiftsTheValence() {
        // The charge changes the allowed valence: N+ 4, O- 1, C- 3, Na+ 0.
        assertEquals(4, atom(7, 1).getImplicitHcount());  // ammonium
        assertEquals(1, atom(8, -1).getImplicitHcount()); // hydroxide
        assertEquals(3, atom(6, -1).getImplicitHcount()); // methanide
        assertEquals(0, atom(11, 1).getImplicitHcount()); // sodium ion
    }

    @Test
    void higherValencesOfThirdRowElements() {
        // S with a double and a single bond takes valence 4
        assertEquals(1, atom(16, 0, MolBond.DOUBLE, MolBond.SINGLE).getImplicitHcount());
        // P with four bonds takes valence 5 (as in a secondary phosphine oxide)
        assertEquals(1, atom(15, 0, MolBond.DOUBLE, MolBond.SINGLE, MolBond.SINGLE).getImplicitHcount());
        // Three double bonds (6) match an allowed sulfur valence, so there is no error.
        assertFalse(atom(16, 0, MolBond.DOUBLE, MolBond.DOUBLE, MolBond.DOUBLE).hasValenceError());
    }

    @Test
    void aromaticBondsCountWithOneDoubleBondIfTheValenceAllows() {
        // benzene carbon: 1 H; pyridine nitrogen: none
        assertEquals(1, atom(6, 0, MolBond.AROMATIC, MolBond.AROMATIC).getImplicitHcount());
        assertEquals(0, atom(7, 0, MolBond.AROMATIC, MolBond.AROMATIC).getImplicitHcount());
        // N-methylpyrrole nitrogen: three bonds, no valence error
        MolAtom n = atom(7, 0, MolBond.AROMATIC, MolBond.AROMATIC, MolBond.SINGLE);
        assertFalse(n.hasValenceError());
        assertEquals(0, n.getImplicitHcount());
    }

    @Test
    void valenceErrorsAndExceptions() {
        // Three bonds exceed neutral oxygen's valence, while O+ allows three.
        assertTrue(atom(8, 0, MolBond.SINGLE, MolBond.SINGLE, MolBond.SINGLE).hasValenceError());
        assertFalse(atom(8, 1, MolBond.SINGLE, MolBond.SINGLE, MolBond.SINGLE).hasValenceError());
        // Bond orders 2 + 2 + 1 = 5 exceed what neutral nitrogen allows.
        assertTrue(atom(7, 0, MolBond.DOUBLE, MolBond.DOUBLE, MolBond.SINGLE).hasValenceError());
        MolAtom radical = atom(6, 0);
        // A monovalent radical takes one valence: 4 - 1 = 3 H.
        radical.setRadical(MolAtom.RAD1);
        assertEquals(3, radical.getImplicitHcount());
        // transition metals get no implicit hydrogens
        assertEquals(0, atom(26, 0).getImplicitHcount());
        MolAtom fixed = atom(6, 0);
        // A set hydrogen count overrides the computed one.
        fixed.setImplicitHcount(1);
        assertEquals(1, fixed.getImplicitHcount());
    }

    /** A ring of the given elements joined by aromatic bonds. */
    private static MoleculeGraph aromaticRing(int... atnos) {
        MoleculeGraph m = new MoleculeGraph();
        for (int z : atnos) {
            m.add(new MolAtom(z));
        }
        for (int i = 0; i < atnos.length; i++) {
            // The modulo closes the ring by bonding the last atom back to the first.
            m.add(new MolBond(m.getAtom(i), m.getAtom((i + 1) % atnos.length), MolBond.AROMATIC));
        }
        return m;
    }

    @Test
    void aromaticAtomsCountHydrogensFromTheKekuleStructure() {
        // pyrrole N keeps its H, pyridine N has none, thiophene S none
        MolAtom pyrroleN = aromaticRing(7, 6, 6, 6, 6).getAtom(0);
        assertEquals(1, pyrroleN.getImplicitHcount());
        assertEquals(3, pyrroleN.getValence());
        assertEquals(0, aromaticRing(7, 6, 6, 6, 6, 6).getAtom(0).getImplicitHcount());
        assertEquals(0, aromaticRing(16, 6, 6, 6, 6).getAtom(0).getImplicitHcount());
        // imidazole: one of the two nitrogens carries the H
        MoleculeGraph im = aromaticRing(7, 6, 7, 6, 6);
        assertEquals(1, im.getAtom(0).getImplicitHcount() + im.getAtom(2).getImplicitHcount());
        // a benzene carbon counts one double bond: valence 4
        MolAtom c = aromaticRing(6, 6, 6, 6, 6, 6).getAtom(0);
        // Twice the bond-order sum: one double plus one single gives 3, doubled 6, plus 2 * 1 H =
        // 8, i.e. valence 4.
        assertEquals(8, c.twicesumbonds(true, false) + 2 * c.getImplicitHcount());
    }

    @Test
    void atomSymbolIsTheBracketAtomForSmilesOrALabel() {
        MolAtom n = atom(7, 1);
        assertEquals("[NH4+]", n.getAtomSymbol(1, 0, null, null));
        n.setMassno(15);
        n.setAtomMap(3);
        // The atom map number sits in the flag bits under MAP_MASK, starting at bit 18.
        assertEquals(3, (n.getFlags() & MolAtom.MAP_MASK) >> 18);
        // The map number is written from the map bits passed in the second argument.
        assertEquals("[15NH4+:3]", n.getAtomSymbol(1, n.getFlags() & MolAtom.MAP_MASK, null, null));
        // display labels: plain for painting, with mass and hydrogens for -1
        assertEquals("N", n.getAtomSymbol(0, 0, null, null));
        assertEquals("15NH4", n.getAtomSymbol(1, -1, null, null));
        // parity bits 1 and 2 give @ and @@
        MolAtom c = atom(6, 0, MolBond.SINGLE, MolBond.SINGLE, MolBond.SINGLE);
        assertEquals("[C@H]", c.getAtomSymbol(1, 1, null, null));
        assertEquals("[C@@H]", c.getAtomSymbol(1, 2, null, null));
        // aromatic atoms are lower case; SMARTS writes the query properties
        assertEquals("[nH]", aromaticRing(7, 6, 6, 6, 6).getAtom(0).getAtomSymbol(1, 0, null, null));
        c.setQProp("X", 4);
        // Format 17 writes SMARTS. The X4 query property follows the implicit-H atom after ';'.
        assertEquals("[CH;X4]", c.getAtomSymbol(17, 0, null, null));
        c.setQuerystr("C;R");
        // A query string replaces the generated text: no H count and no X4.
        assertEquals("[C;R]", c.getAtomSymbol(17, 0, null, null));
    }

    @Test
    void paritySignOfPermutations() {
        // +1 for an even permutation and -1 for an odd one. 4,3,2,1 takes two swaps, so it is
        // even. A repeated value gives 0.
        assertEquals(1, MolAtom.paritySign(1, 2, 3, 4));
        assertEquals(-1, MolAtom.paritySign(2, 1, 3, 4));
        assertEquals(1, MolAtom.paritySign(4, 3, 2, 1));
        assertEquals(0, MolAtom.paritySign(1, 1, 3, 4));
    }
}
