/*
 * Registers the NITROSO error type and gives the TransformChecker base an atom-mapped SMARTS
 * query: a carbon on NH2+ bonded to O-.
 */
package beldetia.checkers;

public class NitrosoChecker extends TransformChecker {

    public NitrosoChecker() {
        super(StructureCheckerErrorType.NITROSO);
    }

    protected String getQuerySmarts() {
        return "[#6][NH2+:1][O;X1-:2]";
    }

}
