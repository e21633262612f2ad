package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Atom labeller module that shows the graph invariant of each atom (atoms
 * with the same number are symmetry equivalent). Loaded by name by the atom
 * labeller of the painter when graph invariants are switched on.
 */
public class AtomGrinvLabeller extends AtomLabelProp {
	private MoleculeGraph mol;
	private int[] grinv;

	public void setMol(MoleculeGraph mol) {
		this.mol = mol;
		grinv = null;
		// Invariants are computed once here; later edits to the molecule are not reflected until
		// setMol is called again.
		if (mol != null && mol.getAtomCount() > 0) {
			int[] g = new int[mol.getAtomCount()];
			try {
				// If getGrinv throws, the molecule gets no labels instead of failing the painting.
				mol.getGrinv(g);
				grinv = g;
			} catch (RuntimeException e) {
				// no invariants, no labels
				grinv = null;
			}
		}
	}

	public boolean isVisible(MolAtom atom) {
		return index(atom) >= 0;
	}

	public void appendLabel(StringBuffer buf, MolAtom atom, int drawMode) {
		int i = index(atom);
		if (i >= 0) {
			buf.append(grinv[i]);
			buf.append(',');
		}
	}

	private int index(MolAtom atom) {
		if (grinv == null || mol == null) {
			return -1;
		}
		int i = mol.indexOf(atom);
		// Atoms not in the molecule, or beyond the array computed at setMol, get no label.
		return (i >= 0 && i < grinv.length) ? i : -1;
	}
}
