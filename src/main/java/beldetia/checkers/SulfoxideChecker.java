package beldetia.checkers;

/**
 * Class to indicate a sulfoxide: a sulfur atom having +1 charge, having two single
 * bonds to carbon atoms, a -1 charged oxygen atom and a double bonded oxygen atom.
 */
 public class SulfoxideChecker extends TransformChecker {

    /**
     * Creates a Sulfoxide Checker.
     */
    public SulfoxideChecker() {
        super(StructureCheckerErrorType.SULFOXIDE);
    }

    @Override
    protected String getQuerySmarts() {
         // Map numbers 1 and 2 tag the positive sulfur and the negative oxygen; the extra double
         // bonded oxygen only has to be present.
         return "[#6][S+:1]([#6])([#8-:2])=O";
     }
}
