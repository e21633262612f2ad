package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;

/**
 * The selection of an editor as a document: its main molecule graph is the
 * selected part of the molecule (a selection graph), its other objects are
 * the selected graphical objects.
 */
public class MSelectionDocument extends MDocument {

	private static final long serialVersionUID = 3349683683154958032L;

	/**
	 * Creates a selection document around a selection graph.
	 */
	public MSelectionDocument(MoleculeGraph selection) {
		super(selection);
	}

	/**
	 * Removes an atom from every molecule graph of the selection.
	 */
	public void removeAtomFromGraphs(MolAtom atom) {
		for (int i = 0; i < getObjectCount(); ++i) {
			MObject o = getObject(i);
			if (o instanceof MChemicalStruct) {
				MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
				// The membership test keeps removeAtom from running on graphs that do not hold the
				// atom.
				if (g.indexOf(atom) >= 0) {
					g.removeAtom(atom);
				}
			}
		}
	}

	/**
	 * Overridden so documents created through this method are selection documents too.
	 */
	protected MDocument newDocument(MoleculeGraph g) {
		return new MSelectionDocument(g);
	}
}
