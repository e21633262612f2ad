package beldetia.marvin.plugin;

/**
 * Thrown when a calculator plugin cannot be created, set up or run. The error level tells how
 * serious it is: {@link #INPUT} for input the plugin refuses, {@link #ERROR} for failures (those
 * are reported with their cause by the callers).
 */
public class PluginException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The input was refused. */
    public static final int INPUT = 1;

    /** The plugin failed. */
    public static final int ERROR = 2;

    private final int errorLevel;

    public PluginException(String message) {
        // Without a level the message counts as a failure, not as refused input.
        this(message, ERROR);
    }

    public PluginException(String message, int errorLevel) {
        super(message);
        this.errorLevel = errorLevel;
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
        this.errorLevel = ERROR;
    }

    public int getErrorLevel() {
        return errorLevel;
    }

    /**
     * Returns the exception behind this one, or this exception if it has no cause.
     */
    public Throwable getException() {
        // Callers reporting the cause get the original throwable when there is one. Otherwise this
        // exception, with its own message, is returned.
        return getCause() != null ? getCause() : this;
    }
}
