/*
 * Registers the DIAZONIUM error type and gives the TransformChecker base an atom-mapped SMARTS
 * query: a carbon on N=N+.
 */
package beldetia.checkers;

public class DiazoniumChecker extends TransformChecker {

    public DiazoniumChecker() {
        super(StructureCheckerErrorType.DIAZONIUM);
    }

    protected String getQuerySmarts() {
        return "[#6][N:1]=[N+:2]";
    }

}
