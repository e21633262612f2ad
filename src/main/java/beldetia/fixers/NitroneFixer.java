package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;

/**
 * Fixer class for the NITRONE error.
 * It converts the PAC-11 non-preferred formal charges.
 * Ex: <img src="doc-files/nitrone.png"/>
 */
@Fixes(StructureCheckerErrorType.NITRONE)
public class NitroneFixer extends TransformFixer {
    /**
     * Rewrites C=N=O as the charged C=N+-O- form.
     */
    @Override
    protected String getQuerySmarts() {
        return "C=[N:1]=[O:2]>>[#8-:2][N+:1]=C";
    }
}
