/*
 * Contract for one force-field energy term: its energy, derivatives, the internal coordinates it
 * depends on, and a type code.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public interface MMFFComponent {
    
    public double getEnergy();
    public double[] getDerivative();
    public InternalCoordinate[] getInternalCoordinates();
    public int getType();
    
}
