/*
 * A checked exception that callers must declare or catch; it can carry a message, a wrapped cause,
 * or both.
 */
package beldetia.jchem.db;

/**
 * Thrown when searching a structure table fails.
 */
public class DatabaseSearchException extends Exception {

    public DatabaseSearchException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes the cause's toString(), as Exception defines.
     */
    public DatabaseSearchException(Throwable cause) {
        super(cause);
    }

    public DatabaseSearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
