package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * <p>The fingerprints is based on calculating some distance based property and
 * then create a binned series from this property, where the bins are equally
 * distributed along interval (minDist, maxDist). (Currently not fully finalized)
 *</p> 
 *
 */
public class DistributionFingerprint extends DistanceRangeFingerprint<int[]> {
	
	/** Minimum of the interval */
	private double minDist = 0;
	
	/** Maximum of the interval */
	private double maxDist = 20.0;
	
	/** Bin size */
	private double binSize = 0.5;


	/**
	 * Constructor
	 */
	public DistributionFingerprint() {
		setAtomSelection(DistanceRangeSetFactory.AtomSelection.MAX_DISTANCE_ON_GRAPH_WITH_CENTER);
	}
	
	public int[] generate(Molecule mol) throws AlignmentException {
		// With the defaults (20.0-0)/0.5 gives 40 bins per selected atom; ceil keeps a partial
		// last bin, e.g. a 0.3 bin size gives ceil(66.67) = 67.
		int sizeIncl = (int) Math.ceil((maxDist-minDist)/binSize);
		int[] atomselect = drf.getSelectedAtoms(mol);
		// Layout is one block of sizeIncl counters per selected atom, block i starting at
		// i*sizeIncl.
		int[] res = new int[sizeIncl*atomselect.length];
		int k = 0;
		MinMaxDistance mmd = new MinMaxDistance();
		StatusMol status = mmd.setMolecule(mol);
		// A setup error is thrown rather than returning an all-zero array.
		if (!status.isError()) {
			
			for (int i = 0; i < atomselect.length; i++) {
				for (int j = 0; j < mol.getAtomCount(); j++) {
					// The selected atom is never paired with itself.
					if (j != atomselect[i]) {
						// The map is cleared before each pair so the previous pair's mapping does
						// not carry over.
						mmd.resetMap();
						mmd.setVisualizer(vis);
						mmd.setAtom1(atomselect[i]);
						mmd.setAtom2(j);
						double distMin;
						double distMax = mmd.calcMaxDist();
						if (mmd.getStatusOpt().isError())
							throw new AlignmentException(mmd.getStatusOpt().toString());
						distMin = mmd.calcMinDist();
						if (mmd.getStatusOpt().isError())
							throw new AlignmentException(mmd.getStatusOpt().toString());
						// The two results are swapped when they come out in reverse order, so
						// distMin is never above distMax.
						if (distMin > distMax) {
							double tmp = distMax;
							distMax = distMin;
							distMin = tmp;
						}
						int s1 = i*sizeIncl+pos(distMin);
						// Every bin from distMin up to distMax gets one count for the pair.
						int s2 = i*sizeIncl+pos(distMax);
						for (int s = s1; s <= s2; s++) {
							res[s]++;
						}
					}
				}
			}
		} else {
			throw new AlignmentException(status.toString());
		}
		return res;
	}
	
	/**
	 * For a property value dist this calculates the bin index of the value
	 * @param dist The property value in angstrom
	 * @return Bin index
	 */
	public int pos(double dist) {
		// The value is clamped to [0, maxDist-minDist] after subtracting minDist, and the index is
		// clamped to the last bin, so a distance at or above maxDist falls in the last bin.
		return  Math.min((int) Math.floor(Math.max(Math.min(dist-minDist, maxDist-minDist),0.0)/binSize),
				(int) Math.ceil((maxDist-minDist)/binSize)-1);
	}

	
	/**
	 * Sets the bin size 
	 * @param binSize	The new bin size in angstrom unit
	 */
	public void setBinSize(double binSize) {
		this.binSize = binSize;
	}

	/**
	 * Sets the maximum value of the interval
	 * @param maxDist The new maximum value to use in angstrom unit  
	 */
	public void setMaxDist(double maxDist) {
		this.maxDist = maxDist;
	}

	/**
	 * Sets the minimum value of the interval
	 * @param minDist The new minimum value to use in angstrom unit  
	 */
	public void setMinDist(double minDist) {
		this.minDist = minDist;
	}
}
