package beldetia.marvin.alignment;

/**
 * Thrown when an alignment cannot be set up or carried out.
 */
public class AlignmentException extends Exception {
    private static final long serialVersionUID = 1L;

    public AlignmentException() {
        super();
    }

    public AlignmentException(String message) {
        super(message);
    }

    /**
     * The message of this exception is cause.toString(), or null when cause is null.
     */
    public AlignmentException(Throwable cause) {
        super(cause);
    }

    public AlignmentException(String message, Throwable cause) {
        super(message, cause);
    }
}
