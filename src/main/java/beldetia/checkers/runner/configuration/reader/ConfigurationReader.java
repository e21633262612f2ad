package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.StructureFixer;

import java.util.List;
import java.util.Map;

/**
 * Interface for classes that use different formats for configuration.
 * The getCheckerList gives back a list of configured StructureCheckers.
 * The getErrorTypeDefaultFixerMap gives back a default Fixer map for the error types.
 */
public interface ConfigurationReader {

    /**
     * Gives back a list of StructureCheckers.
     * @return a list of StructureCheckers
     */
    List<StructureChecker> getCheckerList();

    /**
     * Gives back a map of default Fixers mapped onto the error types.
     * @return a map of error types and default fixers
     * @see StructureCheckerErrorType
     * @see StructureFixer
     */
    Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap();


}
