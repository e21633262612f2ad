package beldetia.checkers.result;

/**
 * Result of a checker that is not built in. Its error type is
 * {@link beldetia.checkers.StructureCheckerErrorType#EXTERNAL}; the error code tells which
 * external error it is, and fixers are looked up by this code.
 */
public interface ExternalStructureCheckerResult extends StructureCheckerResult {

    /**
     * @return the code of the external error
     */
    public String getErrorCode();
}
