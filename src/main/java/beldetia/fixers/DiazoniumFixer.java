package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;

/**
 * Fixer class for the DIAZONIUM error.
 * It converts the PAC-11 non-preferred formal charges.
 * Ex: <img src="doc-files/diazonium.png"/>
 */
@Fixes(StructureCheckerErrorType.DIAZONIUM)
public class DiazoniumFixer extends TransformFixer {
    /**
     * Rewrites C-N=N+ as C-N+#N. Atom maps 1 and 2 keep the nitrogen identities.
     */
    @Override
    protected String getQuerySmarts() {
        return "[#6][N:1]=[N+:2]>>[#6][N+:1]#[N:2]";
    }
}
