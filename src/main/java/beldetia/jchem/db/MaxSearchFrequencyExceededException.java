package beldetia.jchem.db;

/**
 * Thrown when more searches are started in a minute than the licence allows.
 */
public class MaxSearchFrequencyExceededException extends DatabaseSearchException {

    /**
     * Carries only a message, with no cause attached.
     */
    public MaxSearchFrequencyExceededException(String message) {
        super(message);
    }
}
