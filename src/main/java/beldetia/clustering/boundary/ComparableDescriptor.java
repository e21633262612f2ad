package beldetia.clustering.boundary;

import beldetia.struc.Molecule;

/* 
	A descriptor that can also calculate distances between descriptors.
	Instances are created from a config string by a ComparableDescriptor.Factory.
	  */

public interface ComparableDescriptor {

	/**
	 * Builds a descriptor for a molecule.
	 */
	CDescriptor constructDescriptor(Molecule m);
	
	/**
	 * Distance between two descriptors built by this instance.
	 */
	double calcDistance(CDescriptor m1, CDescriptor m2);
	
	/* To handle indirect storage of descriptors, ComparableDescriptor also
	 * provides a way to create (parse) a descriptor from a string.
	 */
	CDescriptor parseString(String s);
	/**
	 * Inverse of parseString, used for indirect storage.
	 */
	String toString(CDescriptor desc);
	
	
	/*The parseString and toString methods might return an encoded string, this method
	 * should always return a human readable representation for the given CDescriptor */
	String toHumanReadableString(CDescriptor desc);

	Factory getFactory();
	
	public interface Factory {
		/**
		 * Creates a descriptor from a config string.
		 */
		ComparableDescriptor getDescriptor(String cfg);
		LinearDescriptor getLinearDescriptor();
		String getConfigString();
		
		String getSummaryString();
	}
	

}
