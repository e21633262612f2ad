package beldetia.jchem.db;

/**
 * Thrown when a structure table row cannot be written.
 */
public class UpdateHandlerException extends java.sql.SQLException {

    public UpdateHandlerException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, reachable through getCause.
     */
    public UpdateHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
