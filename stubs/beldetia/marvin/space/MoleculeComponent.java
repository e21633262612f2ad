/*
 * Stand-in for the 3D molecule viewer's scene/cell/component model, which is not part of this tree
 * (the viewer is a whole 3D renderer and is not rebuilt here). It keeps only what the alignment
 * dialog calls: a scene holding cells of components, an event handler that adds a
 * component to the current cell and records error messages. Nothing is rendered.
 */
package beldetia.marvin.space;

import beldetia.struc.Molecule;

/**
 * A molecule shown in the scene.
 */
public class MoleculeComponent extends GraphicComponent {

    private final Molecule molecule;

    /**
     * Whether edits made through this component are written back to the molecule it was made
     * from; subclasses set it.
     */
    protected boolean modifiesOrigin = true;

    public MoleculeComponent(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * The molecule itself, not a copy.
     */
    public Molecule getMolecule() {
        return molecule;
    }

    public boolean isModifiesOrigin() {
        return modifiesOrigin;
    }
}
