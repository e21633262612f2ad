package beldetia.struc;

import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MoleculeTest {

    /** A chain of carbons (optionally closed to a ring) with the last one bonded to an oxygen. */
    private static Molecule chain(int n, boolean ring, boolean oxygen) {
        Molecule m = new Molecule();
        MolAtom prev = null;
        MolAtom first = null;
        for (int i = 0; i < n; i++) {
            MolAtom a = new MolAtom(6);
            m.add(a);
            if (prev != null) {
                m.add(new MolBond(prev, a));
            } else {
                first = a;
            }
            prev = a;
        }
        if (ring) {
            m.add(new MolBond(prev, first));
        }
        if (oxygen) {
            MolAtom o = new MolAtom(8);
            m.add(o);
            m.add(new MolBond(prev, o));
        }
        return m;
    }

    @Test
    void cloneMoleculeIsADeepCopyWithGroupsAndProperties() {
        Molecule m = chain(3, false, true);
        m.setName("propanol");
        m.setProperty("source", "test");
        m.setPropertyObject("count", Integer.valueOf(3));
        DataSgroup d = new DataSgroup(m);
        d.setFieldName("pKa");
        d.setData("15.5");
        m.setSgroupParent(m.getAtom(3), d, true);

        Molecule c = m.cloneMolecule();
        assertEquals("propanol", c.getName());
        assertEquals("test", c.getProperty("source"));
        assertEquals(Integer.valueOf(3), c.getPropertyObject("count"));
        assertEquals(4, c.getAtomCount());
        assertEquals(3, c.getBondCount());
        assertNotSame(m.getAtom(0), c.getAtom(0));
        DataSgroup cd = (DataSgroup) c.getSgroup(0);
        assertNotSame(d, cd);
        assertSame(c, cd.getParentMolecule());
        assertEquals("15.5", cd.getData());
        assertSame(c.getAtom(3), cd.getAtom(0));

        c.setProperty("source", "changed");
        c.removeAtom(3);
        assertEquals("test", m.getProperty("source"));
        assertEquals(1, m.getSgroupCount());
        assertSame(m.getAtom(3), d.getAtom(0));
    }

    @Test
    void clean2DGivesBondLengthsNearStandardAndNoOverlaps() {
        Molecule m = chain(6, true, true);      // phenol skeleton
        m.fuse(chain(3, false, false));          // and a separate propane
        m.clean(2, null);
        assertEquals(2, m.getDim());
        for (int i = 0; i < m.getBondCount(); i++) {
            assertEquals(1.54, m.getBond(i).getLength(), 0.05, "bond " + i);
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int j = i + 1; j < m.getAtomCount(); j++) {
                MolAtom a = m.getAtom(i);
                MolAtom b = m.getAtom(j);
                double d = Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
                assertTrue(d > 1.0, "atoms " + i + " and " + j + " overlap: " + d);
            }
        }
    }

    @Test
    void partialCleanKeepsTheFixedAtoms() {
        Molecule m = chain(4, false, false);
        m.getAtom(0).setXYZ(10, 10, 0);
        m.getAtom(1).setXYZ(11.54, 10, 0);
        assertTrue(m.partialClean(2, new int[] {0, 1}, null));
        assertEquals(10, m.getAtom(0).getX(), 1e-9);
        assertEquals(11.54, m.getAtom(1).getX(), 1e-9);
        assertEquals(1.54, m.getBond(2).getLength(), 0.05);
        assertEquals(1.54, m.getBond(1).getLength(), 0.05);
    }

    @Test
    void convertToFragsMovesTheAtoms() {
        Molecule m = chain(2, false, true);
        Molecule other = chain(3, false, false);
        MolAtom a = other.getAtom(1);
        m.fuse(other);
        Molecule[] frags = m.convertToFrags();
        assertEquals(2, frags.length);
        assertEquals(3, frags[0].getAtomCount());
        assertEquals(3, frags[1].getAtomCount());
        assertSame(frags[1], a.getParent());
        assertEquals(0, m.getAtomCount());
    }

    @Test
    void formulaChargeAndRingShape() {
        Molecule ethanol = chain(2, false, true);
        assertEquals("C2H6O", ethanol.getFormula());
        ethanol.getAtom(2).setCharge(-1);
        assertEquals("C2H5O-", ethanol.getFormula());
        assertEquals(-1, ethanol.getFormalCharge());

        Molecule ring = chain(6, true, false);
        assertTrue(ring.isRing());
        assertTrue(ring.isSymmetric());
        ring.getAtom(0).setAtno(7);
        assertFalse(ring.isSymmetric());
        assertFalse(ethanol.isRing());
    }

    @Test
    void multicenterGroupJoinsFragmentsButMixtureDoesNot() {
        Molecule m = chain(5, true, false);      // cyclopentadienyl ring
        MolAtom fe = new MolAtom(26);
        m.add(fe);
        MulticenterSgroup mc = new MulticenterSgroup(m);
        for (int i = 0; i < 5; i++) {
            m.setSgroupParent(m.getAtom(i), mc, true);
        }
        mc.addCentralAtom();
        m.add(new MolBond(fe, mc.getCentralAtom(), MolBond.COORDINATION));
        assertEquals(1, m.getFragCount());
        assertSame(mc, m.findContainingMulticenterSgroup(mc.getCentralAtom()));

        Molecule mix = chain(2, false, false);
        mix.fuse(chain(3, false, false));
        Sgroup mixture = new Sgroup(mix, Sgroup.ST_MIXTURE);
        for (int i = 0; i < mix.getAtomCount(); i++) {
            mix.setSgroupParent(mix.getAtom(i), mixture, true);
        }
        assertEquals(2, mix.getFragCount());
    }
}
