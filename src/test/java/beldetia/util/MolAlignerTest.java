/*
 * Turns a copy of a five-point set by 70 degrees about a tilted axis through a shifted centre. It
 * then expects MolAligner, given the atom pairing, to report an error near zero and, after rotate,
 * to bring the copy back into the orientation of the pattern. A pairing with a single pair must
 * give no angle.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class MolAlignerTest {

    /**
     * Each row becomes a carbon atom, atomic number 6, in row order, so index i names the same
     * point in both molecules.
     */
    static Molecule points(double[][] xyz) {
        Molecule m = new Molecule();
        for (double[] p : xyz) {
            m.add(new MolAtom(6, p[0], p[1], p[2]));
        }
        return m;
    }

    /** A turned and shifted copy is turned back into the orientation of the pattern. */
    @Test
    void recoversTheRotation() {
        double[][] xyz = {{0, 0, 0}, {1.5, 0, 0}, {2.2, 1.3, 0}, {1.4, 2.5, 0.4}, {-0.5, 1.1, -0.7}};
        Molecule pattern = points(xyz);
        Molecule target = points(xyz);
        CTransform3D t = new CTransform3D();
        t.setRotation(0.3, -0.5, 1, Math.toRadians(70));
        t.setRotationCenter(new DPoint3(5, 5, 0));
        target.transform(t);

        MolAligner al = new MolAligner();
        al.setPatternMolecule(pattern);
        al.setTargetMolecule(target);
        // Entry i is the target atom paired with pattern atom i; here each atom is paired with
        // itself.
        int[] hit = {0, 1, 2, 3, 4};
        MolAligner.AlignmentResult r = al.calculate(hit);
        assertEquals(0, r.error, 0.05);               // only the whole-degree rounding is left
        al.rotate(r);
        // A difference of two atoms cancels any shift, so this compares orientation only.
        double dx = pattern.getAtom(1).getX() - pattern.getAtom(0).getX();
        double tx = target.getAtom(1).getX() - target.getAtom(0).getX();
        assertEquals(dx, tx, 0.05);
        assertEquals(0, al.calculate(hit).error, 0.05);

        // -1 marks a pattern atom with no partner, which leaves only pattern atom 1 paired, with
        // target atom 2.
        MolAligner.AlignmentResult one = al.calculate(new int[] {-1, 2, -1, -1, -1});
        assertNull(one.angles[0]);                    // one pair gives no rotation
    }
}
