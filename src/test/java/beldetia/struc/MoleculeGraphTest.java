/*
 * Builds small molecules in code (rings, naphthalene, CHFClBr, 2-butene) and checks ring
 * perception, aromatization in both directions, graph invariants, parity and chirality, cis/trans,
 * copying, fusing, fragments and explicit hydrogens. Plain bond types 1, 2 and 4 are used as
 * single, double and aromatic, as the benzene assertions show.
 */
package beldetia.struc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Rings, aromatization, stereo parity, copying, fusing and fragments of the
 * molecule graph (through the SSSR, Aromata, GraphInvariants and Parity modules).
 */
class MoleculeGraphTest {

    /** A regular ring of n carbons (or the given elements) with the given bond types, in 2D. */
    static Molecule ring(int[] types, int[] atnos) {
        // The atoms sit on a circle of radius 1.54, so in a six-ring neighbours are also 1.54
        // apart. With atnos null every atom is carbon.
        int n = types.length;
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            double phi = 2 * Math.PI * i / n;
            a[i] = new MolAtom(atnos == null ? 6 : atnos[i], 1.54 * Math.cos(phi), 1.54 * Math.sin(phi), 0);
            m.add(a[i]);
        }
        // Bond i joins atom i to atom i+1 mod n, so the last bond closes the ring and bond order
        // matches the types array.
        for (int i = 0; i < n; i++) {
            m.add(new MolBond(a[i], a[(i + 1) % n], types[i]));
        }
        m.setDim(2);
        return m;
    }

    static int[] bondTypes(MoleculeGraph m) {
        int[] t = new int[m.getBondCount()];
        for (int i = 0; i < t.length; i++) {
            t[i] = m.getBond(i).getType();
        }
        return t;
    }

    /**
     * Alternating single and double bonds, with bond i taking entry i.
     */
    private static final int[] KEKULE = {1, 2, 1, 2, 1, 2};

    @Test
    void aromatizesBenzeneAndPyridineButNotCyclohexene() {
        Molecule benzene = ring(KEKULE, null);
        benzene.aromatize();
        assertArrayEquals(new int[] {4, 4, 4, 4, 4, 4}, bondTypes(benzene));
        assertEquals(1, benzene.getAtom(0).getImplicitHcount());

        Molecule pyridine = ring(KEKULE, new int[] {7, 6, 6, 6, 6, 6});
        pyridine.aromatize(MoleculeGraph.AROM_BASIC);
        assertArrayEquals(new int[] {4, 4, 4, 4, 4, 4}, bondTypes(pyridine));
        assertEquals(0, pyridine.getAtom(0).getImplicitHcount());

        // the pyrrole nitrogen keeps its hydrogen
        Molecule pyrrole = ring(new int[] {1, 2, 1, 2, 1}, new int[] {7, 6, 6, 6, 6});
        pyrrole.aromatize();
        assertArrayEquals(new int[] {4, 4, 4, 4, 4}, bondTypes(pyrrole));
        assertEquals(1, pyrrole.getAtom(0).getImplicitHcount());

        // With a single double bond the ring cannot be aromatic, and aromatize leaves every bond
        // type as it was.
        Molecule cyclohexene = ring(new int[] {2, 1, 1, 1, 1, 1}, null);
        cyclohexene.aromatize();
        assertArrayEquals(new int[] {2, 1, 1, 1, 1, 1}, bondTypes(cyclohexene));
    }

    @Test
    void dearomatizeGivesKekuleStructureWithSameHydrogens() {
        Molecule benzene = ring(KEKULE, null);
        benzene.aromatize();
        // Passing false dearomatizes. Bonds i and i+1 share an atom, so a sum of 3 means each atom
        // has one single and one double ring bond.
        benzene.aromatize(false);
        int[] t = bondTypes(benzene);
        for (int i = 0; i < t.length; i++) {
            assertEquals(3, t[i] + t[(i + 1) % t.length]);
            assertEquals(1, benzene.getAtom(i).getImplicitHcount());
        }
    }

    @Test
    void dearomatizeGivesEveryAtomOfAzuleneOneDoubleBond() {
        // A seven-ring of aromatic bonds, plus three new atoms that lead from atom 6 back to atom
        // 0 and form a fused five-ring. Each of the 10 atoms must end up with exactly one double
        // bond, and dearomatize returns true when that succeeds.
        Molecule m = ring(new int[] {4, 4, 4, 4, 4, 4, 4}, null);
        MolAtom prev = m.getAtom(6);
        for (int i = 0; i < 3; i++) {
            MolAtom a = new MolAtom(6, -2 - i, 1, 0);
            m.add(a);
            m.add(new MolBond(prev, a, 4));
            prev = a;
        }
        m.add(new MolBond(prev, m.getAtom(0), 4));
        assertTrue(m.dearomatize());
        for (int i = 0; i < m.getAtomCount(); i++) {
            int doubles = 0;
            for (int j = 0; j < m.getAtom(i).getBondCount(); j++) {
                doubles += m.getAtom(i).getBond(j).getType() == 2 ? 1 : 0;
            }
            assertEquals(1, doubles, "atom " + i);
        }
    }

    /** Naphthalene: a benzene ring with a second ring fused on the 0-1 bond. */
    static Molecule naphthalene() {
        // Four new atoms (indices 6 to 9) lead from atom 0 to atom 1, forming a second six-ring
        // that shares bond 0-1. The bond types continue the alternation, and the closing bond from
        // atom 9 to atom 1 is single.
        Molecule m = ring(KEKULE, null);
        MolAtom a0 = m.getAtom(0), a1 = m.getAtom(1);
        MolAtom prev = a0;
        int[] types = {1, 2, 1, 2};
        for (int i = 0; i < 4; i++) {
            MolAtom a = new MolAtom(6, 3 + i, -1, 0);
            m.add(a);
            m.add(new MolBond(prev, a, types[i]));
            prev = a;
        }
        m.add(new MolBond(prev, a1, 1));
        return m;
    }

    @Test
    void ringInformationOfNaphthalene() {
        Molecule m = naphthalene();
        int[][] sssr = m.getSSSR();
        assertEquals(2, sssr.length);
        assertEquals(6, sssr[0].length);
        assertEquals(6, sssr[1].length);
        // Atom 0 is a fusion atom, so it lies in both SSSR rings, and bond 0 is the shared ring
        // bond.
        assertEquals(2, m.getSSSRIdxesForAtoms()[0].length);
        assertTrue(m.isRingBond(0));
        assertEquals(6, m.getSmallestRingSizeForIdx()[9]);

        MolAtom tail = new MolAtom(8);
        m.add(tail);
        MolBond chain = new MolBond(m.getAtom(9), tail);
        m.add(chain);
        // After the oxygen is added, the ring data reflects it: the new bond is acyclic, and an
        // atom in no ring has smallest ring size 0.
        assertFalse(m.isRingBond(m.indexOf(chain)));
        assertEquals(0, m.getSmallestRingSizeForIdx()[m.indexOf(tail)]);
    }

    @Test
    void graphInvariantsSeeTheSymmetry() {
        Molecule m = naphthalene();
        int[] grinv = new int[m.getAtomCount()];
        // naphthalene has three kinds of atoms: fusion, alpha and beta carbons
        assertEquals(3, m.getGrinv(grinv, 0));
        assertEquals(grinv[0], grinv[1]);
    }

    /** CHFClBr in 2D with a wedge from C to F (flags of the bond). */
    static Molecule chiralCenter(int wedge) {
        // F lies along +x and Cl and Br at ±120°, and the wedge flag is ORed into the type of the
        // C-F bond.
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        MolAtom f = new MolAtom(9, 1.54, 0, 0);
        MolAtom cl = new MolAtom(17, -0.77, 1.33, 0);
        MolAtom br = new MolAtom(35, -0.77, -1.33, 0);
        m.add(c);
        m.add(f);
        m.add(cl);
        m.add(br);
        m.add(new MolBond(c, f, MolBond.SINGLE | wedge));
        m.add(new MolBond(c, cl));
        m.add(new MolBond(c, br));
        m.setDim(2);
        return m;
    }

    @Test
    void parityAndChiralityFromWedges() {
        Molecule up = chiralCenter(MolBond.UP);
        Molecule down = chiralCenter(MolBond.DOWN);
        // An up wedge gives even parity and R, a down wedge odd parity and S; the same drawing set
        // as an RgMolecule root gives the same answers.
        assertEquals(StereoConstants.PARITY_EVEN, up.getParity(0));
        assertEquals(StereoConstants.PARITY_ODD, down.getParity(0));
        assertEquals(StereoConstants.CHIRALITY_R, up.getChirality(0));
        assertEquals(StereoConstants.CHIRALITY_S, down.getChirality(0));
        // no wedge: the center has no defined parity
        assertEquals(StereoConstants.PARITY_EITHER, chiralCenter(0).getParity(0));
        // a new sketch holds its drawing in an R-group molecule's root: the same stereo
        RgMolecule rg = new RgMolecule();
        rg.setRoot(up);
        assertEquals(StereoConstants.CHIRALITY_R, rg.getChirality(0));
        assertEquals(StereoConstants.PARITY_EVEN, rg.getLocalParity(0));
    }

    @Test
    void chiralityFrom3DCoordinatesFollowsMirroring() {
        // A tetrahedron around C. Swapping the coordinates of F and Cl mirrors the centre, which
        // turns S into R.
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        MolAtom f = new MolAtom(9, 1, 1, 1);
        MolAtom cl = new MolAtom(17, -1, -1, 1);
        MolAtom br = new MolAtom(35, -1, 1, -1);
        MolAtom h = new MolAtom(1, 1, -1, -1);
        for (MolAtom a : new MolAtom[] {c, f, cl, br, h}) {
            m.add(a);
        }
        for (MolAtom a : new MolAtom[] {f, cl, br, h}) {
            m.add(new MolBond(c, a));
        }
        m.setDim(3);
        assertEquals(StereoConstants.CHIRALITY_S, m.getChirality(0));
        f.setXYZ(-1, -1, 1);
        cl.setXYZ(1, 1, 1);
        assertEquals(StereoConstants.CHIRALITY_R, m.getChirality(0));
    }

    /** 2-butene in 2D: C0-C1=C2-C3, C3 on the same side as C0 if cis. */
    static Molecule butene(boolean cis) {
        Molecule m = new Molecule();
        // C0 sits up and to the left of C1; C3 sits right of C2, up when cis and down when trans.
        MolAtom c0 = new MolAtom(6, -0.77, 1.33, 0);
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.54, 0, 0);
        MolAtom c3 = new MolAtom(6, 2.31, cis ? 1.33 : -1.33, 0);
        for (MolAtom a : new MolAtom[] {c0, c1, c2, c3}) {
            m.add(a);
        }
        m.add(new MolBond(c0, c1));
        m.add(new MolBond(c1, c2, MolBond.DOUBLE));
        m.add(new MolBond(c2, c3));
        m.setDim(2);
        return m;
    }

    @Test
    void cisTransFromCoordinates() {
        Molecule cis = butene(true);
        Molecule trans = butene(false);
        // The configuration is read by bond, by four atom indices, or by bond with chosen end
        // ligands, and all three agree.
        assertEquals(StereoConstants.CIS, cis.getStereo2(cis.getBond(1)));
        assertEquals(StereoConstants.TRANS, trans.getStereo2(0, 1, 2, 3));
        assertEquals(StereoConstants.TRANS, trans.getStereo2(trans.getBond(1), trans.getAtom(0), trans.getAtom(3), true));
        // a crossed double bond has no defined configuration
        trans.getBond(1).setFlags(MolBond.CT_CROSSED, MolBond.STEREO2_MASK);
        assertEquals(StereoConstants.CTUNSPEC, trans.getStereo2(trans.getBond(1)));
        // a double bond end with two equal ligands cannot be cis/trans
        MolAtom extra = new MolAtom(6, 2.31, 1.33, 0);
        cis.add(extra);
        cis.add(new MolBond(cis.getAtom(2), extra));
        assertEquals(0, cis.getStereo2(cis.getBond(1), cis.getAtom(0), cis.getAtom(3), true));
    }

    @Test
    void clonecopyKeepsOrderAndCopiesAtoms() {
        Molecule m = naphthalene();
        m.getAtom(3).setCharge(-1);
        Molecule copy = new Molecule();
        // The copy keeps atom and bond order, so bond ends map to the same indices. Each atom is a
        // new object whose parent is the copy, and ring data is available on the copy.
        m.clonecopy(copy);
        assertEquals(m.getAtomCount(), copy.getAtomCount());
        for (int i = 0; i < m.getAtomCount(); i++) {
            assertNotSame(m.getAtom(i), copy.getAtom(i));
            assertEquals(m.getAtom(i).getAtno(), copy.getAtom(i).getAtno());
            assertEquals(m.getAtom(i).getX(), copy.getAtom(i).getX());
            assertSame(copy, copy.getAtom(i).getParent());
        }
        assertEquals(-1, copy.getAtom(3).getCharge());
        for (int k = 0; k < m.getBondCount(); k++) {
            MolBond b = m.getBond(k), cb = copy.getBond(k);
            assertEquals(m.indexOf(b.getAtom1()), copy.indexOf(cb.getAtom1()));
            assertEquals(m.indexOf(b.getAtom2()), copy.indexOf(cb.getAtom2()));
            assertEquals(b.getType(), cb.getType());
        }
        assertEquals(2, copy.getSSSR().length);

        // a subset: atoms 2, 4 and 3 in this order, with the bonds among them
        m.clonecopy(new int[] {2, 4, 3}, copy);
        assertEquals(3, copy.getAtomCount());
        assertEquals(2, copy.getBondCount());
        assertEquals(-1, copy.getAtom(2).getCharge());
    }

    @Test
    void fuseAndFragments() {
        Molecule m = ring(KEKULE, null);
        Molecule water = new Molecule();
        water.add(new MolAtom(8));
        // Fusing moves the oxygen into m as atom 6, parented by m, and leaves it as a second
        // fragment: fragment id 1, while the ring is 0.
        m.fuse(water);
        assertEquals(1, water.getAtomCount()); // the source keeps listing its atoms (ExpansionUtil fuses one graph twice)
        assertEquals(7, m.getAtomCount());
        assertSame(m, m.getAtom(6).getParent());
        assertEquals(2, m.getFragCount());
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 1}, m.getFragIds());

        // SelectionMolecule fragments reuse the original atom objects, whereas MoleculeGraph
        // fragments are copies; the copied oxygen alone gets two implicit hydrogens.
        MoleculeGraph[] frags = m.findFrags(SelectionMolecule.class);
        assertEquals(2, frags.length);
        assertEquals(6, frags[0].getAtomCount());
        assertEquals(6, frags[0].getBondCount());
        assertSame(m.getAtom(6), frags[1].getAtom(0));

        MoleculeGraph[] copies = m.findFrags(MoleculeGraph.class);
        assertNotSame(m.getAtom(6), copies[1].getAtom(0));
        assertEquals(8, copies[1].getAtom(0).getAtno());
        assertEquals(2, copies[1].getAtom(0).getImplicitHcount());

        // joining the fragments by a bond merges them
        m.add(new MolBond(m.getAtom(0), m.getAtom(6)));
        assertEquals(1, m.getFragCount());
    }

    @Test
    void hydrogenizeAddsAndRemovesExplicitHydrogens() {
        Molecule m = ring(KEKULE, null);
        // One explicit H per ring carbon makes 6 + 6 = 12 atoms, and the implicit count drops to
        // 0. Calling with false removes them and restores one implicit H.
        m.hydrogenize(true);
        assertEquals(12, m.getAtomCount());
        assertEquals(0, m.getAtom(0).getImplicitHcount());
        assertEquals(1, m.getAtom(0).getExplicitHcount());
        m.hydrogenize(false);
        assertEquals(6, m.getAtomCount());
        assertEquals(1, m.getAtom(0).getImplicitHcount());
    }
}
