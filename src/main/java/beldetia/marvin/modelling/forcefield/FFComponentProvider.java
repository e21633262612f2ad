package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

import java.io.IOException;

/**
 * Supplies MMFF energy terms for one molecule; getOptimalValues returns values for the internal
 * coordinates of the molecule the provider was built from.
 */
public interface FFComponentProvider {
	
	/**
	 * Returns the force field component of to the InternalCoordinate <code>ic</code> 
	 * @param ic the internal coordinate
	 * @return the new MMFFComponent instance containing the energy function and its 
	 * derivatives 
	 */
	public MMFFComponent getComponent(InternalCoordinate ic);

	/** @deprecated
	 * Returns the force field component of to the set of atoms given by <code>atoms</code> 
	 * @param atoms the atom indices
	 */
	@Deprecated
	public MMFFComponent getComponent(int[] atoms, double [] optimalValues) throws IOException;
	/**
	 * Returns the optimal values for all InternalCoordinates defined to the molecule
	 * which was used to create the FFComponentProvider.
	 */
	public double[] getOptimalValues();

}
