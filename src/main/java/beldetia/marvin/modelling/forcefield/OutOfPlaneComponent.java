package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * This class handles the OutofPlane(OOP) components.
 */
public class OutOfPlaneComponent implements MMFFComponent{

    private double koop;
    /**
     * A single out-of-plane angle. getDerivative returns one value that matches this one
     * coordinate.
     */
    private InternalCoordinate[] chi = new InternalCoordinate[1];


    /**
     * Gets the out of plane constant
     * @return koop
     */
    public double getKoop() {
        return this.koop;
    }


    /**
     * Sets the out of plane constant
     * @param koop koop
     */
    public void setKoop(double koop) {
        this.koop = koop;
    }


    /**
     * Returns the contributing internal coordinates.
     * @return internal coordinates
     */
    public InternalCoordinate[] getInternalCoordinates(){
        return this.chi;
    }


    /**
     * Sets the out-of-plane angle.
     * @param chi chi
     */
    public void setInternalCoordinate(InternalCoordinate chi){
        this.chi[0] = chi;
    }


    /**
     * Gets the derivative of the energy with respect to the internal coordinate.
     * @return derivative
     */
    public double[] getDerivative(){
        double derivative = FFFunctions.outOfPlaneBendingDer(this.koop,this.chi[0].getValue());
        return new double[]{derivative};
    }


    /**
     * Returns the energy.
     * @return energy
     */
    public double getEnergy(){
        return FFFunctions.outOfPlaneBending(this.koop,this.chi[0].getValue());
    }


    /**
     * Returns the type of the component.
     * @return 5
     */
    public int getType(){
        return 5;
    }


}
