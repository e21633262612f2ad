package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;

/**
 * Fixer class for the AROMATIC_NOXIDE error.
 * It converts the aromatic N-oxide into N-oxide.
 * Ex: <img src="doc-files/aromaticNOxide.png"/>
 */
@Fixes(StructureCheckerErrorType.AROMATIC_NOXIDE)
public class AromaticNOxideFixer extends TransformFixer {
    /**
     * Marks the mapped n=O as a charged N+ and O- pair. Atom maps 1 and 2 tie the reactant atoms
     * to the product atoms.
     */
    @Override
    protected String getQuerySmarts() {
        return "[n:1]=[O:2]>>[N+:1][#8-:2]";
    }
}
