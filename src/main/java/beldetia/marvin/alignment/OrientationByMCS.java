/*
 * Supplies Orientation with atom pairings taken from the common substructures that MCS finds
 * between the two molecules, one substructure per call.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.MCS;

class OrientationByMCS extends Orientation {
	MCS mcs;
	int seq = 0;
	int tryCountMax = -1;
	int maxMCSSize;

	public OrientationByMCS(AlignmentMolecule mol0, AlignmentMolecule mol1, int minSize)
			throws NoMCSException, AlignmentException {
		super(mol0, mol1);
		int[] color0 = mol0.getDrsForVolAlign().getColorOfAtoms();
		int[] color1 = mol1.getDrsForVolAlign().getColorOfAtoms();
		maxMCSSize = -1;
		if (mol0.getDrsForPreAlign().getColoredAtomCount() != mol0.getM().getAtomCount()
				|| mol1.getDrsForPreAlign().getColoredAtomCount() != mol1.getM().getAtomCount()) {
			throw new AlignmentException("Not all atoms are colored for MCS. ");
		}
		mcs = new MCS();
		mcs.setMolecules(mol0.getM(), color0, mol1.getM(), color1);					
		mcs.setAllCS(true);
		mcs.setDontBreakRingBonds(false);
		mcs.setMinimumCommonSize(minSize);
		if (!mcs.findFirst()) {
			throw new NoMCSException(minSize);										
		}
		// The pair arrays are sized by the first substructure found.
		maxMCSSize = mcs.getCSSize(seq);
		selectedBaseAtoms = new int[maxMCSSize];
		selectedOtherAtoms = new int[maxMCSSize];
	}

	@Override
	public boolean calcNextAtomPairs() {
		// Stops at tryCountMax (-1 never equals seq, which starts at 0, so there is no limit), at
		// the end of the list, or at a substructure smaller than the first. Index i of currentCS
		// is a mol0 atom and its value the matched mol1 atom, -1 meaning unmatched.
		if (seq != tryCountMax && seq != mcs.getCSCount() && maxMCSSize <=	mcs.getCSSize(seq)) {
			int[] currentCS = mcs.getCS(seq++);
			int act = 0;
			for (int i = 0; i < currentCS.length; i++) {
				if (currentCS[i] != -1) {
					selectedBaseAtoms[act] = i;
					selectedOtherAtoms[act++] = currentCS[i];
				}
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void reset() {
		seq = 0;		
	}

	@Override
	public boolean areConstraintsAddable() {
		return true;
	}

}
