package beldetia.reaction;

/**
 * Error of a reaction: a reaction that cannot be set or performed.
 */
public class ReactionException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message, with no cause attached.
     */
    public ReactionException(String msg) {
        super(msg);
    }
}
