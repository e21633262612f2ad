package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * This class handles the Torsional components.
 */
public class TorsionComponent implements MMFFComponent{

    private double V1;
    private double V2;
    private double V3;
    /**
     * A single torsion angle. getDerivative returns one value that matches this one coordinate.
     */
    private InternalCoordinate[] phi = new InternalCoordinate[1];


    /**
      * Gets the first energy constant of the torsion.
      * @return V1
      */
    public double getV1() {
        return this.V1;
    }


    /**
     * Sets the first energy constant of the torsion.
     * @param v1 v1
     */
    public void setV1(double v1) {
        this.V1 = v1;
    }


    /**
     * Gets the second energy constant of the torsion.
     * @return V2
     */
    public double getV2() {
        return this.V2;
    }


    /**
     * Sets the second energy constant of the torsion.
     * @param v2 v2
     */
    public void setV2(double v2) {
        this.V2 = v2;
    }


    /**
     * Gets the third energy constant of the torsion.
     * @return V3
     */
    public double getV3() {
        return this.V3;
    }

    
    /**
     * Sets the third energy constant of the torsion.
     * @param v3 v3
     */
    public void setV3(double v3) {
        this.V3 = v3;
    }


    /**
     * Returns the contributing internal coordinates.
     * @return internal coordinates
     */
    public InternalCoordinate[] getInternalCoordinates(){
        return this.phi;
    }


    /**
     * Sets the 'phi' torsional angle.
     * @param phi torsional angle 
     */
    public void setInternalCoordinates(InternalCoordinate phi){
        this.phi[0] = phi;
    }


    /**
     * Gets the derivative of the energy with respect to the internal coordinate.
     * @return derivative
     */
    public double[] getDerivative(){
        double derivative = FFFunctions.torsionDer(this.V1,this.V2,this.V3,this.phi[0].getValue());
        return new double[]{derivative};
    }


    /**
     * Returns the energy.
     * @return energy
     */
    public double getEnergy(){
        return FFFunctions.torsion(this.V1,this.V2,this.V3,this.phi[0].getValue());
    }


    /**
     * Returns the type of the component.
     * @return 6
     */
    public int getType(){
        return 6;
    }


}
