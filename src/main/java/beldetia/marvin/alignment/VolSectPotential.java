/*
 * Holds two GaussianSimple objects behind the PotentialFunction interface. Each of its five
 * methods throws UnsupportedOperationException, so any evaluation through this class ends in that
 * exception rather than a value.
 */
package beldetia.marvin.alignment;

class VolSectPotential implements PotentialFunction {

    GaussianSimple g1;
    GaussianSimple g2;

    public VolSectPotential(GaussianSimple g1, GaussianSimple g2) {
        this.g1 = g1;
        this.g2 = g2;
    }

    public double getFunctionValue(double arg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public double getFunctionDerivate(double arg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public double getWeight() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public double getTolerance() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isMatch(double arg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
