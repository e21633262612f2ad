package beldetia.checkers;

/**
 * Class to indicate an sulfonium: sulfur atom having -1 charge, having two single
 * bonds to carbon atoms and having a single bond to a carbon atom with +1 charge.
 */
 public class SulfoniumChecker extends TransformChecker {

    /**
     * Creates a Sulfonium Checker.
     */
    public SulfoniumChecker() {
        super(StructureCheckerErrorType.SULFONOIUM);
    }

    @Override
    protected String getQuerySmarts() {
         // Map number 1 tags the negative sulfur and 2 the positive carbon bonded to it; both
         // carbons on the other side are any-element carbons.
         return "[#6][S-:1]([#6])[C+:2]";
     }
}
