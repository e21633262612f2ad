package beldetia.marvin.alignment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

/**
 * The analytic gradient of the alignment energy over the dihedral angles (Dihedral.calcDerivate)
 * is the finite difference of the energy, so the flexible alignment goes downhill to the match.
 */
class DihedralGradientTest {

    /** The molecule paired atom by atom with a copy turned about its C2-C3 bond. */
    static FlexibleAlignmentOnMols<InternalLikeConstraint> pairedWithOtherConformer() throws Exception {
        Molecule m = AlignmentTest.mol3D("OCCCCCc1ccccc1");
        Molecule t = m.cloneMolecule();
        double[][] crd = MolGeom.getCoordniates(t);
        // Atoms 3 and up are turned rigidly about the bond from atom 2 to atom 3.
        int[] side = new int[t.getAtomCount() - 3];
        for (int i = 0; i < side.length; i++) {
            side[i] = i + 3;
        }
        MolGeom.rigidRotate(crd, side, 1.7, 2, 3, new double[16]);
        MolGeom.putCoordinates(t, crd);
        FlexibleAlignmentOnMols<InternalLikeConstraint> f = new FlexibleAlignmentOnMols<InternalLikeConstraint>();
        // Without randomizing, the gradient is taken at the conformations as built.
        f.setRandomize(false);
        f.setAlignmentScheme(AlignmentScheme.DIHEDRALS_WITH_QUATFIT);
        f.addMol(m, false, false);
        f.addMol(t, true, false);
        for (int i = 0; i < m.getAtomCount(); i++) {
            // Each atom of molecule 0 is tied to the same atom of molecule 1 by a quadratic
            // potential.
            f.addConstraint(0, i, 1, i, 1, 0.0, PotentialType.QUADRATIC_POT);
        }
        return f;
    }

    /** The analytic and the finite difference gradient at the start of the alignment. */
    static void assertGradientIsTheFiniteDifference(FlexibleAlignmentBase<?, ?> f) {
        // These set-up steps run in this order before any gradient can be read.
        f.molecules.setUpFindFirst(f.internals, f.externals);
        f.setUpAlignmentFunction();
        f.opt.initVariables();
        f.opt.resetDist();
        // The analytic gradient is copied before the numeric derivative evaluates the function
        // again.
        double[] g = f.opt.getFunctionGradient().clone();
        double[] n = f.opt.getNumericDerivateOfDihedrals();
        // The chain has several rotatable bonds, so fewer than 3 dihedrals would mean the set-up
        // went wrong.
        assertTrue(g.length >= 3, "dihedrals " + g.length);
        for (int i = 0; i < g.length; i++) {
            // The tolerance is 1e-4 absolute plus 1e-4 relative; for n = 2 it is 3e-4.
            assertEquals(n[i], g[i], 1e-4 + 1e-4 * Math.abs(n[i]), "dihedral " + i);
        }
    }

    @Test
    void gradientIsTheFiniteDifferenceAndTheAlignmentConverges() throws Exception {
        // external constraints between two molecules
        assertGradientIsTheFiniteDifference(pairedWithOtherConformer());
        FlexibleAlignmentOnMols<InternalLikeConstraint> run = pairedWithOtherConformer();
        run.findFirst();
        // The copy differs only by a torsion, so a near-zero score is reachable.
        assertTrue(run.statusOpt.getScore() < 1e-3, "score " + run.statusOpt.getScore());

        // an internal constraint: the distance of the ends of a chain
        MinMaxDistance mmd = new MinMaxDistance();
        mmd.setMolecule(AlignmentTest.mol3D("OCCCCCc1ccccc1"));
        mmd.setAtom1(0);
        mmd.setAtom2(11);
        // The target end-to-end distance of 3.0 drives the internal alignment.
        mmd.span.setDist0(3.0);
        assertGradientIsTheFiniteDifference(mmd.alignment);
    }
}
