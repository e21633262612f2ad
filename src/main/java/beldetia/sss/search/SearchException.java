/*
 * Checked exception for a failed structure search; the Throwable constructor uses the cause's text
 * as the message, or null when the cause is null.
 */
package beldetia.sss.search;

/**
 * Error of a structure search.
 */
public class SearchException extends Exception {
    private static final long serialVersionUID = 1L;

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Exception cause) {
        super(message, cause);
    }

    public SearchException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}
