package beldetia.enumeration.supergraph;

/**
 * Thrown when a Markush supergraph cannot be built, read or expanded.
 */
public class SupergraphException extends Exception {
    public SupergraphException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public SupergraphException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
