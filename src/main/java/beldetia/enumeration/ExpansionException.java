package beldetia.enumeration;

/**
 * Thrown when the expansions of a generic structure cannot be made or counted.
 */
public class ExpansionException extends Exception {
    /**
     * Only a message is carried. No cause is chained.
     */
    public ExpansionException(String msg) {
        super(msg);
    }
}
