package beldetia.marvin.modelling.util;

/**
 * A canceller that can be triggered (set) and re-armed (reset).
 */
public interface Canceller extends SimpleCanceller {

    /**
     * Called by MProgressMonitorHolder each time its monitor's setProgressValue returns false.
     */
    public void set();

    public void reset();
}
