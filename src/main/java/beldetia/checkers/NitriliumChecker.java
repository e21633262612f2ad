/*
 * Registers the NITRILIUM error type and gives the TransformChecker base an atom-mapped SMARTS
 * query: a C+=N pattern.
 */
package beldetia.checkers;

public class NitriliumChecker extends TransformChecker {

    public NitriliumChecker() {
        super(StructureCheckerErrorType.NITRILIUM);
    }

    protected String getQuerySmarts() {
        return "[C;X2+:1]=[N;X2:2]";
    }

}
