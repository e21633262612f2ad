/*
 * Tests the Molecule structure class, mostly on small carbon chains built by a helper. The tests
 * cover deep cloning with data groups and properties, and 2D and 3D coordinate cleaning: bond
 * lengths, overlaps, tetrahedral shape and kept stereo. They also cover SMILES and molfile export,
 * partial cleaning with fixed atoms, splitting into fragments, formula and charge, ring shape, and
 * how multicenter and mixture groups count fragments. The 3D checks use the vector helpers on
 * DPoint3 at the class's middle. Each test builds its own molecules, so no state is shared between
 * tests.
 */
package beldetia.struc;

import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static beldetia.struc.StereoConstants.*;

class MoleculeTest {

    /** A chain of carbons (optionally closed to a ring) with the last one bonded to an oxygen. */
    private static Molecule chain(int n, boolean ring, boolean oxygen) {
        Molecule m = new Molecule();
        MolAtom prev = null;
        MolAtom first = null;
        // Each new atom is bonded to the previous one, so n atoms give n-1 bonds; chain(3, ...)
        // gives C0-C1-C2 with bonds 0 and 1.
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
        // Closing the ring bonds the last carbon back to the first, so a ring of n carbons has n
        // bonds.
        if (ring) {
            m.add(new MolBond(prev, first));
        }
        // The oxygen is added after all carbons, so its index is n; in chain(3, false, true) it is
        // atom 3 and bond 2 links it.
        if (oxygen) {
            MolAtom o = new MolAtom(8);
            m.add(o);
            m.add(new MolBond(prev, o));
        }
        return m;
    }

    @Test
    void cloneMoleculeIsADeepCopyWithGroupsAndProperties() {
        // Propanol skeleton: carbons 0 to 2, oxygen 3, three bonds; the data group below holds
        // only the oxygen.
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
        // Distinct atom objects show the atoms are copied, and the copied group must point at the
        // copied molecule and the copied oxygen, not the originals.
        assertNotSame(m.getAtom(0), c.getAtom(0));
        DataSgroup cd = (DataSgroup) c.getSgroup(0);
        assertNotSame(d, cd);
        assertSame(c, cd.getParentMolecule());
        assertEquals("15.5", cd.getData());
        assertSame(c.getAtom(3), cd.getAtom(0));

        // Changing the copy's property and group data, and removing its grouped oxygen, must leave
        // the original's property, data, group count and group member unchanged.
        c.setProperty("source", "changed");
        cd.setData("16.0");
        cd.addDataLine("in water");
        c.removeAtom(3);
        assertEquals("test", m.getProperty("source"));
        assertEquals("15.5", d.getData());
        assertEquals(1, m.getSgroupCount());
        assertSame(m.getAtom(3), d.getAtom(0));
    }

