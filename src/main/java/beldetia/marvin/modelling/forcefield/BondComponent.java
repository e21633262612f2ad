/*
 * Holds a force constant, a reference length and one internal coordinate, and gets the stretching
 * energy and its derivative by passing the coordinate's current value and both constants to
 * FFFunctions. getType reports 1.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class BondComponent implements MMFFComponent{
    private double kb;
    private double r0;
    private InternalCoordinate[] intcoord;

    public double getKb() {
        return kb;
    }

    public void setKb(double kb) {
        this.kb = kb;
    }

    public double getR0() {
        return r0;
    }

    public void setR0(double r0) {
        this.r0 = r0;
    }

    public InternalCoordinate[] getInternalCoordinates() {
        return this.intcoord;
    }

    public void setInternalCoordinate(InternalCoordinate intc) {
        this.intcoord[0] = intc;
    }

    public double[] getDerivative() {
        return new double[] {FFFunctions.bondStretchingDer(kb, this.intcoord[0].getValue(), r0)};
    }

    public double getEnergy() {
        return FFFunctions.bondStretching(kb, this.intcoord[0].getValue(), r0);
    }

    public int getType() {
        return 1;
    }

    {
        // The single slot must be filled through setInternalCoordinate before getEnergy or
        // getDerivative; otherwise intcoord[0] is null.
        this.intcoord = new InternalCoordinate[1];
    }
}
