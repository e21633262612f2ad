/*
 * Flags each atom whose getMass value differs from the PeriodicSystem mass for its atomic number,
 * so any atom set to another mass is reported.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class IsotopeChecker extends AtomChecker {

    public IsotopeChecker() {
        super(StructureCheckerErrorType.ISOTOPE);
    }

    protected boolean check(Molecule molecule, MolAtom molAtom) {
        return molAtom.getMass() != PeriodicSystem.getMass(molAtom.getAtno());
    }

}
