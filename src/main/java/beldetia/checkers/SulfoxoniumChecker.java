package beldetia.checkers;

/**
 * Class to indicate an sulfoxonium: sulfur atom having +1 charge, having single
 * bonds to carbon atoms and having a double bonded carbon and -1 charged oxygen atom.
 */
 public class SulfoxoniumChecker extends TransformChecker {

    /**
     * Creates a Sulfoxonium Checker.
     */
    public SulfoxoniumChecker() {
        super(StructureCheckerErrorType.SULFOXONIUM);
    }

    @Override
    protected String getQuerySmarts() {
         // Same frame as the sulfoxide query, but the double bond goes to an aliphatic carbon
         // instead of an oxygen.
         return "[#6][S+:1]([#6])([#8-:2])=C";
     }
}
