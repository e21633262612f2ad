package beldetia.naming;

import beldetia.formats.MolFormatException;

/**
 * Thrown when a name cannot be converted to a structure.
 */
public class NameFormatException extends MolFormatException {

    private static final long serialVersionUID = 1L;

    public NameFormatException(String msg) {
        super(msg);
    }

    /** Wraps a failure of the conversion; the message is the cause's. */
    public NameFormatException(Throwable cause) {
        // A cause without a message falls back to its toString(), which names the cause's class.
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        initCause(cause);
    }
}
