/*
 * Registers the ISOCYANATE error type and gives the TransformChecker base an atom-mapped SMARTS
 * query: an N+–C-=O pattern.
 */
package beldetia.checkers;

public class IsocyanateChecker extends TransformChecker {

    public IsocyanateChecker() {
        super(StructureCheckerErrorType.ISOCYANATE);
    }

    protected String getQuerySmarts() {
        return "[N+:1][C-:2]=[O:3]";
    }

}
