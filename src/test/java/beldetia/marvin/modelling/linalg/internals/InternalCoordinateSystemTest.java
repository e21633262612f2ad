/*
 * Checks an internal-coordinate system that is built from a connection table and a flat Cartesian
 * array holding x, y, z for each atom, using a seven-atom skeleton. The first test compares each
 * generated coordinate's B-matrix row with a central finite difference of its value, and counts
 * the coordinates by type. The second checks angle and torsion values on small hand-built
 * geometries. The third covers key lookup, replacing and removing a coordinate, rebinding to a new
 * coordinate array, and the neighbour bit sets. The finite-difference check expects getValue to
 * read the very array passed to setConnections, so that edits to crd show up in it.
 */
package beldetia.marvin.modelling.linalg.internals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InternalCoordinateSystemTest {

    /** Methylamine-like skeleton: N(0) bonded to C(1), H(2), H(3); C bonded to H(4), H(5), H(6). */
    static final int[][] CTAB = {{1, 2, 3}, {0, 4, 5, 6}, {0}, {0}, {1}, {1}, {1}};
    /**
     * Holds seven atoms with three values each, in the row order of CTAB, so index 3*i+t is
     * component t of atom i.
     */
    static final double[] CRD = {
        0.0, 0.0, 0.0, 1.47, 0.0, 0.0, -0.38, 0.95, 0.05, -0.35, -0.45, 0.85,
        1.85, 1.02, 0.05, 1.83, -0.52, 0.89, 1.86, -0.48, -0.90
    };

    /** Every B-matrix row equals the central finite difference of the coordinate's value. */
    @Test
    void bMatrixRowsMatchFiniteDifferences() {
        InternalCoordinateSystem ics = new InternalCoordinateSystem();
        // Cloning keeps the shared CRD untouched, because the loop below writes perturbed values
        // into crd.
        double[] crd = CRD.clone();
        ics.setConnections(CTAB, crd);
        // The array is indexed directly by getType(), so a type value of 7 or more would throw
        // here.
        int[] count = new int[7];
        for (InternalCoordinate ic : ics.getInternalCoordinates()) {
            count[ic.getType()]++;
            double[] row = ic.getBMatrixLine().getLineArray();
            int[] atoms = ic.getAtomIndeces();
            // The row holds three entries per atom in getAtomIndeces order, so entry 3*k+t is the
            // derivative with respect to component t of the k-th listed atom.
            assertEquals(3 * atoms.length, row.length);
            for (int k = 0; k < atoms.length; k++) {
                for (int t = 0; t < 3; t++) {
                    int idx = 3 * atoms[k] + t;
                    double old = crd[idx];
                    // Central difference with h = 1e-6 gives (f(x+h) - f(x-h)) / 2e-6. Restoring
                    // old before the next component keeps every derivative taken at the
                    // unperturbed geometry.
                    crd[idx] = old + 1e-6;
                    double plus = ic.getValue();
                    crd[idx] = old - 1e-6;
                    double minus = ic.getValue();
                    crd[idx] = old;
                    assertEquals((plus - minus) / 2e-6, row[3 * k + t], 1e-6, ic.toString());
                }
            }
        }
        // 6 bonds, 3 + 6 angles, 2 x 3 torsions, 3 out-of-plane angles at N
        assertEquals(6, count[InternalCoordinate.BOND_LENGTH]);
        // Nine angles come from N with three neighbours (3 choose 2 = 3) plus C with four
        // neighbours (4 choose 2 = 6).
        assertEquals(9, count[InternalCoordinate.BOND_ANGLE]);
        assertEquals(6, count[InternalCoordinate.DIHEDRAL_ANGLE]);
        assertEquals(3, count[InternalCoordinate.OUT_OF_PLANE]);
    }

    @Test
    void valuesInRadiansAndCosine() {
        // right angle 0-1-2 and a 90 degree torsion 0-1-2-3
        double[] crd = {1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1};
        // Atom 0 lies on x, atom 1 at the origin, atom 2 on z, and atom 3 at (0,1,1). The angle at
        // atom 1 is therefore pi/2, and InternalCosAngle returns its cosine, 0, rather than the
        // angle.
        assertEquals(Math.PI / 2, new Internals.InternalBondAngle(crd, new int[] {0, 1, 2}).getValue(), 1e-12);
        assertEquals(0.0, new Internals.InternalCosAngle(crd, new int[] {0, 1, 2}).getValue(), 1e-12);
        assertEquals(Math.PI / 2, new Internals.InternalDihedralAngle(crd, new int[] {0, 1, 2, 3}).getValue(), 1e-12);
        // Index 10 is 3*3+1, the y component of atom 3.
        crd[10] = -1; // mirror image: the sign turns
        assertEquals(-Math.PI / 2, new Internals.InternalDihedralAngle(crd, new int[] {0, 1, 2, 3}).getValue(), 1e-12);
    }

    /** Keys ignore direction; replacing keeps the list order and follows new coordinate arrays. */
    @Test
    void keysReplaceAndNeighbourSets() {
        InternalCoordinateSystem ics = new InternalCoordinateSystem();
        ics.setConnections(CTAB, CRD.clone());
        // The bond is given as {1, 0} but still finds the bond stored for N-C, so the key does not
        // depend on atom order.
        Object bond = ics.getInternalCoordinateHashMap().get(InternalCoordinateSystem.getKeyForInternalCoordinate(
                new Internals.InternalBondLength(CRD, new int[] {1, 0})));
        assertTrue(bond instanceof Internals.InternalBondLength);
        InternalCoordinate angle = ics.getInternalsForType(InternalCoordinate.BOND_ANGLE)[0];
        // An empty array is passed on purpose; setCartesianCoordinates further down is expected to
        // rebind it.
        InternalCoordinate cos = new Internals.InternalCosAngle(new double[0], angle.getAtomIndeces());
        ics.replaceInternalCoordinate(angle, cos);
        assertSame(cos, ics.getInternalCoordinateHashMap().get(InternalCoordinateSystem.getKeyForInternalCoordinate(cos)));
        // The count is 9 - 1 = 8, because the replacement no longer counts as a BOND_ANGLE.
        assertEquals(8, ics.getInternalsForType(InternalCoordinate.BOND_ANGLE).length);
        double[] moved = CRD.clone();
        ics.setCartesianCoordinates(moved);
        // assertSame requires the replacement to hold the exact array passed in, not a copy.
        assertSame(moved, cos.getCartesianCoordinates());
        ics.removeInternalCoordinate(cos);
        assertEquals(0, ics.getInternalsForType(InternalCoordinate.COS_ANGLE).length);
        // H(2) on N: close to N, C, H(3); 1-4 partner of the methyl hydrogens
        assertTrue(ics.getCloseAtoms()[2].get(1));
        assertTrue(ics.getCloseAtoms()[2].get(3));
        // H(2) to H(4) spans three bonds through N and C, so H(4) belongs only to the 1-4 set;
        // C(1) is two bonds away and belongs only to the close set.
        assertFalse(ics.getCloseAtoms()[2].get(4));
        assertTrue(ics.getClose14Atoms()[2].get(4));
        assertFalse(ics.getClose14Atoms()[2].get(1));
    }
}
