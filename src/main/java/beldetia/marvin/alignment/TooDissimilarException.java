package beldetia.marvin.alignment;

/**
 * Thrown when the molecules are too dissimilar to give an alignment (no result was found).
 */
public class TooDissimilarException extends AlignmentException {
    /**
     * A fixed serial version keeps serialized forms of this exception compatible.
     */
    private static final long serialVersionUID = 1L;

    public TooDissimilarException() {
        super("The molecules are too dissimilar to align.");
    }

    public TooDissimilarException(String message) {
        super(message);
    }
}
