package beldetia.marvin.alignment;

/**
 * Thrown when the molecules have no common substructure of the requested minimum size.
 */
class NoMCSException extends AlignmentException {
    private static final long serialVersionUID = 1L;

    /**
     * minSize only goes into the message; it is not stored.
     */
    public NoMCSException(int minSize) {
        super("No common substructure of at least " + minSize + " atoms was found.");
    }
}
