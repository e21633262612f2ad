/*
 * Flags bonds whose length lies outside a fixed range, ignoring coordination bonds and skipping
 * three-dimensional molecules altogether.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class BondLengthChecker extends BondChecker {

    public BondLengthChecker() {
        super(StructureCheckerErrorType.BOND_LENGTH);
    }

    protected StructureCheckerResult check1(Molecule molecule) {
        return molecule.getDim() == 3 ? null : super.check1(molecule);
    }

    protected boolean check(Molecule molecule, MolBond molBond) {
        if(molBond.getType() == MolBond.COORDINATION) {
            return false;
        }
        // The accepted range is 0.77 to 2 * 1.155 = 2.31 inclusive; e.g. a length of 2.4 or 0.7 is
        // flagged.
        return molBond.getLength() < 0.77 || molBond.getLength() > 2 * 1.155;
    }

}
