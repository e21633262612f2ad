package beldetia.marvin.sketch.templates;

import java.io.IOException;

/**
 * This Exception will be thrown if template import fails.
 */
public class TemplateIOException extends RuntimeException {

    private final static String MESSAGE = "Error reading template set location";

    /**
     * Unchecked; the message is fixed text plus location, and the IOException stays as cause.
     */
    public TemplateIOException(IOException e, String location) {
        super(MESSAGE+": "+location, e);
    }
}
