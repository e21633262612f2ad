package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Atom labeller module that shows the atom numbers (index in the molecule plus
 * one). Loaded by name by the atom labeller of the painter when atom numbers are
 * switched on.
 */
public class AtomIndexLabeller extends AtomLabelProp {
	private MoleculeGraph mol;

	public void setMol(MoleculeGraph mol) {
		this.mol = mol;
	}

	public boolean isVisible(MolAtom atom) {
		return index(atom) >= 0;
	}

	public void appendLabel(StringBuffer buf, MolAtom atom, int drawMode) {
		int i = index(atom);
		if (i >= 0) {
			// Indices are zero-based, labels one-based.
			buf.append(i + 1);
			buf.append(',');
		}
	}

	private int index(MolAtom atom) {
		// Without setMol the atom's own parent is used, so numbering follows the molecule the atom
		// belongs to.
		MoleculeGraph m = (mol != null) ? mol : atom.getParent();
		return (m != null) ? m.indexOf(atom) : -1;
	}
}
