/*
 * Registers the NITRONE error type and gives the TransformChecker base an atom-mapped SMARTS
 * query: a C=N=O pattern.
 */
package beldetia.checkers;

public class NitroneChecker extends TransformChecker {

    public NitroneChecker() {
        super(StructureCheckerErrorType.NITRONE);
    }

    protected String getQuerySmarts() {
        return "C=[N:1]=[O:2]";
    }

}
