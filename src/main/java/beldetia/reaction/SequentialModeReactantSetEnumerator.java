/*
 * Zips several molecule iterators into reactant sets. Each call to next returns one molecule per
 * iterator and repeats the last molecule of any exhausted iterator, until all of them are
 * exhausted. Example: A1, A2 and B1 give {A1,B1}, then {A2,B1}, then the end.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import java.util.NoSuchElementException;

class SequentialModeReactantSetEnumerator implements ReactantSetEnumeration {
	private MoleculeIterator[] reactantIterators;
	private Molecule[] nextMols;
	private Throwable throwable = null;

	public SequentialModeReactantSetEnumerator(MoleculeIterator[] reactantIterators, boolean ignoreError) {
		this.reactantIterators = reactantIterators;
		this.nextMols = new Molecule[reactantIterators.length];
		// Loads the first set into nextMols; the all-null result of this call is discarded.
		this.next();
	}

	public boolean hasNext() {
		// Once an exhausted iterator has reported an error, hasNext and next throw
		// NoSuchElementException instead of returning.
		if (throwable != null) {
			throw new NoSuchElementException(throwable.getMessage());
		}
		return nextMols != null;
	}

	public Molecule[] next() {
		if (throwable != null) {
			throw new NoSuchElementException(throwable.getMessage());
		}
		if (hasNext()) {
			Molecule[] mols = nextMols;
			nextMols = new Molecule[reactantIterators.length];

			boolean isEndReached = true;
			for (int i = 0; i < reactantIterators.length; i++) {
				isEndReached &= !reactantIterators[i].hasNext();

				if (reactantIterators[i].hasNext()) {
					nextMols[i] = reactantIterators[i].next();
				} else {
					// exhausted iterator: keep reusing its last molecule
					if (throwable == null)
						throwable = reactantIterators[i].getThrowable();
					nextMols[i] = mols[i];
				}
			}

			// Set only if every iterator was already empty before this call read from it.
			if (isEndReached) {
				nextMols = null;
			}
			return mols;
		}
		return null;
	}

	
	public double getProgress() {
		double min = 1.;
		for (MoleculeIterator it : reactantIterators) {
			double p = it.estimateProgress();
			min = Math.min(p, min);
		}
		return min;
	}
	
}
