package beldetia.jchem.db;

/**
 * Thrown when a required property of the database or of a structure table is missing.
 */
public class PropertyNotSetException extends Exception {

    public PropertyNotSetException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception so that getCause can return it.
     */
    public PropertyNotSetException(String message, Throwable cause) {
        super(message, cause);
    }
}
