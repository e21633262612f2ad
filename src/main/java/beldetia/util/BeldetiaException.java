package beldetia.util;

/**
 * General checked exception of the suite, mostly wrapping the cause of a
 * failed operation.
 */
public class BeldetiaException extends Exception {

    /**
     * @param message the detail message
     */
    public BeldetiaException(String message) {
	super(message);
    }

    /**
     * @param cause the failure being wrapped; its message becomes the message
     */
    public BeldetiaException(Throwable cause) {
	// The detail message is cause.toString(), which includes the cause's class name; it is null
	// for a null cause.
	super(cause);
    }

    /**
     * @param message the detail message
     * @param cause   the failure being wrapped
     */
    public BeldetiaException(String message, Throwable cause) {
	super(message, cause);
    }
}
