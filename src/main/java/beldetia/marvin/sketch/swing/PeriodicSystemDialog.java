package beldetia.marvin.sketch.swing;

import beldetia.struc.Molecule;

/**
 * The periodic table dialog of the sketcher: picking an element (or a special atom) sets the
 * drawing mode of the panel.
 */
public interface PeriodicSystemDialog {

    /** The molecule whose atoms the dialog works on (for the atom property pages). */
    void setMolecule(Molecule mol);

    /** Releases the listeners and components of the dialog. */
    void releaseAll();
}
