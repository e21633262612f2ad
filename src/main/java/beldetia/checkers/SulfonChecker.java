package beldetia.checkers;

/**
 * Class to indicate a sulfon: a sulfur atom having +1 charge, having two single
 * bonds to carbon atoms and a single bond to an oxygen atom with -1 charge.
 */
public class SulfonChecker extends TransformChecker {

    /**
     * Creates a Sulfon Checker.
     */
    public SulfonChecker() {
        super(StructureCheckerErrorType.SULFON);
    }

    @Override
    protected String getQuerySmarts() {
         // X3 requires exactly three connections on the positive sulfur, so sulfur with further
         // substituents does not match.
         return "[#6][S;X3+:1]([#6])[#8-:2]";
     }
}
