package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Fixer for the two types of PSEUDO(-like) atoms.
 * It converts the pseudo atoms to normal carbon atom.
 * Ex: <img src="doc-files/convertToCarbon.png"/>
 */
@Fixes({StructureCheckerErrorType.PSEUDO, StructureCheckerErrorType.PSEUDO_NO_GROUP})
public class ConvertToCarbonFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        // Clears the alias first, so the converted atom no longer shows its pseudo label.
        for (MolAtom atom : result.getAtoms()) {
            atom.setAliasstr(null);
            // atomic number of carbon
            atom.setAtno(6);
        }
        // Reports success unconditionally, even when the result holds no atoms.
        return true;
    }

}
