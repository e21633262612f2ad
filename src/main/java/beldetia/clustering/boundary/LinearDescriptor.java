package beldetia.clustering.boundary;

import beldetia.clustering.util.RandomAccess;

/**
 * Descriptor space in which descriptors can be averaged: compact descriptors are
 * linearized into real vectors.
 */
public interface LinearDescriptor {

	/**
	 * Expands a compact descriptor into a real vector that can be averaged and compared with
	 * means.
	 */
	LDescriptor linearize(CDescriptor desc);

	/**
	 * Distance from a compact descriptor to a linear one, such as a cluster mean.
	 */
	double calcDistance(CDescriptor desc1, LDescriptor desc2);

	double calcDistance(LDescriptor desc1, LDescriptor desc2);

	/** @return the mean of the descriptors, null for none */
	MeanResult calcMean(RandomAccess<CDescriptor> desc);

	/**
	 * Mean of a descriptor set and the member nearest to it.
	 */
	public interface MeanResult {

		LDescriptor getMean();

		/** @return the member nearest to the mean */
		CDescriptor getMeanRepresentant();

		/** @return the distance of the representant from the mean */
		double getRepresentantDistance();

		/** @return the position of the representant in the set */
		int getMeanRepresentantIndex();
	}
}
