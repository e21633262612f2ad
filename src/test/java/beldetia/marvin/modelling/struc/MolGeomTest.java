/*
 * Checks geometry helpers: dihedrals from three bond vectors, rigid rotation of chosen atoms about
 * a bond by two routines, wrapping of dihedral differences, the exception for a straight bond
 * angle, and 3D hydrogen addition. dihedral forms the vectors c1-c0, c2-c1 and c3-c2 and passes
 * two scratch arrays.
 */
package beldetia.marvin.modelling.struc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

class MolGeomTest {

    static double dihedral(double[][] c) throws MolGeom.LinearBondAngleException {
        double[] b1 = MolGeom.minusVec(c[1], c[0], new double[3]);
        double[] b2 = MolGeom.minusVec(c[2], c[1], new double[3]);
        double[] b3 = MolGeom.minusVec(c[3], c[2], new double[3]);
        return MolGeom.getDihedByVec(b1, b2, b3, new double[3], new double[3], false);
    }

    /** Turning the far side about the middle bond changes the dihedral by the same angle. */
    @Test
    void rotationsAboutABondShiftTheDihedral() throws Exception {
        double[][] c = {{1, 0, 0}, {0, 0, 0}, {0, 0, 1.5}, {0.8, 0.6, 1.9}};
        double before = dihedral(c);
        double[][] m = MolGeom.arrayCopy(c);
        double[][] q = MolGeom.arrayCopy(c);
        // Turns atom 3 by 0.7 rad about the axis through atoms 1 and 2. Both routines must put it
        // at the same position to within 1e-12.
        MolGeom.rigidRotate(m, new int[] {3}, 0.7, 1, 2, new double[9]);
        MolGeom.rigidRotateQ(q, new int[] {3}, 0.7, 1, 2, new double[9]);
        assertEquals(MolGeom.dihedralDifference(before + 0.7, 0), dihedral(m), 1e-12);
        for (int t = 0; t < 3; t++) {
            assertEquals(m[3][t], q[3][t], 1e-12);
        }
        // Atom 2 lies on the rotation axis, so its distance to atom 3 cannot change.
        assertEquals(MolGeom.getLength(c[2], c[3]), MolGeom.getLength(m[2], m[3]), 1e-12);
        // 3.0 - 3.5 = -0.5 is already in range and stays. 3.0 - (-3.0) = 6.0 exceeds pi, so 2pi is
        // subtracted, giving about -0.28.
        assertEquals(-0.5, MolGeom.dihedralDifference(3.0, 3.5), 1e-12);
        assertEquals(6.0 - 2 * Math.PI, MolGeom.dihedralDifference(3.0, -3.0), 1e-12);
    }

    @Test
    void straightBondAngleHasNoDihedral() {
        // b1 and b2 are parallel, so the bond angle between them is straight and no dihedral plane
        // exists.
        double[] b1 = {0, 0, 1};
        double[] b2 = {0, 0, 1};
        double[] b3 = {1, 0, 0};
        assertThrows(MolGeom.LinearBondAngleException.class,
                () -> MolGeom.getDihedByVec(b1, b2, b3, new double[3], new double[3], true));
    }

    /** Implicit hydrogens of a 3D heavy-atom skeleton get sane 3D positions. */
    @Test
    void addHydrogens3DGivesBondLengthsAndSeparation() throws Exception {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.53, 0, 0);
        MolAtom o = new MolAtom(8, 2.0, 1.35, 0);
        m.add(c1);
        m.add(c2);
        m.add(o);
        m.add(new MolBond(c1, c2, 1));
        m.add(new MolBond(c2, o, 1));
        m.setDim(3);
        MolGeom.addHydrogens3D(m);
        // Nine atoms are the three heavy atoms plus six hydrogens: three on CH3, two on CH2 and
        // one on O.
        assertEquals(9, m.getAtomCount()); // ethanol
        double[][] crd = MolGeom.getCoordniates(m);
        int[][] ctab = m.getCtab();
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getAtno() == 1) {
                // A hydrogen has exactly one neighbour, so the first ctab entry is its parent.
                int p = ctab[i][0];
                double expected = m.getAtom(p).getAtno() == 8 ? 0.96 : 1.09;
                assertEquals(expected, MolGeom.getLength(crd[i], crd[p]), 0.05);
                for (int j = 0; j < m.getAtomCount(); j++) {
                    if (j != i && j != p) {
                        // Every hydrogen must lie more than 1.4 from each atom other than its
                        // parent.
                        assertTrue(MolGeom.getLength(crd[i], crd[j]) > 1.4, "H " + i + " too close to " + j);
                    }
                }
            }
        }
        // Adding hydrogens must leave the heavy-atom coordinates exactly as given.
        assertEquals(1.53, MolGeom.getLength(crd[0], crd[1]), 1e-9); // heavy atoms stay
    }
}
