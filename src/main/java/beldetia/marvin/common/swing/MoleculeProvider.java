package beldetia.marvin.common.swing;

import beldetia.struc.Molecule;

/**
 * Gives molecules by index to an editor and takes the edited ones back (e.g. the cells of
 * the viewer to the sketcher).
 */
public interface MoleculeProvider {

    /** The molecule at the index (a copy the editor may change), or null. */
    public Molecule getMolecule(int index);

    /**
     * Stores the edited molecule at the index.
     * @param centerPicked whether the view should be centred on the picked atoms
     */
    public void setMolecule(int index, Molecule mol, boolean centerPicked);
}
