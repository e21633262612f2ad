/*
 * Ungroups only the Sgroups named by an Sgroup result, or every Sgroup of the molecule for any
 * other result type.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;

/**
 * Fixes the ABBREVIATED_GROUP errors.
 * It ungroups the Sgroups.
 * Ex: <img src="doc-files/ungroup.png"/>
 */
@Fixes(StructureCheckerErrorType.ABBREVIATED_GROUP)
public class UngroupFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        if (result instanceof SgroupCheckerResult) {
            // ret starts true and is ANDed, so one failed ungroup gives false while the remaining
            // groups are still tried. An empty group list gives true.
            boolean ret = true;
            for (Sgroup sGroup : ((SgroupCheckerResult) result).getSgroups()) {
                ret &= result.getMolecule().ungroupSgroup(sGroup);
            }
            return ret;
        } else {
            return result.getMolecule().ungroupSgroups();
        }
    }

}
