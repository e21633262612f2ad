package beldetia.jchem.db;

/**
 * Thrown when an import or export of structures failed.
 */
public class TransferException extends Exception {

    public TransferException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that stopped the transfer as the cause.
     */
    public TransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
