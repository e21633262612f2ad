package beldetia.marvin.util;

import java.io.IOException;

/**
 * Exceptions built with their cause.
 */
public final class JavaLangUtil {

    private JavaLangUtil() {
    }

    /**
     * @param message the message
     * @param cause   the cause
     * @return a new IOException with that cause
     */
    public static IOException newIOException(String message, Throwable cause) {
	return new IOException(message, cause);
    }

    /**
     * Wraps an exception into an unchecked one; the message is the cause's.
     *
     * @param cause the cause
     * @return a new RuntimeException with that cause
     */
    public static RuntimeException newRuntimeException(Exception cause) {
	// A cause whose message is null gives a null message here, unlike RuntimeException(cause),
	// which uses cause.toString().
	return new RuntimeException(cause.getMessage(), cause);
    }
}
