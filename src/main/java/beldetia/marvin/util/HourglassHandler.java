package beldetia.marvin.util;

/**
 * A component that shows a wait state (hourglass cursor) while something is
 * being loaded. Every begin must be paired with an end.
 */
public interface HourglassHandler {

    /**
     * Shows the wait state.
     */
    void beginHourglass();

    /**
     * Ends one wait state begun by {@link #beginHourglass()}.
     */
    void endHourglass();
}
