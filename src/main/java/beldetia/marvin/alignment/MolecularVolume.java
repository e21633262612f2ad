package beldetia.marvin.alignment;

import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ShortestPath;

import java.util.Vector;

/**
 * Class that helps to visualize the molecular surface.
 */
public class MolecularVolume {

    GaussianSum[] sums;
    private int acceptLimit = 1;

    /**
     * @param mol Molecule to which the volume is calculated to.
     */
    public MolecularVolume(Molecule mol) {
        // The defaults are no complex Gaussians, an Integer.MAX_VALUE accept limit and a type
        // count limit of 2.
        this(mol, false, Integer.MAX_VALUE, 2);
    }

    /**
     * @param mol Molecule to which the volume is calculated to.
     * @param complexGauss Whether the volume is simple gaussian or it is a complex one.
     * @param acceptLimit Same-type atom pairs closer than this topological distance are accepted as touching.
     * @param typeCountLimit Limit passed to the Gaussian sum factory of each atom type.
     */
    public MolecularVolume(Molecule mol, boolean complexGauss, int acceptLimit, int typeCountLimit) {
        this(mol, MolGeom.getCoordniates(mol), complexGauss, acceptLimit, typeCountLimit);
    }

    MolecularVolume(Molecule mol, double[][] coordniates, boolean complexGauss, int acceptLimit, int typeCountLimit) {

        // The molecule passed in is modified: hydrogens are made explicit and it is aromatized
        // before the atom types are read (on a copy, as the typing removes the hydrogens); the
        // volume is built on the coordinates of the hydrogenized molecule.
        mol.hydrogenize(true);
        mol.aromatize(1);
        int[] typeIndexPairs = DistanceRangeSetFactory.getArrayOf(mol, 1);
        int[] atomSameiness = DistanceRangeSetFactory.colorByDreidingType(typeIndexPairs, mol.cloneMolecule());

        init(mol, MolGeom.getCoordniates(mol), complexGauss, acceptLimit, typeCountLimit, typeIndexPairs, atomSameiness);

    }

    MolecularVolume(Molecule mol, double[][] coordniates, boolean complexGauss, int acceptLimit, int typeCountLimit, int[] typeIndexPairs, int[] atomSameiness) {
        init(mol, coordniates, complexGauss, acceptLimit, typeCountLimit, typeIndexPairs, atomSameiness);
    }

    private void init(Molecule mol, double[][] coordniates, boolean complexGauss, int acceptLimit, int typeCountLimit, int[] typeIndexPairs, int[] atomSameiness) {

        // This has to be set before acceptPairs runs, because acceptPairs reads the field.
        this.acceptLimit = acceptLimit;

        int num = 0;


        int[][] atomsThatCouldTouch = acceptPairs(mol, typeIndexPairs, atomSameiness);

        // Counts the distinct sameiness values by counting only first occurrences; {3,5,3,7} gives
        // 3.
        for (int i = 0; i < atomSameiness.length; ++i) {
            boolean same = false;
            for (int j = 0; j < i; ++j)
                if (atomSameiness[i] == atomSameiness[j]) {
                    same = true;
                    break;
                }
            if (same == false) ++num;
        }

        sums = new GaussianSum[num];
        int currentSum = 0;
        // The same first-occurrence walk as above, so sums holds one entry per value in the order
        // of first appearance.
        for (int i = 0; i < atomSameiness.length; ++i) {
            boolean same = false;
            for (int j = 0; j < i; ++j)
                if (atomSameiness[i] == atomSameiness[j]) {
                    same = true;
                    break;
                }
            if (same == false) {
                GaussianSumFactory tmp = new GaussianSumArrayFactory(atomSameiness[i], atomsThatCouldTouch, typeCountLimit);
                for (int j = 0; j < atomSameiness.length; ++j) {
                    if (atomSameiness[j] == atomSameiness[i]) {
                        // j is a position in typeIndexPairs. Atoms and coordinates are looked up
                        // by the atom index stored there.
                        int atomndx = typeIndexPairs[j];
                        double vanDerWaalsRadius = PeriodicSystem.getVanDerWaalsRadius(mol.getAtom(atomndx).getAtno());
                        if (complexGauss)
                            tmp.addComplexGauss(atomndx, coordniates[atomndx], vanDerWaalsRadius, 1);
                        else
                            tmp.addSimpleGauss(atomndx, coordniates[atomndx], vanDerWaalsRadius, 1);
                    }
                }
                sums[currentSum] = tmp.getResult();
                ++currentSum;
            }
        }

    }

    int size(int index) {
        return sums[index].size();
    }

    /**
     * Creates the volumetric data properties in the Molecule object.
     *
     * @param mol Molecule to which the calculated volume is attached as volumetric data.
     */
    public void calcGrids(Molecule mol) {
        for (GaussianSum sum : sums) {
            String type = Dreiding.getDreidingAtomTypeLabel(sum.getType());
            // The key is the Dreiding label, so two sums with the same label leave only the last
            // one.
            mol.properties().set("VOLUMETRIC_DATA:" + type, sum.volData());
        }
    }

    /**
     * The volume is a function of all the atom Guassian kernels. Calculates the integral over space to find the size of this volume.
     *
     * @return Integral of the volume function.
     */
    public double calcVolume() {
        double ret = 0.0;
        for (GaussianSum sum : sums)
            ret += sum.getIntegral();

        return ret;
    }

    /**
     * The volume is a function of all the atom Guassian kernels. Calculates the integral over space of the square of the function.
     * This value later is used in calculating the Tanimoto coefficient.
     *
     *
     * @return Integral over space of the square of the function.
     */
    public double calcVolumeSQ() {
        double ret = 0.0;
        for (GaussianSum sum : sums) {
            ret += sum.getIntegralSQ();
        }

        return ret;
    }

    GaussianSum[] getSum() {
        return sums;
    }

    private int[][] acceptPairs(Molecule mol, int[] typeIndexPairs, int[] atomSameiness) {
        // An acceptLimit of 1 skips the shortest-path calculation and gives the factories null.
        if (acceptLimit == 1) return null;
        Vector<int[]> acceptPairs = new Vector<int[]>();
        ShortestPath sp = new ShortestPath();

        sp.calculate(mol);

        for (int i = 0; i < typeIndexPairs.length - 1; ++i)
            for (int j = i + 1; j < typeIndexPairs.length; ++j)
                if (atomSameiness[i] == atomSameiness[j]) {
                    // The comparison is strict, so with acceptLimit 2 only pairs with minDist
                    // below 2 are accepted.
                    if (sp.minDist(typeIndexPairs[i], typeIndexPairs[j]) < acceptLimit) {
                        acceptPairs.add(new int[]{typeIndexPairs[i], typeIndexPairs[j]});
                    }
                }
        int[][] ret = new int[acceptPairs.size()][];
        for (int i = 0; i < acceptPairs.size(); ++i) {
            ret[i] = acceptPairs.elementAt(i);
        }
        return ret;


    }


}
