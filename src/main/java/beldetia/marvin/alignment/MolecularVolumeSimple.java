/*
 * Estimates molecular volume by sampling. Each atom becomes a sphere of its van der Waals radius,
 * and volume walks a regular grid over the box around all centers, adding one cell volume for
 * every grid point inside at least one sphere.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Molecular volume calculated by the sum of van der Waals spheres.
 */
public class MolecularVolumeSimple {
    /**
     * Padding around the atom centers. The constructor raises it to the largest van der Waals
     * radius when that exceeds 2.5, so no sphere sticks out of the grid box.
     */
    private float margin = 2.5f;
    /**
     * Grid step: a box 5 wide on each axis gives 500 steps per axis, or 125 million points.
     */
    private float bin = 0.01f;

    private static class Sphere {
        double[] center;
        double radius;

        public Sphere(double[] center, double radius) {
            this.center = center;
            this.radius = radius;
        }

        /**
         * Points exactly on the surface count as outside.
         */
        public boolean isIn(double[] point) {
            return MolGeom.getLength(center, point) < radius;
        }
    }

    private Sphere[] sphere;

    /**
     * @param mol Molecule to which the volume is calculated to.
     */
    public MolecularVolumeSimple(Molecule mol) {
        double[][] coordniates = MolGeom.getCoordniates(mol);
        sphere = new Sphere[mol.getAtomCount()];


        for (int i = 0; i < mol.getAtomCount(); ++i) {
            double vanDerWaalsRadius = PeriodicSystem.getVanDerWaalsRadius(mol.getAtom(i).getAtno());
            if (margin < vanDerWaalsRadius)
                margin = (float) vanDerWaalsRadius;
            sphere[i] = new Sphere(coordniates[i], vanDerWaalsRadius);
        }
    }

    /**
     * Returns the smallest or largest coordinate on axis xyz over all sphere centers; with no
     * atoms it returns negative infinity.
     */
    private double getMinMax(int xyz, boolean max) {
        double ret = Double.NEGATIVE_INFINITY;
        int act = 0;
        boolean first = true;
        for (Sphere s : sphere) {
            double newVal = s.center[xyz];
            if (first) {
                ret = newVal;
                first = false;
            }
            if (max) {
                if (newVal > ret) ret = newVal;
            } else {
                if (newVal < ret) ret = newVal;
            }
            ++act;
        }

        return ret;
    }

    /**
     * Estimates the volume of the molecule as a function of the van der Waals radius of the atoms.
     *
     * @return van der Waals volume estimation.
     */
    public double volume() {
        double ret = 0;
        double[] point = new double[3];
        float[] begPoints = new float[3];
        begPoints[0] = (float) (getMinMax(0, false) - margin);
        double endX = getMinMax(0, true) + margin;
        begPoints[1] = (float) (getMinMax(1, false) - margin);
        double endY = getMinMax(1, true) + margin;
        begPoints[2] = (float) (getMinMax(2, false) - margin);
        double endZ = getMinMax(2, true) + margin;


        // Step counts are truncated, so up to one bin at the upper edge is not sampled. With no
        // atoms the bounds are infinite, the quotient is NaN, the counts cast to 0 and the volume
        // is 0.
        int boxBndx = (int) ((endX - begPoints[0]) / bin);
        int boxBndy = (int) ((endY - begPoints[1]) / bin);
        int boxBndz = (int) ((endZ - begPoints[2]) / bin);

        for (int x = 0; x < boxBndx; ++x) {
            point[0] = begPoints[0] + x * bin;
            for (int y = 0; y < boxBndy; ++y) {
                point[1] = begPoints[1] + y * bin;
                for (int z = 0; z < boxBndz; ++z) {
                    point[2] = begPoints[2] + z * bin;
                    ret += getFunctionValue(point);
                }
            }
        }

        return ret;
    }

    private double getFunctionValue(double[] point) {

        // Returning on the first hit makes a point inside overlapping spheres count only once.
        for (Sphere s : sphere)
            if (s.isIn(point)) return bin * bin * bin;
        return 0;
    }


}
