package beldetia.descriptors;

/**
 * Error in the parameters of a molecular descriptor (bad XML configuration
 * or value).
 */
public class MDParametersException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers are not forced to catch it even where a method declares it.
     */
    public MDParametersException(String message) {
        super(message);
    }

    public MDParametersException(String message, Throwable cause) {
        super(message, cause);
    }
}
