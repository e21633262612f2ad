package beldetia.nfunk.jep;

/**
 * The parser's exception with the cause constructors the code uses.
 * Thin layer over {@link org.nfunk.jep.ParseException} of the JEP library.
 */
public class ParseException extends org.nfunk.jep.ParseException {

    private static final long serialVersionUID = 1L;

    public ParseException() {
    }

    public ParseException(String message) {
        super(message);
    }

    /** The message is the cause's text. */
    public ParseException(Throwable cause) {
        // A null cause is accepted. The message is then null, and initCause(null) records no
        // cause.
        super(cause == null ? null : cause.toString());
        initCause(cause);
    }

    public ParseException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
