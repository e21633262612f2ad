/*
 * Checks CleanUtil helpers on straight carbon chains built by the chain helper. The tests cover
 * arranging overlapping molecules, and the fragments of a single molecule, so they lie apart; the
 * badness score for comparing placements; saving and restoring coordinates; the sum of squared
 * distances; and turning a wavy bond beside a double bond into a crossed double bond.
 */
package beldetia.marvin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import org.junit.jupiter.api.Test;

class CleanUtilTest {

    /**
     * n carbons along x at 1.54 spacing starting at (x0, y0), each single-bonded to the one
     * before.
     */
    static Molecule chain(int n, double x0, double y0) {
        Molecule m = new Molecule();
        MolAtom prev = null;
        for (int i = 0; i < n; i++) {
            MolAtom a = new MolAtom(6, x0 + 1.54 * i, y0, 0);
            m.add(a);
            if (prev != null) {
                m.add(new MolBond(prev, a));
            }
            prev = a;
        }
        return m;
    }

    /**
     * Brute force over all atom pairs; returns Double.MAX_VALUE when either graph has no atoms.
     */
    static double minDist(MoleculeGraph a, MoleculeGraph b) {
        double d = Double.MAX_VALUE;
        for (int i = 0; i < a.getAtomCount(); i++) {
            for (int j = 0; j < b.getAtomCount(); j++) {
                d = Math.min(d, a.getAtom(i).getLocation().distance(b.getAtom(j).getLocation()));
            }
        }
        return d;
    }

    /** Fragments loaded on top of each other (MolFragLoader, molconvert -U) are laid out apart; the first stays. */
    @Test
    void arrangedPiecesDoNotOverlap() {
        // Three chains start on almost the same spot; the empty fourth molecule must be handled
        // without error.
        Molecule[] mols = {chain(3, 2, 2), chain(4, 2, 2), chain(2, 2.5, 2), new Molecule()};
        CleanUtil.arrangeMolecules(mols, 2, -1);
        assertEquals(2, mols[0].getAtom(0).getX(), 1e-9);
        assertEquals(2, mols[0].getAtom(0).getY(), 1e-9);
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 3; j++) {
                // Every pair among the first three molecules must end at least 1.5 apart, with
                // 1e-9 tolerance.
                assertTrue(minDist(mols[i], mols[j]) >= 1.5 - 1e-9, i + "-" + j);
            }
        }
        // The 4-atom chain still spans 3 * 1.54 = 4.62 along x, so it was moved, not scaled or
        // rotated.
        assertEquals(4.62, mols[1].getAtom(3).getX() - mols[1].getAtom(0).getX(), 1e-9);

        Molecule two = chain(2, 0, 0);
        // fuse puts both chains into one molecule: atoms 0-1 and 2-4 form two unconnected,
        // overlapping components.
        two.fuse(chain(3, 0.5, 0));
        CleanUtil.arrangeComponents(two);
        for (int i = 0; i < 2; i++) {
            for (int j = 2; j < 5; j++) {
                assertTrue(two.getAtom(i).getLocation().distance(two.getAtom(j).getLocation()) >= 1.5 - 1e-9);
            }
        }
        // The first component stays at x 0 while the other is moved.
        assertEquals(0, two.getAtom(0).getX(), 1e-9);
    }

    /** Sketch merging keeps the placement with the lower badness: far pieces are better, shared atoms do not count. */
    @Test
    void badnessAndCoordinates() {
        Molecule mol = chain(3, 0, 0);
        Molecule near = chain(2, 0, 0.5);
        Molecule far = chain(2, 0, 3);
        // The near chain sits 0.5 above the main one and the far chain 3 above, so the near
        // placement must score worse.
        assertTrue(CleanUtil.calcBadness(mol, near, null, null) > CleanUtil.calcBadness(mol, far, null, null));
        // Placing a molecule on itself gives exactly the sum from selfPairs, 1/d² over ordered
        // pairs of distinct atoms. For 3 atoms at distances 1.54, 1.54 and 3.08 that is 2 *
        // (2/2.3716 + 1/9.4864), about 1.90.
        assertEquals(0, CleanUtil.calcBadness(mol, mol, null, null) - selfPairs(mol), 1e-9);

        double[] saved = CleanUtil.createSavedCoordsArray(near);
        CleanUtil.saveCoords(near, saved);
        near.transform(CleanUtil.createRotationAboutBond(near.getBond(0), Math.PI));
        // Restoring after a half-turn about bond 0 must bring back the saved coordinates exactly,
        // so atom 1 is at y 0.5 again.
        CleanUtil.restoreCoords(near, saved);
        assertEquals(0.5, near.getAtom(1).getY(), 1e-12);
        // Atoms at x 0, 1.54 and 3.08 on y 0, measured from (1.54, 1): the squares are 1.54² + 1,
        // 1 and 1.54² + 1, which sum to 2 * 1.54² + 3 = 7.7432.
        assertEquals(2 * 1.54 * 1.54 + 3, CleanUtil.sumDistanceSquare(chain(3, 0, 0), new DPoint3(1.54, 1, 0)), 1e-9);
    }

    /**
     * Sum of 1/d² over ordered pairs of distinct atoms, so each unordered pair counts twice.
     */
    private static double selfPairs(Molecule m) {
        double s = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int j = 0; j < m.getAtomCount(); j++) {
                if (i != j) {
                    s += 1 / m.getAtom(i).getLocation().distanceSquare(m.getAtom(j).getLocation());
                }
            }
        }
        return s;
    }

    /** A wiggly bond at a double bond becomes a crossed (cis or trans) double bond (WigglyDoubleBondChecker). */
    @Test
    void wigglyToCrossedDoubleBond() {
        Molecule m = chain(4, 0, 0);
        m.getBond(1).setType(MolBond.DOUBLE);
        // Bond 0 gets the wavy flag in its STEREO1 bits; it touches atom 1, which belongs to the
        // double bond 1-2.
        m.getBond(0).setFlags(MolBond.WAVY, MolBond.STEREO1_MASK);
        assertTrue(CleanUtil.hasWiggly(m.getAtom(1)));
        // The graph invariant is taken before the change, to show that the conversion changes the
        // structure.
        long cc = m.getGrinvCC();
        CleanUtil.setCTCrossedBond(m);
        assertFalse(CleanUtil.hasWiggly(m.getAtom(1)));
        // After conversion the double bond's STEREO2 bits hold CTUNSPEC, and no wavy bond remains
        // at atom 1.
        assertEquals(StereoConstants.CTUNSPEC, m.getBond(1).getFlags() & MolBond.STEREO2_MASK);
        assertTrue(m.getGrinvCC() != cc);
    }
}
