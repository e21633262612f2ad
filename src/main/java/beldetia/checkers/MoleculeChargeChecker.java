/*
 * Reports a molecule whose formal charges do not sum to zero and lists each charged atom in the
 * result.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

public class MoleculeChargeChecker extends AbstractStructureChecker {

    public MoleculeChargeChecker() {
        super(StructureCheckerErrorType.MOLECULE_CHARGE);
    }

    protected StructureCheckerResult check1(Molecule molecule) {
        // A reaction is skipped entirely and gets no result.
        if (molecule instanceof RxnMolecule) {
           return null;
        }
        int charge = 0;
        List<MolAtom> chargedAtoms = new ArrayList<MolAtom>();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            int cc = molecule.getAtom(i).getCharge();
            if (cc != 0) {
                chargedAtoms.add(molecule.getAtom(i));
            }
            charge += cc;
        }
        // The sum decides, not the number of charged atoms: a +1 and a -1 atom cancel to 0 and
        // give null, while a lone +1 atom gives a result holding that atom. The description count
        // is the number of charged atoms.
        return charge != 0 ? new DefaultStructureCheckerResult(chargedAtoms, new ArrayList<MolBond>(),
                StructureCheckerErrorType.MOLECULE_CHARGE, molecule, getErrorDescription(chargedAtoms.size()),
                getName(), getLocalMenuName(), getHelpText(), getIcon()) : null;
    }

}
