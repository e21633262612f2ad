/*
 * Registers the NITRO error type and gives the TransformChecker base an atom-mapped SMARTS query:
 * a charge-separated O-–N+=O.
 */
package beldetia.checkers;

public class NitroChecker extends TransformChecker {

    public NitroChecker() {
        super(StructureCheckerErrorType.NITRO);
    }

    protected String getQuerySmarts() {
        return "[O-:2][N+:1]=O";
    }

}
