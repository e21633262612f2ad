/*
 * Registers the PHOSPHONIUM error type and gives the TransformChecker base an atom-mapped SMARTS
 * query: a P- with three carbons bonded to a C+.
 */
package beldetia.checkers;

public class PhosphoniumChecker extends TransformChecker {

    public PhosphoniumChecker() {
        super(StructureCheckerErrorType.PHOSPHONIUM);
    }

    protected String getQuerySmarts() {
        return "[#6][P-:1]([#6])([#6])[C+:2]";
    }

}
