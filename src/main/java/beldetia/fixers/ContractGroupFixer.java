package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Fixer for the ABBREVIATED_GROUP error.
 * It abbreviates the Sgroups if it is possible.
 * Ex: <img src="doc-files/abbrevGroup.png"/>
 */
@Fixes(StructureCheckerErrorType.ABBREVIATED_GROUP)
public class ContractGroupFixer extends AbstractStructureFixer {

    /**
     * Returns whatever contractSgroups reports for the whole molecule, not only for the groups
     * named in the result.
     */
    @Override
    public boolean fix(StructureCheckerResult result) {
        return result.getMolecule().contractSgroups();
    }

}
