package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * What the buttons of the periodic table dialog do: the chosen element or special atom
 * becomes the object the editor draws (clicking an atom then changes it, clicking empty
 * space places a new one).
 */
public class PeriodicSystemPM {

    private final SketchPanel sketchPanel;
    private Molecule lastMolecule = null;

    public PeriodicSystemPM(SketchPanel sketchPanel) {
	this.sketchPanel = sketchPanel;
    }

    /**
     * An element button was pressed.
     *
     * @param atno atomic number (or a special atom type such as {@link MolAtom#ANY})
     */
    public void atomActionPerformed(int atno) {
	// Element buttons and query atoms both go through moleculeSelected as a one-atom molecule.
	moleculeSelected(new Molecule(null, new MolAtom(atno)));
    }

    /**
     * Puts the editor into the mode of drawing the given molecule. Empty molecules are
     * ignored.
     *
     * @return <code>false</code> if the molecule was empty or there is no editor
     */
    public boolean moleculeSelected(Molecule mol) {
	if (mol == null || mol.getAtomCount() == 0 || sketchPanel == null) {
	    return false;
	}
	// lastMolecule is recorded before the mode is created, so it holds this pick even when
	// createSM returns null and false is returned.
	lastMolecule = mol;
	SketchMode sm = sketchPanel.createSM(mol);
	if (sm == null) {
	    return false;
	}
	sketchPanel.setSketchMode(sm, false, false, false, false);
	return true;
    }

    /**
     * The molecule last given to the editor, <code>null</code> before the first pick.
     */
    public Molecule getLastMolecule() {
	return lastMolecule;
    }
}
