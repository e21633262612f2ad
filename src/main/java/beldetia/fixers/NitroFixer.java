package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;

/**
 * Fixer class for the NITRO error.
 * It converts the PAC-11 non-preferred formal charges.
 * Ex: <img src="doc-files/nitro.png"/>
 */
@Fixes(StructureCheckerErrorType.NITRO)
public class NitroFixer extends TransformFixer {
    /**
     * Moves the nitro charges into the neutral O=N=O form. Maps 1 and 2 keep the atom identities.
     */
    @Override
    protected String getQuerySmarts() {
        return "[O-:2][N+:1]=O>>[O:2]=[N:1]=O";
    }
}
