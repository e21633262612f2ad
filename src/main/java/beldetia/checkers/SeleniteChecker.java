package beldetia.checkers;

/**
 * Class to indicate a selenite: a selenium atom having +1 charge, two single
 * bonds to oxygen atoms and having another oxygen atom with -1 charge.
 */
public class SeleniteChecker extends TransformChecker {

    /**
     * Creates a Selenite Checker.
     */
    public SeleniteChecker() {
        super(StructureCheckerErrorType.SELENITE);
    }

    @Override
    protected String getQuerySmarts() {
        // Map numbers 1 and 2 tag the charged selenium and the negative oxygen, so a match result
        // lists exactly those two atoms after the other query atoms.
        return "[O;X2][Se+:1]([O;X2])[#8-:2]";
     }
}
