package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Fixer for the alias, attached data, atom value, pseudo atom and multi-center errors.
 * The presence of the structures given in the error is undesired in the molecule.
 * This class implements a general Fixer to remove the structures that fail.
 */
@Fixes(
{
    StructureCheckerErrorType.ALIAS,
    StructureCheckerErrorType.ALIAS_ATOM,
    StructureCheckerErrorType.ALIAS_GROUP,
    StructureCheckerErrorType.ALIAS_NONE,
    StructureCheckerErrorType.ATTACHED_DATA,
    StructureCheckerErrorType.ATOM_VALUE,
    StructureCheckerErrorType.PSEUDO,
    StructureCheckerErrorType.PSEUDO_NO_GROUP,
    StructureCheckerErrorType.MULTI_CENTER
})
public class RemoveAtomFixer extends AbstractStructureFixer {

    // Removes every atom in the result and always reports success, even when the list is empty.
    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        for (MolAtom a : result.getAtoms()) {
            molecule.removeAtom(a);
        }
        return true;
    }

}
