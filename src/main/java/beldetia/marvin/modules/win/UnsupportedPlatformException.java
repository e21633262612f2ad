package beldetia.marvin.modules.win;

import java.io.IOException;

/**
 * Thrown when a Windows-only feature (OLE server, registry, COM bridge) is
 * asked for on another platform or in an untrusted context.
 */
public class UnsupportedPlatformException extends IOException {

    /**
     * @param message what is not supported
     */
    public UnsupportedPlatformException(String message) {
	// As an IOException it reaches callers through the throws clauses of register and unregister.
	super(message);
    }
}
