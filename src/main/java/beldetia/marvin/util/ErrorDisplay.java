package beldetia.marvin.util;

/**
 * Reports errors and warnings to the user (a dialog, a console, ...).
 */
public interface ErrorDisplay {

    /**
     * Reports an error.
     *
     * @param message the text for the user
     * @param t       the cause, may be <code>null</code>
     */
    void error(String message, Throwable t);

    /**
     * Reports an error by its throwable alone.
     *
     * @param t the error
     */
    void error(Throwable t);

    /**
     * Reports a warning.
     *
     * @param message the text for the user
     * @param parent  the component the message belongs to, may be <code>null</code>
     */
    void warning(String message, Object parent);

    /**
     * Reports an operation refused by the security manager (e.g. an applet
     * sandbox that does not allow loading a module or reading a file).
     *
     * @param e      the refusal
     * @param parent the component the message belongs to, may be <code>null</code>
     */
    void firewallError(SecurityException e, Object parent);
}
