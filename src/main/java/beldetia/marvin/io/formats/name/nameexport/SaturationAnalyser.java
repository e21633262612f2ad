package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Finds the multiple bonds of a part, which its name cites as -ene and -yne endings.
 */
class SaturationAnalyser {

    private SaturationAnalyser() {}

    /**
     * Records each double and triple bond of the part's molecule in the modifiers; a part with
     * a retained name (benzene, pyridine, naphthalene) has its mancude bonds in the name.
     */
    static void analyse(SimplePart part, Modifiers mods) {
        // A retained name already implies its bonds, so nothing is recorded.
        if (part.hasRetainedName()) {
            return;
        }
        Molecule m = part.originalMolecule;
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int t = b.getType();
            // Only bond types 2 and 3 are recorded; every other type is left out.
            if (t == 2 || t == 3) {
                // Atom indices refer to the part's own molecule.
                mods.addBond(m.indexOf(b.getAtom1()), m.indexOf(b.getAtom2()), t, Chem.getEZ(b.getAtom1(), b.getAtom2()));
            }
        }
    }

    /** 1 if the molecule has only single bonds, 0 otherwise. */
    static int saturation(Molecule m) {
        // A molecule with no bonds counts as saturated and gives 1.
        for (int i = m.getBondCount(); --i >= 0;) {
            if (m.getBond(i).getType() != 1) {
                return 0;
            }
        }
        return 1;
    }
}
