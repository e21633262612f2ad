/*
 * List of molecule-bound constraints adding bulk ring disabling, an assignment check, mean MSD
 * over all entries, and an iterator over one molecule ID's constraints.
 */
package beldetia.marvin.alignment;

import java.util.Iterator;

class AssignedConstraintList<TT extends AssignedConstraint> extends
		ConstraintList<TT> {
	// -------------- constr ----------------
	public AssignedConstraintList() {
		super();
	}

	// -------------- set -------------------
	public void setDisabledByRing(boolean b) {
		for (AssignedConstraint ac : this) {
			ac.setDisabledByRing(b);
		}

	}

	// -------------- is --------------------

	public boolean isAssigned() {
		// An empty list counts as assigned, since no entry can fail the check.
		for (AssignedConstraint ac : this) {
			if (!ac.isAssignedToAtom()) {
				return false;
			}
		}
		return true;
	}

	public double getMSD() {
		double sum = 0;
		for (AssignedConstraint ac : this) {
			sum += ac.getMSDComponent();
		}
		// Averages over every entry; an empty list gives 0/0, which is NaN.
		sum /= size();
		return sum;
	}

	/**
	 * Iterator over the constraints assigned to the given molecule.
	 *
	 * @param molID the molecule whose constraints are picked
	 */
	public Iterator<TT> iterator(final int molID) {
		return new Iterator<TT>() {
			int index = -1;

			// hasNext moves index to the next match and next only reads it, so each next must
			// follow exactly one hasNext that returned true.
			public boolean hasNext() {
				while (++index < cl.size()) {
					if (cl.get(index).isAssignedToMolID(molID)) {
						return true;
					}
				}
				return false;
			}

			public TT next() {
				return cl.get(index);
			}

			public void remove() {
				throw new UnsupportedOperationException("Not supported yet.");
			}
		};
	}
}
