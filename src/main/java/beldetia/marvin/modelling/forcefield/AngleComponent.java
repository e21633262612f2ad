/*
 * Holds a force constant, a reference angle and one internal coordinate, and gets the bending
 * energy and its derivative by passing the coordinate's current value and both constants to
 * FFFunctions. getType reports 2.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class AngleComponent implements MMFFComponent{
    private double ka;
    private double theta0;
    private InternalCoordinate[] intcoord;

    public double getKa() {
        return ka;
    }

    public void setKa(double ka) {
        this.ka = ka;
    }

    public double getTheta0() {
        return theta0;
    }

    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }

    public InternalCoordinate[] getInternalCoordinates() {
        return this.intcoord;
    }

    public void setInternalCoordinate(InternalCoordinate intc) {
        this.intcoord[0] = intc;
    }

    public double[] getDerivative() {
        return new double[] {FFFunctions.angleBendingDer(ka, this.intcoord[0].getValue(), theta0)};
    }

    public double getEnergy() {
        return FFFunctions.angleBending(ka, this.intcoord[0].getValue(), theta0);
    }

    public int getType() {
        return 2;
    }

    {
        // The array has one slot, so setInternalCoordinate must run before getEnergy or
        // getDerivative; until then intcoord[0] is null and both throw NullPointerException.
        this.intcoord = new InternalCoordinate[1];
    }
}
