/*
 * Base for atom labellers: subclasses append label text, while visibility defaults to true and
 * setMol does nothing.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public abstract class AtomLabelProp {
	public boolean isVisible(MolAtom atom) { return true; }
	public void setMol(MoleculeGraph mol) { }
	public abstract void appendLabel(StringBuffer buf, MolAtom atom, int drawMode);
}
