/*
 * Flags an atom when any other atom of the molecule lies closer than 0.77, as measured by
 * StructureCheckerHelper.distance.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class OverlappingAtomsChecker extends AtomChecker {

    public OverlappingAtomsChecker() {
        super(StructureCheckerErrorType.OVERLAPPING_ATOMS);
    }

    protected boolean check(Molecule molecule, MolAtom molAtom) {
        for(int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atomI = molecule.getAtom(i);
            // Only identity excludes the atom itself, so two distinct atoms at the same position
            // flag each other.
            if(molAtom != atomI && StructureCheckerHelper.distance(molAtom, atomI) < 0.77) {
                return true;
            }
        }
        return false;
    }
}
