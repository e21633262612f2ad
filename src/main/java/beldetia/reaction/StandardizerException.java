package beldetia.reaction;

import beldetia.sss.search.SearchException;

/**
 * Error of a standardizer configuration or task.
 */
public class StandardizerException extends SearchException {
    /**
     * A fixed serial version stops the JVM from deriving one from the class shape, so serialized
     * instances stay readable after compatible changes.
     */
    private static final long serialVersionUID = 1L;

    public StandardizerException(String msg) {
        super(msg);
    }
}
