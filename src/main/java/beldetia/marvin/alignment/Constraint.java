package beldetia.marvin.alignment;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * representing constraint, couple of points for which optimization is
 * defined for
 * it does NOT represent any link to molecules
 *
 */
abstract class Constraint implements Serializable {

    /**
     * Five decimal places, used by toString.
     */
    static final DecimalFormat df = new DecimalFormat("0.00000");
    /**
     * the used potential function
     **/
    PotentialFunction pot;

    /**
     * coordinate of the first point
     **/
    double[] e,
            /**
             * coordinate of the second point
             **/
            d;

    /**
     * cached distance, -1 if not computed; see resetDist()
     */
    double dist = -1;

    // -------------- constr ----------------
    public Constraint() {
    }

    // -------------- get -------------------
    public double[] getD() {
        return d;
    }

    public double[] getE() {
        return e;
    }

    public void resetDist() {
        dist = -1;
    }

    public double getDist() {
        // The cache is not cleared when e or d move, so callers must call resetDist after changing
        // coordinates.
        if (dist != -1) {
            return dist;
        } else {
            dist = Math.sqrt(getDistSQ());
            return dist;
        }
    }

    /**
     * Squared distance between the 3D points e and d; both must have at least three elements.
     */
    public double getDistSQ() {
        return (e[0] - d[0]) * (e[0] - d[0])
                + (e[1] - d[1]) * (e[1] - d[1])
                + (e[2] - d[2]) * (e[2] - d[2]);
    }

    public double getEnergy() {
        return pot.getFunctionValue(getDist());
    }

    public double getEnergyDerivate() {
        return pot.getFunctionDerivate(getDist());
    }

    public double getWeight() {
        return pot.getWeight();
    }

    /**
     * True only when the potential is a QuadraticPotential.
     */
    public boolean isUseQuadraticPot() {
        return pot instanceof QuadraticPotential;
    }

    @Override
    public String toString() {
        String result = " Weight: " + getWeight();
        // Distance and match are shown only when both points are set.
        if (e != null
                && d != null) {
            result += " isMatch: " + isMatch() + " Dist: " + df.format(getDist());
        }
        return result;
    }

    public boolean isMatch() {
        return pot.isMatch(getDist());
    }

}
