package beldetia.marvin.alignment;

/**
 * Thrown when an alignment has no constraint to optimize.
 */
class NoConstraintException extends AlignmentException {
    private static final long serialVersionUID = 1L;

    /**
     * The message is fixed and carries no detail of the alignment.
     */
    public NoConstraintException() {
        super("There is no constraint to align on.");
    }
}
