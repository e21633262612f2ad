/*
 * Checks 3D embedding of flat drawings. ring lays out an n-membered planar ring, and
 * assertBondLengths compares every bond with desiredLength for its elements and bond type, to
 * within 0.05. After embedding, cyclohexane must pucker to near-tetrahedral angles, benzene must
 * keep 120 degree angles, and a cis double bond drawn in 2D must keep a dihedral under 10 degrees.
 */
package beldetia.marvin.modelling.struc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

class Embed3DTest {

    /** A ring of n atoms in the plane, bond length 1.5, with the given bond types. */
    static Molecule ring(int atno, int n, int[] types) {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[n];
        // The circumradius r = s / (2 sin(pi/n)) gives side s = 1.5; for n = 6, sin(pi/6) = 0.5,
        // so r = 1.5.
        double r = 1.5 / (2 * Math.sin(Math.PI / n));
        for (int i = 0; i < n; i++) {
            a[i] = new MolAtom(atno, r * Math.cos(2 * Math.PI * i / n), r * Math.sin(2 * Math.PI * i / n), 0);
            m.add(a[i]);
        }
        for (int i = 0; i < n; i++) {
            // The (i+1)%n term closes the ring by bonding the last atom back to atom 0; types[i]
            // sets the type of bond i to i+1.
            m.add(new MolBond(a[i], a[(i + 1) % n], types[i]));
        }
        m.setDim(2);
        return m;
    }

    static void assertBondLengths(Molecule m) {
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            double d = MolGeom.getLength(new double[] {bond.getAtom1().getX(), bond.getAtom1().getY(), bond.getAtom1().getZ()},
                    new double[] {bond.getAtom2().getX(), bond.getAtom2().getY(), bond.getAtom2().getZ()});
            assertEquals(MolBond.desiredLength(bond.getAtom1().getAtno(), bond.getAtom2().getAtno(), bond.getType(), 3), d, 0.05);
        }
    }

    /** The path of a 3D clean: a flat cyclohexane puckers with tetrahedral angles. */
    @Test
    void cyclohexaneLeavesThePlane() throws Exception {
        Molecule m = ring(6, 6, new int[] {1, 1, 1, 1, 1, 1});
        Embed3D.embed(m);
        assertEquals(3, m.getDim());
        assertBondLengths(m);
        double[][] c = MolGeom.getCoordniates(m);
        for (int i = 0; i < 6; i++) {
            // The neighbour (i+5)%6 is i-1 wrapped, so i = 0 gives 5. The angle must be 111 ± 4
            // degrees, whereas the flat hexagon starts at 120.
            assertEquals(111, MolGeom.getAngle((i + 5) % 6, i, (i + 1) % 6, c), 4.0);
        }
    }

    /** Aromatic and double-bonded atoms stay planar; a 2D cis double bond stays cis. */
    @Test
    void benzeneStaysFlatAndCisStaysCis() throws Exception {
        Molecule m = ring(6, 6, new int[] {4, 4, 4, 4, 4, 4});
        Embed3D.embed(m);
        assertBondLengths(m);
        double[][] c = MolGeom.getCoordniates(m);
        for (int i = 0; i < 6; i++) {
            // Type 4 bonds must keep the flat 120 degree ring angle to within 1 degree.
            assertEquals(120, MolGeom.getAngle((i + 5) % 6, i, (i + 1) % 6, c), 1.0);
        }
        // cis-2-butene drawn in 2D: C0-C1=C2-C3
        Molecule b = new Molecule();
        // Atoms 0 and 3 both sit at y = 0, below atoms 1 and 2 at y = 1.3, which is what makes
        // this the cis drawing.
        MolAtom[] a = {new MolAtom(6, 0, 0, 0), new MolAtom(6, 0.75, 1.3, 0), new MolAtom(6, 2.25, 1.3, 0), new MolAtom(6, 3.0, 0, 0)};
        for (MolAtom x : a) {
            b.add(x);
        }
        b.add(new MolBond(a[0], a[1], 1));
        b.add(new MolBond(a[1], a[2], 2));
        b.add(new MolBond(a[2], a[3], 1));
        Embed3D.embed(b);
        double[][] d = MolGeom.getCoordniates(b);
        double[] b1 = MolGeom.minusVec(d[1], d[0], new double[3]);
        double[] b2 = MolGeom.minusVec(d[2], d[1], new double[3]);
        double[] b3 = MolGeom.minusVec(d[3], d[2], new double[3]);
        // The dihedral is in radians and is 0 for an ideal cis arrangement.
        double phi = MolGeom.getDihedByVec(b1, b2, b3, new double[3], new double[3], false);
        assertTrue(Math.abs(phi) < Math.toRadians(10), "cis dihedral " + Math.toDegrees(phi));
    }
}
