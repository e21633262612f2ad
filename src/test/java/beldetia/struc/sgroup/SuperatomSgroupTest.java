/*
 * Tests a superatom group over the carboxyl of acetic acid, built by aceticAcid(). It returns the
 * molecule, the group, the methyl carbon, the carboxyl carbon and the bond between them.
 * Contracting replaces the three group atoms with one superatom that takes over the crossing bond.
 * Expanding puts the atoms back and reattaches that same bond object. Further tests check that a
 * moved superatom shifts the expanded atoms, molecule-level contract, expand and ungroup,
 * independence of a cloned contracted molecule, and that deleting the superatom deletes the group.
 */
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SuperatomSgroupTest {

    /** Acetic acid CH3-C(=O)-OH with the carboxyl as "COOH" superatom group. */
    private static Object[] aceticAcid() {
        Molecule m = new Molecule();
        MolAtom c0 = new MolAtom(6, 0, 0, 0);
        MolAtom c1 = new MolAtom(6, 1.54, 0, 0);
        MolAtom o2 = new MolAtom(8, 2.31, 1.33, 0);
        MolAtom o3 = new MolAtom(8, 2.31, -1.33, 0);
        m.add(c0);
        m.add(c1);
        m.add(o2);
        m.add(o3);
        MolBond b01 = new MolBond(c0, c1);
        m.add(b01);
        m.add(new MolBond(c1, o2, MolBond.DOUBLE));
        m.add(new MolBond(c1, o3));
        SuperatomSgroup sg = new SuperatomSgroup(m);
        sg.setSubscript("COOH");
        for (MolAtom a : new MolAtom[] {c1, o2, o3}) {
            m.setSgroupParent(a, sg, true);
        }
        // Marks c1, the atom joined to c0 across the group border, as the group's attachment
        // point.
        c1.setAttach(1);
        return new Object[] {m, sg, c0, c1, b01};
    }

    @Test
    void contractThenExpandRestoresTheStructure() {
        Object[] o = aceticAcid();
        Molecule m = (Molecule) o[0];
        SuperatomSgroup sg = (SuperatomSgroup) o[1];
        MolAtom c0 = (MolAtom) o[2];
        MolAtom c1 = (MolAtom) o[3];
        MolBond b01 = (MolBond) o[4];
        assertSame(sg, m.getSgroup(0));

        // Contraction leaves c0 and the superatom (2 atoms, 1 bond), and b01 now ends at the
        // superatom instead of c1.
        sg.contract(0);
        assertTrue(sg.isContracted());
        assertEquals(2, m.getAtomCount());
        assertEquals(1, m.getBondCount());
        MolAtom sa = sg.getSuperAtom();
        assertTrue(m.indexOf(sa) >= 0);
        assertEquals("COOH", ((SgroupAtom) sa).getSymbol());
        assertSame(sa, b01.getOtherAtom(c0));
        // The attach atom is still the hidden c1. Its single attachment is already used by b01, so
        // the test expects no free legal attach atom.
        assertArrayEquals(new MolAtom[] {c1}, sg.getAttachAtoms());
        assertEquals(0, sg.getFreeLegalAttachAtoms().length);
        // The formula still counts the hidden atoms, giving C2H4O2 as for the expanded molecule.
        assertEquals("C2H4O2", m.getFormula());

        // Expansion takes the superatom out of the molecule and reconnects b01 to c1. c1 again has
        // 3 bonds, and exactly one bond crosses the group border.
        assertTrue(sg.expand(0));
        assertTrue(sg.isExpanded());
        assertEquals(4, m.getAtomCount());
        assertEquals(3, m.getBondCount());
        assertEquals(-1, m.indexOf(sa));
        assertSame(c1, b01.getOtherAtom(c0));
        assertSame(b01, c0.getBondTo(c1));
        assertEquals(3, c1.getBondCount());
        assertEquals(1, sg.findCrossingBonds().length);
    }

    @Test
    void movedSuperatomTakesItsAtomsAlongOnExpansion() {
        Object[] o = aceticAcid();
        Molecule m = (Molecule) o[0];
        SuperatomSgroup sg = (SuperatomSgroup) o[1];
        MolAtom c1 = (MolAtom) o[3];
        sg.contract(0);
        MolAtom sa = sg.getSuperAtom();
        // Contraction places the superatom at c1's position.
        assertEquals(c1.getX(), sa.getX(), 1e-9);
        // Moving the superatom by (+2, -1) moves c1 from (1.54, 0) to (3.54, -1) on expansion.
        sa.setXYZ(sa.getX() + 2, sa.getY() - 1, 0);
        sg.expand(0);
        assertEquals(3.54, c1.getX(), 1e-9);
        assertEquals(-1, c1.getY(), 1e-9);
    }

    @Test
    void moleculeLevelContractExpandAndUngroup() {
        Object[] o = aceticAcid();
        Molecule m = (Molecule) o[0];
        SuperatomSgroup sg = (SuperatomSgroup) o[1];
        // The molecule reports the group as contractable before contraction and expandable after
        // it, and finds it from its superatom.
        assertSame(sg, m.findContractableSgroup());
        assertTrue(m.contractSgroups());
        assertTrue(m.isExpandable(0));
        assertSame(sg, m.findExpandableSgroup());
        assertSame(sg, m.findSgroupOf(sg.getSuperAtom()));
        // Ungrouping removes the group and leaves all four atoms in expanded form.
        assertTrue(m.ungroupSgroups());
        assertEquals(0, m.getSgroupCount());
        assertEquals(4, m.getAtomCount());
    }

    @Test
    void cloneOfContractedMoleculeIsIndependent() {
        Object[] o = aceticAcid();
        Molecule m = (Molecule) o[0];
        SuperatomSgroup sg = (SuperatomSgroup) o[1];
        sg.contract(0);

        // The copy gets its own group, whose superatom sits at the same index and points back to
        // the copy's group.
        Molecule copy = m.cloneMolecule();
        SuperatomSgroup csg = (SuperatomSgroup) copy.getSgroup(0);
        assertNotSame(sg, csg);
        assertTrue(csg.isContracted());
        assertSame(csg.getSuperAtom(), copy.getAtom(m.indexOf(sg.getSuperAtom())));
        assertSame(csg, ((SgroupAtom) csg.getSuperAtom()).getSgroup());

        // Expanding the copy changes only the copy: the original stays contracted with 2 atoms,
        // and none of the copy's atoms belong to the original group.
        csg.expand(0);
        assertEquals(4, copy.getAtomCount());
        assertEquals(3, copy.getBondCount());
        assertEquals(2, m.getAtomCount());
        assertTrue(sg.isContracted());
        for (int i = 0; i < copy.getAtomCount(); i++) {
            assertFalse(sg.hasAtom(copy.getAtom(i)));
        }
    }

    @Test
    void removingTheSuperatomRemovesTheGroup() {
        Object[] o = aceticAcid();
        Molecule m = (Molecule) o[0];
        SuperatomSgroup sg = (SuperatomSgroup) o[1];
        sg.contract(0);
        // Removing the superatom drops the group and its hidden atoms with it, leaving only c0.
        m.removeAtom(sg.getSuperAtom());
        assertEquals(0, m.getSgroupCount());
        assertEquals(1, m.getAtomCount());
    }
}
