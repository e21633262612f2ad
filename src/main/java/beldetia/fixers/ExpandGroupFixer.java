package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Fixer for the ABBREVIATED_GROUP error.
 * It expands the abbreviated groups.
 * Ex: <img src="doc-files/expandGroup.png"/>
 */
@Fixes(StructureCheckerErrorType.ABBREVIATED_GROUP)
public class ExpandGroupFixer extends AbstractStructureFixer {

    /**
     * Expands every Sgroup in the molecule, not only those in the result.
     */
    @Override
    public boolean fix(StructureCheckerResult result) {
        return result.getMolecule().expandSgroups();
    }

}
