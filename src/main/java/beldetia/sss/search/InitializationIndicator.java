package beldetia.sss.search;

/**
 * Tells whether the target dependent tables of a searcher are up to date.
 * A change that makes them stale (a new target, another init mode) resets
 * it, and the searcher rebuilds the tables before the next search.
 */
public class InitializationIndicator {
    /**
     * Starts false, so a new searcher always builds its target tables before its first search.
     */
    private boolean initialized = false;

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized() {
        initialized = true;
    }

    public void reset() {
        initialized = false;
    }
}
