/*
 * Reports a molecule that carries the absolute stereo flag while StructureCheckerHelper finds
 * absolute stereo irrelevant to it.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class ChiralFlagErrorChecker extends AbstractStructureChecker {

    public ChiralFlagErrorChecker() {
        super(StructureCheckerErrorType.INVALID_CHIRAL_FLAG);
    }

    protected StructureCheckerResult check1(Molecule molecule) {
        boolean absoluteStereoRelevant = StructureCheckerHelper.isAbsoluteStereoRelevant(molecule);
        // Null means no error: either the flag is clear or absolute stereo matters. A finding
        // lists no atoms or bonds, so it concerns the whole molecule, with a description count of
        // 1.
        return molecule.isAbsStereo() && !absoluteStereoRelevant ?
                new DefaultStructureCheckerResult(new ArrayList<MolAtom>(), new ArrayList<MolBond>(),
                        StructureCheckerErrorType.INVALID_CHIRAL_FLAG, molecule, getErrorDescription(1),
                        getName(), getLocalMenuName(), getHelpText(), getIcon()) : null;
    }

}
