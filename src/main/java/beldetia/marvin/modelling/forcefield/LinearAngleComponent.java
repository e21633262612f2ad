/*
 * One linear-angle energy term over a single internal coordinate with force constant ka, evaluated
 * through the FFFunctions linear angle-bending functions; its type code is 3.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class LinearAngleComponent implements MMFFComponent{
    /**
     * Holds exactly one coordinate, which must be set before getEnergy or getDerivative is called.
     */
    private InternalCoordinate[] intcoord = new InternalCoordinate[1];
    private double ka;

    public double getKa(){
        return ka;
    }

    public void setKa(double ka){
        this.ka=ka;
    }
    
    public InternalCoordinate[] getInternalCoordinates(){
        return intcoord;
    }

    public void setInternalCoordinate(InternalCoordinate intcoord_in){
        intcoord[0] = intcoord_in;
    }
    
    /**
     * One entry: the derivative with respect to the single coordinate's current value.
     */
    public double[] getDerivative(){
        return new double[] {FFFunctions.angleBendingLinearDer(ka, intcoord[0].getValue())};
    }
    
    public double getEnergy(){
        return FFFunctions.angleBendingLinear(ka, intcoord[0].getValue());
    }
    
    public int getType(){
        return 3;
    }
}
