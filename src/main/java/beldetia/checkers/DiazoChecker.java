/*
 * Registers the DIAZO error type and gives the TransformChecker base an atom-mapped SMARTS query:
 * a charged C–N≡N pattern.
 */
package beldetia.checkers;

public class DiazoChecker extends TransformChecker {

    public DiazoChecker() {
        super(StructureCheckerErrorType.DIAZO);
    }

    protected String getQuerySmarts() {
        return "[#6;X3-:1][N;X2+:2]#[N;X1:3]";
    }

}
