package beldetia.marvin.modelling.util;

/**
 * Something a long computation can ask whether it should stop.
 */
public interface SimpleCanceller {

    /**
     * Polled by the computation; true means it should stop.
     */
    public boolean isCancelled();
}
