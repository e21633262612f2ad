/*
 * Registers the IMINIUM error type and gives the TransformChecker base an atom-mapped SMARTS
 * query: a C+ bound to a three-connected N.
 */
package beldetia.checkers;

public class IminiumChecker extends TransformChecker {

    public IminiumChecker() {
        super(StructureCheckerErrorType.IMINIUM);
    }

    protected String getQuerySmarts() {
        return "[#6;X3+:1]-[#7;X3:2]";
    }

}
