package beldetia.checkers;

/**
 * Class to indicate a sulfine: a sulfur atom having +1 charge, a double bond to
 * carbon atom and a single bond to an oxygen atom having -1 charge.
 */
 public class SulfineChecker extends TransformChecker {

    /**
     * Creates a Sulfine Checker.
     */
    public SulfineChecker() {
        super(StructureCheckerErrorType.SULFINE);
    }

    @Override
    protected String getQuerySmarts() {
        // Map numbers 1 and 2 tag the positive sulfur and the negative oxygen; the carbon bearing
        // two carbons must be double bonded to the sulfur.
        return "[#6]C([#6])=[S+:1][#8-:2]";
     }
}
