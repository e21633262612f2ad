package beldetia.util;

/**
 * Thrown by command line tools for a wrong or missing command line argument.
 */
public class ArgumentException extends Exception {

    /**
     * @param message what is wrong with the arguments
     */
    public ArgumentException(String message) {
	// An argument error carries only a message; there is no constructor taking a cause.
	super(message);
    }
}
