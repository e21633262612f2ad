package beldetia.util.concurrent.util;

/**
 * A time limit that starts running when the object is created.
 */
public class Timeout {

    private final long timeout;
    private final long start;

    /**
     * @param timeout the time limit in ms ({@code Long.MAX_VALUE}: practically none)
     */
    public Timeout(long timeout) {
        this.timeout = timeout;
        // Wall-clock time, so a change of the system clock shifts the rest.
        this.start = System.currentTimeMillis();
    }

    /**
     * @return the whole time limit in ms
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * @return the part of the time limit not yet used up in ms, 0 when it has
     *         run out
     */
    public long getRestTimeout() {
        long elapsed = System.currentTimeMillis() - start;
        // Never negative: a 1000 ms limit after 1500 ms gives 0. Long.MAX_VALUE minus the elapsed
        // time cannot overflow.
        return Math.max(0L, timeout - elapsed);
    }
}
