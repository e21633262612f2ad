package beldetia.marvin.alignment;

/**
 * A one-dimensional potential of a distance: the value and its derivative that the alignment
 * minimizes, the weight and tolerance of the term, and whether a distance counts as a match.
 */
interface PotentialFunction {

    /** Value of the potential at distance (or squared distance, as the implementation says) d. */
    double getFunctionValue(double d);

    /** Derivative of {@link #getFunctionValue(double)} at d. */
    double getFunctionDerivate(double d);

    /** Weight factor of the term. */
    double getWeight();

    /** Tolerance of a match. */
    double getTolerance();

    /** True if distance d is a match. */
    boolean isMatch(double d);
}
