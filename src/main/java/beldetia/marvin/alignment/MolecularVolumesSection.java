/*
 * Builds the overlap of several molecules' Gaussian volumes, with one overlap sum per atom type.
 * addMol stores a MolecularVolume and its molecule in parallel lists, and calcGrids, calcVolume
 * and tanimoto each first rerun calculate, which clears and rebuilds the overlap sums. At least
 * two molecules must be added first, or calculate throws UnsupportedOperationException.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

/**
 * Class that helps to the visualize the molecular surface where several overlaps.
 */
public class MolecularVolumesSection {
    /**
     * Kept index-aligned with mols; calcGrids puts a volume's index into its property names.
     */
    Vector<MolecularVolume> vols;
    Vector<GaussianSum> section;
    Vector<Molecule> mols;
    /**
     * Stays 1, so calculate overlays every type that occurs in at least two Gaussian sums; the
     * addMol argument of the same name does not change it.
     */
    private int typeCountLimit = 1;

    public MolecularVolumesSection() {
        vols = new Vector<MolecularVolume>();
        section = new Vector<GaussianSum>();
        mols = new Vector<Molecule>();
    }

    /**
     * Goes through the MolecularVolume constructor that makes hydrogens explicit and aromatizes
     * the passed molecule, so the stored molecule is the changed one.
     */
    public void addMol(Molecule mol, boolean complexGauss, int typeCountLimit, int acceptLimit) {
        MolecularVolume mv = new MolecularVolume(mol, complexGauss, acceptLimit, typeCountLimit);
        vols.add(mv);
        mols.add(mol);
    }

    /**
     * Uses the given coordinates and colorSame typing with simple Gaussians, accept limit 2 and
     * type limit 3, without the hydrogenizing and aromatizing step of the other addMol.
     */
    public void addMol(Molecule mol, double[][] coordniates) {

        int[] typeIndexPairs = DistanceRangeSetFactory.getArrayOf(mol, 1);
        int[] atomSameiness = DistanceRangeSetFactory.colorSame(typeIndexPairs, mol.getAtomCount());

        MolecularVolume mv = new MolecularVolume(mol, coordniates, false, 2, 3, typeIndexPairs, atomSameiness);
        vols.add(mv);
        mols.add(mol);
    }

    /**
     * The first pair of a type creates the section entry from the overlap of both sums, and later
     * sums of that type are combined into that entry with calcOverlapWith. Three volumes A, B and
     * C of one type give A with B, then that result with C.
     */
    private void calculateOverlay(GaussianSum aVol, GaussianSum bVol) {
        boolean found = false;
        GaussianSum commonVol = null;
        for (int i = 0; i < section.size() && found == false; ++i) {
            commonVol = section.elementAt(i);
            if (commonVol.getType() == aVol.getType()) found = true;
        }
        if (found == false) {
            GaussianSum common = new GaussianSumArray(aVol.getType());
            common.addOverlapOf(aVol, bVol);
            section.add(common);
        } else {
            commonVol.calcOverlapWith(bVol);
        }
    }

    private void calculate() {

        if (vols.size() < 2) {
            throw new UnsupportedOperationException();

        }

        section.clear();
        int type = -1;
        for (int i = 0; i < vols.size(); ++i) {
            GaussianSum[] sums = vols.get(i).getSum();
            for (int j = 0; j < sums.length; ++j) {
                if (sums[j].getType() > type) type = sums[j].getType();
            }
        }

        final int[] types = new int[type + 1];

        for (int i = 0; i < vols.size(); ++i) {
            GaussianSum[] sums = vols.get(i).getSum();
            for (int j = 0; j < sums.length; ++j) {
                types[sums[j].getType()]++;
            }

        }

        BitSet byType = new BitSet();

        // byType marks a type once the first volume holding it has been overlaid with every later
        // volume, so each type is processed from one starting volume only.
        for (int i = 0; i < vols.size() - 1; ++i) {
            GaussianSum[] sumA = vols.get(i).getSum();
            for (int j = 0; j < sumA.length; ++j) {
                if (types[sumA[j].getType()] > typeCountLimit)
                    if (byType.get(sumA[j].getType()) == false) {
                        for (int k = i + 1; k < vols.size(); ++k) {
                            GaussianSum[] sumB = vols.get(k).getSum();
                            for (int l = 0; l < sumB.length; ++l) {
                                if (sumA[j].getType() == sumB[l].getType()) {
                                    calculateOverlay(sumA[j], sumB[l]);
                                }
                            }
                        }
                        byType.set(sumA[j].getType(), true);
                    }
            }
        }

    }

    /**
     * Creates the volumetric data properties in the Molecule object.
     *
     * @return Molecule to which the calculated volume is attached as volumetric data, and other volumes are fused.
     */
    public Molecule calcGrids() {
        calculate();
        Molecule ret = mols.get(0).cloneMolecule();
        for (int i = 1; i < vols.size(); ++i) {
            ret.fuse(mols.get(i));
        }
        for (GaussianSum sum : section) {
            // Sizes of the overlap and per-molecule sums are printed to standard error.
            System.err.println(sum.size());
            String type = Dreiding.getDreidingAtomTypeLabel(sum.getType());
            ret.properties().set("VOLUMETRIC_DATA:" + type, sum.volData());
        }

        for (int i = 0; i < vols.size(); ++i) {
            for (GaussianSum sum : vols.get(i).getSum()) {
                System.err.println(sum.size());
                String type = Dreiding.getDreidingAtomTypeLabel(sum.getType());
                // Per-molecule grids are keyed by molecule index plus type label, so they do not
                // overwrite the overlap grids keyed by label alone.
                ret.properties().set("VOLUMETRIC_DATA:" + i + type, sum.volData());
            }
        }

        return ret;
    }

    /**
     * The volume is a function of all the atom Guassian kernels. Calculates the integral over space to find the size of this volume.
     *
     *
     * @return Integral of the volume function.
     */
    public double calcVolume() {
        calculate();
        double ret = 0.0;
        for (GaussianSum sum : section)
            ret += sum.getIntegral();

        return ret;
    }

    /**
     * Tanimoto coefficient of the calculated volumes at the places where Gaussian overlap.
     *
     * @return Tanimoto coefficient
     */
    public double tanimoto() {
        calculate();
        double top = 0.0;
        for (GaussianSum sum : section)
            top += sum.getIntegral();

        double bottom = 0.0;

        for (MolecularVolume mol : vols) {
            bottom += mol.calcVolumeSQ();
        }
        // The denominator is the summed squared-volume integrals minus the overlap; squared
        // integrals 3 and 3 with overlap 2 give 2 / (6 - 2) = 0.5.
        bottom -= top;

        return top / bottom;
    }
}
