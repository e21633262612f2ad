package beldetia.checkers;

/**
 * Class to indicate a silicate: a silicon atom having +1 charge, two single
 * bonds to oxygen atoms and having another oxygen atom with -1 charge.
 */
public class SilicateChecker extends TransformChecker {

    /**
     * Creates a Silicate Checker.
     */
    public SilicateChecker() {
        super(StructureCheckerErrorType.SILICATE);
    }

    @Override
    protected String getQuerySmarts() {
        // Map numbers 1 and 2 tag the charged silicon and the negative oxygen; the two neutral
        // oxygens only constrain the match and must have two connections each.
        return "[O;X2][Si+:1]([O;X2])[#8-:2]";
    }
}
