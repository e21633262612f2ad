/*
 * Reads numberOfReactants molecules from a single iterator into one reactant set and yields only
 * that set. next then marks progress complete and leaves hasNext false.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

class SingleFileReactantSetEnumerator implements ReactantSetEnumeration {
	private Molecule[] nextMols;
	private Throwable throwable;

	private double progress = 0.0;

	public SingleFileReactantSetEnumerator(MoleculeIterator[] reactantIterators, int numberOfReactants) {
		// Any of these cases leaves nextMols null, so no set is produced.
		if ((numberOfReactants == 0) || (reactantIterators.length != 1) || (numberOfReactants == reactantIterators.length)) {
			return;
		}
		nextMols = new Molecule[numberOfReactants];
		for (int count = 0; count < numberOfReactants; count++) {
			if (reactantIterators[0].hasNext()) {
				nextMols[count] = reactantIterators[0].next();
			} else {
				// Missing molecules leave null slots; getThrowable reports the error only after
				// the set has been taken.
				throwable = reactantIterators[0].getThrowable();
			}
		}
	}

	@Override
	public boolean hasNext() {
		return nextMols != null;
	}

	@Override
	public Molecule[] next() {
		Molecule[] mols = nextMols;
		nextMols = null;
		progress = 1.0;
		return mols;
	}
	
	@Override
	public double getProgress() {
		return progress;
	}

	Throwable getThrowable() {
		return !hasNext() && throwable != null ? throwable : null;
	}
}