    @Test
    void clean2DGivesBondLengthsNearStandardAndNoOverlaps() {
        // Six-ring with an oxygen gives 7 atoms and 7 bonds; the fused propane adds a second
        // fragment, 10 atoms and 9 bonds in all.
        Molecule m = chain(6, true, true);      // phenol skeleton
        m.fuse(chain(3, false, false));          // and a separate propane
        m.clean(2, null);
        assertEquals(2, m.getDim());
        for (int i = 0; i < m.getBondCount(); i++) {
            // Every bond must land within 0.05 of 1.54 and every atom pair more than 1.0 apart,
            // which also requires the two fragments to be laid out apart.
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
    void clean3DGivesSp3GeometryThroughTheModellingEmbedding() {
        // Carbon 0 is bonded to oxygen 1; the loop then adds carbons 2 to 4, each bonded to atom
        // 0.
        Molecule m = chain(1, false, true);     // tert-butanol: a carbon with three methyls
        for (int i = 0; i < 3; i++) {
            MolAtom c = new MolAtom(6);
            m.add(c);
            m.add(new MolBond(m.getAtom(0), c));
        }
        m.clean(3, null);
        assertEquals(3, m.getDim());
        for (int i = 0; i < m.getBondCount(); i++) {
            assertEquals(1.5, m.getBond(i).getLength(), 0.12, "bond " + i);
        }
        DPoint3 c = m.getAtom(0).getLocation();
        DPoint3 a = m.getAtom(2).getLocation(), b = m.getAtom(3).getLocation(), d = m.getAtom(4).getLocation();
        // Angle between two methyl directions seen from the centre, from cos θ =
        // (a-c)·(b-c)/(|a-c||b-c|); it must be within 8 degrees of tetrahedral.
        double ang = Math.toDegrees(Math.acos(dot(sub(a, c), sub(b, c)) / (len(sub(a, c)) * len(sub(b, c)))));
        assertEquals(109.5, ang, 8);
        // the centre lies out of the plane of three of its neighbours
        DPoint3 n = cross(sub(b, a), sub(d, a));
        // n is the normal of the plane through the three methyls, so |n·(c-a)|/|n| is the centre's
        // distance from that plane; a flat centre would give 0.
        assertTrue(Math.abs(dot(n, sub(c, a))) / len(n) > 0.3);
    }

    /** Cleaning keeps the stereo centres (wedges in 2D, coordinates in 3D) and cis double bonds. */
    @Test
    void cleanKeepsTheStereo() throws Exception {
        // The same stereo check runs after a 2D clean and after a 3D clean.
        for (int dim = 2; dim <= 3; dim++) {
            // With atoms and bonds in SMILES order, atoms 1 and 3 are the stereo centres, and bond
            // 6 is the double bond C6=C7 with outer neighbours 5 and 8.
            Molecule m = beldetia.formats.MolImporter.importMol("C[C@H](N)[C@@H](O)C/C=C\\C");
            m.clean(dim, null);
            assertEquals(CHIRALITY_S, m.getChirality(1), "dim " + dim);
            assertEquals(CHIRALITY_S, m.getChirality(3), "dim " + dim);
            // CTUMASK keeps only the cis/trans part of the getStereo2 result for the double bond's
            // outer atoms 5 and 8.
            assertEquals(CIS, m.getStereo2(m.getBond(6), m.getAtom(5), m.getAtom(8), false) & CTUMASK);
        }
    }

    private static DPoint3 sub(DPoint3 p, DPoint3 q) {
        return new DPoint3(p.x - q.x, p.y - q.y, p.z - q.z);
    }

    private static double len(DPoint3 p) {
        return Math.sqrt(dot(p, p));
    }

    private static double dot(DPoint3 p, DPoint3 q) {
        return p.x * q.x + p.y * q.y + p.z * q.z;
    }

    /**
     * Its length is twice the area of the triangle spanned by p and q, so it serves as the plane
     * normal above.
     */
    private static DPoint3 cross(DPoint3 p, DPoint3 q) {
        return new DPoint3(p.y * q.z - p.z * q.y, p.z * q.x - p.x * q.z, p.x * q.y - p.y * q.x);
    }

    /**
     * SMILES bracket atoms (charge with hydrogens, aromatic NH, parity, map) survive export,
     * also through a molfile; one-line formats come without a line end; binary and object
     * export.
     */
    @Test
    void smilesExportThroughTheFormatRegistry() throws Exception {
        // Each string is already in the form the exporter writes, so a SMILES export must give it
        // back unchanged and without a line end.
        for (String s : new String[] {"[NH4+]", "c1cc[nH]c1", "C[C@H](N)O", "[CH3:1][OH:2]"}) {
            Molecule m = beldetia.formats.MolImporter.importMol(s);
            assertEquals(s, m.toFormat("smiles"));
            if (s.indexOf('@') < 0) {  // a molfile without coordinates has no stereo
                assertEquals(s, beldetia.formats.MolImporter.importMol(m.toFormat("mol")).toFormat("smiles"));
            }
        }
        Molecule m = beldetia.formats.MolImporter.importMol("CCO");
        // A molfile ends with the M  END line plus its newline, while the object and binary SMILES
        // exports keep a trailing newline.
        assertTrue(m.toFormat("mol").endsWith("M  END\n"));
        assertEquals("CCO\n", m.toObject("smiles"));
        assertArrayEquals("CCO\n".getBytes(), m.toBinFormat("smiles"));
    }

    @Test
    void partialCleanKeepsTheFixedAtoms() {
        // Atoms 0 and 1 are placed 1.54 apart and passed as fixed, so they must keep their exact x
        // while atoms 2 and 3 are laid out around them with bonds near 1.54.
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
        // Ethanol skeleton (3 atoms) fused with propane (3 atoms); atom a is kept to see which
        // fragment owns it afterwards.
        Molecule m = chain(2, false, true);
        Molecule other = chain(3, false, false);
        MolAtom a = other.getAtom(1);
        m.fuse(other);
        // The test expects the propane, fused last, in frags[1], and the atoms moved out of m
        // rather than copied, leaving m empty.
        Molecule[] frags = m.convertToFrags();
        assertEquals(2, frags.length);
        assertEquals(3, frags[0].getAtomCount());
        assertEquals(3, frags[1].getAtomCount());
        assertSame(frags[1], a.getParent());
        assertEquals(0, m.getAtomCount());
    }

    @Test
    void formulaChargeAndRingShape() {
        // Two carbons and an oxygen with implicit hydrogens give C2H6O; a -1 charge on the oxygen
        // (atom 2) takes one hydrogen away, giving C2H5O-.
        Molecule ethanol = chain(2, false, true);
        assertEquals("C2H6O", ethanol.getFormula());
        ethanol.getAtom(2).setCharge(-1);
        assertEquals("C2H5O-", ethanol.getFormula());
        assertEquals(-1, ethanol.getFormalCharge());

        Molecule ring = chain(6, true, false);
        // An all-carbon six-ring is symmetric; making atom 0 nitrogen breaks that.
        assertTrue(ring.isRing());
        assertTrue(ring.isSymmetric());
        ring.getAtom(0).setAtno(7);
        assertFalse(ring.isSymmetric());
        assertFalse(ethanol.isRing());
    }

    @Test
    void multicenterGroupJoinsFragmentsButMixtureDoesNot() {
        // Five-membered carbon ring plus an unbonded iron: two fragments until the group's central
        // atom is bonded to the iron.
        Molecule m = chain(5, true, false);      // cyclopentadienyl ring
        MolAtom fe = new MolAtom(26);
        m.add(fe);
        MulticenterSgroup mc = new MulticenterSgroup(m);
        for (int i = 0; i < 5; i++) {
            m.setSgroupParent(m.getAtom(i), mc, true);
        }
        // The central atom stands for the grouped ring; the coordination bond from iron to it
        // joins the two parts, so the fragment count is 1.
        mc.addCentralAtom();
        m.add(new MolBond(fe, mc.getCentralAtom(), MolBond.COORDINATION));
        assertEquals(1, m.getFragCount());
        assertSame(mc, m.findContainingMulticenterSgroup(mc.getCentralAtom()));

        // Two chains under one mixture group stay two fragments: the group alone does not join
        // them.
        Molecule mix = chain(2, false, false);
        mix.fuse(chain(3, false, false));
        Sgroup mixture = new Sgroup(mix, Sgroup.ST_MIXTURE);
        for (int i = 0; i < mix.getAtomCount(); i++) {
            mix.setSgroupParent(mix.getAtom(i), mixture, true);
        }
        assertEquals(2, mix.getFragCount());
    }
}
