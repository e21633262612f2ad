/*
 * Checked exception for descriptor generation failures, carrying a message and, optionally, the
 * underlying cause.
 */
package beldetia.descriptors;

/**
 * Error while generating a molecular descriptor.
 */
public class MDGeneratorException extends Exception {
    private static final long serialVersionUID = 1L;

    public MDGeneratorException(String message) {
        super(message);
    }

    public MDGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
