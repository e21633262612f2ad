/*
 * Checks the alignment and geometry classes on small molecules built from SMILES and embedded in
 * 3D. It covers refusal without a licence, rigid superposition of a rotated and shifted copy,
 * molecular volume and its overlap terms, min and max distances between two atoms, and 3D
 * fingerprints. mol3D and moved build the inputs that most of the tests share.
 */
package beldetia.marvin.alignment;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.struc.Embed3D;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class AlignmentTest {

    /**
     * The molecule is read from SMILES, given 2D coordinates by clean(2, null), and then embedded
     * in 3D.
     */
    static Molecule mol3D(String smiles) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(smiles, m);
        m.clean(2, null);
        Embed3D.embed(m);
        return m;
    }

    /** A copy of m turned by 90 degrees about z and shifted. */
    static Molecule moved(Molecule m) {
        // Working on a clone keeps the atom order, so atom i of the copy matches atom i of m.
        Molecule c = m.cloneMolecule();
        double[][] crd = MolGeom.getCoordniates(c);
        for (double[] p : crd) {
            double x = p[0];
            // (x, y, z) becomes (-y + 3, x - 2, z + 1). For example, (1, 0, 0) goes to (3, -1, 1),
            // a 90 degree turn about z followed by a shift.
            p[0] = -p[1] + 3;
            p[1] = x - 2;
            p[2] += 1;
        }
        MolGeom.putCoordinates(c, crd);
        return c;
    }

    @Test
    void alignmentAndFlexibleAlignmentRefuseWithoutLicence() throws Exception {
        Molecule a = mol3D("OCCc1ccccc1");
        Alignment al = new Alignment();
        // In this test environment the alignment reports itself unlicensed, which both calls below
        // depend on.
        assertFalse(al.isLicensed());
        al.addMolecule(a, false);
        al.addMolecule(moved(a), false);
        assertThrows(LicenseException.class, al::align);
        assertThrows(LicenseException.class, () -> new FlexibleAlignment(a, true));
    }

    @Test
    void rigidAlignmentPutsAMovedCopyBackOnTheReference() throws Exception {
        Molecule ref = mol3D("OCCc1ccccc1");
        Molecule copy = moved(ref);
        RigidAlignment ra = new RigidAlignment(ref);
        ra.setMoleculeToAlign(copy);
        for (int i = 0; i < ref.getAtomCount(); i++) {
            // Each atom is paired with the same index, which is correct because moved() keeps the
            // atom order.
            ra.addPair(i, i);
        }
        ra.align();
        assertTrue(ra.getRmsd() < 0.05, "rmsd " + ra.getRmsd());
        double[][] r = MolGeom.getCoordniates(ref);
        double[][] al = ra.getAlignedCoordinates();
        for (int i = 0; i < r.length; i++) {
            // Each aligned atom must lie within 0.1 of its reference atom, not only on average
            // through the RMSD.
            assertEquals(0, MolGeom.getLength(r[i], al[i]), 0.1);
        }
    }

    @Test
    void volumeGrowsWithTheMolecule() throws Exception {
        // Ethanol is compared with 2-phenylethanol, which has more atoms.
        double small = new MolecularVolume(mol3D("CCO")).calcVolume();
        double big = new MolecularVolume(mol3D("OCCc1ccccc1")).calcVolume();
        assertTrue(small > 0);
        assertTrue(big > small, small + " " + big);
    }

    @Test
    void minMaxDistanceBracketsTheCurrentDistance() throws Exception {
        Molecule m = mol3D("CCCCCC");
        double now = MolGeom.getLength(MolGeom.getCoordniates(m)[0], MolGeom.getCoordniates(m)[5]);
        MinMaxDistance mmd = new MinMaxDistance();
        mmd.setMolecule(m);
        mmd.setAtom1(0);
        mmd.setAtom2(5);
        double min = mmd.calcMinDist();
        double max = mmd.calcMaxDist();
        // The current end-to-end distance of hexane, atoms 0 and 5, must lie within min and max,
        // with 0.1 of slack on each side.
        assertTrue(min <= now + 0.1 && now - 0.1 <= max, min + " " + now + " " + max);
        assertTrue(min < max);
    }

    @Test
    void findNextWithEveryConstraintDisabledByRingRunsNoOptimization() throws Exception {
        MinMaxDistance mmd = new MinMaxDistance();
        mmd.setMolecule(mol3D("CCCCCC"));
        mmd.setAtom1(0);
        mmd.setAtom2(5);
        mmd.calcMinDist();
        // The ring flag is set after calcMinDist has run, so the next search finds every
        // constraint disabled.
        mmd.span.setDisabledByRing(true);
        mmd.alignment.findNext();
        StatusOpt st = mmd.alignment.getStatusOpt();
        // Only the NO_CONSTRAINTS bit is masked out; other status bits may also be set.
        assertEquals(StatusOpt.NO_CONSTRAINTS, st.status & StatusOpt.NO_CONSTRAINTS, st.toString());
    }

    @Test
    void overlapTermsAlternateInSign() throws Exception {
        Molecule m = mol3D("CCC");
        // The last argument sets how many overlap terms are taken. Pairs are subtracted from the
        // single-atom sum and triples are added back, so the totals alternate down and up.
        double singles = new MolecularVolume(m.cloneMolecule(), false, Integer.MAX_VALUE, 1).calcVolume();
        double pairs = new MolecularVolume(m.cloneMolecule(), false, Integer.MAX_VALUE, 2).calcVolume();
        double triples = new MolecularVolume(m.cloneMolecule(), false, Integer.MAX_VALUE, 3).calcVolume();
        assertTrue(pairs < singles, pairs + " " + singles);
        assertTrue(triples > pairs, triples + " " + pairs);
    }

    @Test
    void fingerprintsOfAMolecule() throws Exception {
        Molecule m = mol3D("OCCc1ccccc1");
        int[] dist = new DistributionFingerprint().generate(m);
        int sum = 0;
        for (int v : dist) {
            sum += v;
        }
        assertTrue(sum > 0);
        float[] moments = new MomentFingerprint().generate(mol3D("OCCc1ccccc1"));
        assertTrue(moments.length > 0);
    }
}
