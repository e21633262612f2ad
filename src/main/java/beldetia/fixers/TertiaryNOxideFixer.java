package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;

/**
 * Fixer class for the TERTIARY_NOXIDE error.
 * It converts the PAC-11 non-preferred formal charges.
 * Ex: <img src="doc-files/tertiaryNOxide.png"/>
 */
@Fixes(StructureCheckerErrorType.TERTIARY_NOXIDE)
public class TertiaryNOxideFixer extends TransformFixer {
    @Override
    protected String getQuerySmarts() {
        // Applies to a four-connected nitrogen double-bonded to O, and rewrites it as N+ and O-.
        return "[#6]-[#7;X4:1]=[O:2]>>[#6][N+:1][O-:2]";
    }
}
