/*
 * A checked exception carrying a message, a cause or both.
 */
package beldetia.marvin.uif.module;

/**
 * A GUI module configuration could not be read.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Throwable cause) {
        // Uses the cause's own message, not its toString; a null cause gives a null message.
        super(cause != null ? cause.getMessage() : null, cause);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
