/*
 * Builds a Markush-style molecule in markush(): a three-atom root chain ending in an R-group atom
 * numbered 1, plus one-atom member fragments registered under ids 2 and 1. The first test checks
 * how definitions are ordered and indexed. It also checks how a member atom's id maps back to
 * definition and member indexes, and that the graph union appends member atoms after the root. The
 * second test checks that cloning copies members deeply, and what getSimplifiedMolecule returns
 * with and without definitions.
 */
package beldetia.struc;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class RgMoleculeTest {

    /** Benzene-like root C-C-R1 with R1 = {methyl, hydroxy} and R2 = {chloro}. */
    private static RgMolecule markush() {
        RgMolecule rg = new RgMolecule();
        MolAtom c0 = new MolAtom(6);
        MolAtom c1 = new MolAtom(6);
        MolAtom r = new MolAtom(MolAtom.RGROUP);
        r.setRgroup(1);
        rg.add(c0);
        rg.add(c1);
        rg.add(r);
        rg.add(new MolBond(c0, c1));
        rg.add(new MolBond(c1, r));
        // Id 2 is registered before id 1, yet the assertions below expect definition index 0 to
        // hold id 1.
        rg.addRgroup(2, member(17));
        rg.addRgroup(1, member(6));
        rg.addRgroup(1, member(8));
        return rg;
    }

    /**
     * Each member is a single atom carrying attachment point 1.
     */
    private static Molecule member(int atno) {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(atno);
        a.setAttach(1);
        m.add(a);
        return m;
    }

    @Test
    void definitionsAndMemberIds() {
        RgMolecule rg = markush();
        // Only the three root atoms count; member atoms are not included here.
        assertEquals(3, rg.getAtomCount());
        assertSame(rg.getRoot().getAtom(2), rg.getAtom(2));
        assertEquals(2, rg.getRgroupCount());
        assertEquals(1, rg.getRgroupId(0));
        assertEquals(0, rg.findRgroupIndex(1));
        assertEquals(-1, rg.findRgroupIndex(3));
        assertEquals(2, rg.getRgroupMemberCount(0));

        MolAtom oxygen = rg.getRgroupMember(0, 1).getAtom(0);
        // The id encodes both the definition index and the member index; for oxygen (definition 0,
        // member 1) it decodes to 0 and 1.
        long id = rg.getRgroupMemberID(oxygen);
        assertEquals(0, rg.getRgroupIndex(id));
        assertEquals(1, rg.getRgroupMemberIndex(id));
        assertEquals(1, rg.rgroupIdOf(oxygen));
        assertEquals(-1, rg.rgroupIdOf(rg.getAtom(0)));
        assertSame(rg, rg.getRgroupMember(1, 0).getParent());

        MoleculeGraph union = rg.getGraphUnion();
        // The union holds 3 root atoms plus one atom from each of the three members. Root atoms
        // come first, then members in definition order, so oxygen (second member of R1) lands at
        // index 3 + 1 = 4.
        assertEquals(6, union.getAtomCount());
        assertSame(oxygen, union.getAtom(4));

        Set<MolAtom> set = new HashSet<MolAtom>();
        set.add(oxygen);
        assertTrue(rg.hasRgroupContainedBy(set));
    }

    @Test
    void cloneCopiesRootAndMembers() {
        RgMolecule rg = markush();
        RgMolecule c = rg.cloneMolecule();
        assertEquals(3, c.getAtomCount());
        assertEquals(2, c.getRgroupCount());
        // Members are copied, not shared, while keeping their atom numbers.
        assertNotSame(rg.getRgroupMember(0, 0), c.getRgroupMember(0, 0));
        assertEquals(8, c.getRgroupMember(0, 1).getAtom(0).getAtno());
        // Removing an atom from the clone's root must leave the original's three atoms untouched.
        c.getRoot().removeAtom(0);
        assertEquals(3, rg.getAtomCount());

        RgMolecule single = new RgMolecule();
        single.add(new MolAtom(6));
        // With no R-group definitions the simplified form is the root molecule itself; with
        // definitions the RgMolecule returns itself.
        assertSame(single.getRoot(), single.getSimplifiedMolecule());
        assertSame(rg, rg.getSimplifiedMolecule());
    }
}
