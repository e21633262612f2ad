/*
 * Tries the two possible matchings of two selected atoms per molecule: first in order, then
 * crossed.
 */
package beldetia.marvin.alignment;

class OrientationSimple extends Orientation {
	int[] baseAtoms, otherAtoms;
	int count;

	public OrientationSimple(AlignmentMolecule mol0, AlignmentMolecule mol1) throws AlignmentException {
		super(mol0, mol1);
		baseAtoms = mol0.getDrsForPreAlign().getAtomSeqIndex();
		otherAtoms = mol1.getDrsForPreAlign().getAtomSeqIndex();
		// Any other count is rejected; selectedBaseAtoms shares mol0's index array, so only the
		// other side is reordered.
		if (baseAtoms.length == 2 && otherAtoms.length == 2) {
			count = 0;
			selectedBaseAtoms = baseAtoms;
			selectedOtherAtoms = new int[otherAtoms.length];
		} else {
			throw new AlignmentException("Simple orientation is only for two selected atoms");
		}
	}

	@Override
	public boolean calcNextAtomPairs() {
		// count 0 pairs a with a' and b with b', count 1 pairs a with b' and b with a', and from 2
		// on it gives false until reset.
		switch (count) {
		case 0: 
			selectedOtherAtoms[0] = otherAtoms[0];
			selectedOtherAtoms[1] = otherAtoms[1];
			break;
		case 1:
			selectedOtherAtoms[0] = otherAtoms[1];
			selectedOtherAtoms[1] = otherAtoms[0];
			break;
		default:
			return false; 
		}
		count ++;
		return true;
	}

	@Override
	public void reset() {
		count = 0;
	}

	@Override
	public boolean areConstraintsAddable() {
		return false;
	}

}
