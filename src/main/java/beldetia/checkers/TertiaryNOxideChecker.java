package beldetia.checkers;

/**
 * Class to indicate a tertiary N-Oxide: a nitrogen having four connections, a
 * formally double bonded but neutral oxygen atom and a carbon neighbour.
 */
 public class TertiaryNOxideChecker extends TransformChecker {

    /**
     * Creates a TertiaryNOxide Checker.
     */
    public TertiaryNOxideChecker() {
        super(StructureCheckerErrorType.TERTIARY_NOXIDE);
    }

    @Override
    protected String getQuerySmarts() {
        // X4 means four connections on the nitrogen; the single bonded carbon and double bonded
        // oxygen are part of those.
        return "[#6]-[#7;X4:1]=[O:2]";
    }
}
