package beldetia.util;

/**
 * Gets the errors of a batch operation (e.g. an exporter writing many
 * molecules) and decides whether the operation goes on.
 */
public interface ErrorProcessor {

    /**
     * Handles one error.
     *
     * @param t the error
     * @return <code>true</code> to continue, <code>false</code> to stop
     */
    boolean processError(Throwable t);
}
