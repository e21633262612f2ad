package beldetia.util;

/**
 * A long running task that can be cancelled from another thread.
 */
public interface Cancelable {

    /**
     * Asks the task to stop as soon as possible.
     */
    void cancel();

    /**
     * Tells whether the task was cancelled.
     *
     * @return <code>true</code> after a cancel
     */
    boolean isCanceled();
}
