package beldetia.util;

import beldetia.jchem.db.DatabaseSearchException;

import java.util.Arrays;

/**
 * A queue of int values (hit ids) filled by producer threads and read in chunks by one consumer.
 * The consumer blocks until a whole chunk is there or the producers are finished: stopped
 * normally, cancelled, or failed with an error, which is then thrown to the consumer.
 */
public class BlockingIntArrayQueue {

    private int[] data = new int[16];

    /** index of the first value not yet taken */
    private int head;

    /** index after the last value added */
    private int tail;

    private boolean stopped;

    private boolean cancelled;

    private Throwable error;

    /**
     * Prepares the queue for a new run: empties it and clears the finished state.
     */
    public synchronized void start() {
        // The array is kept at its grown size; values left over from an earlier run are dropped.
        head = 0;
        tail = 0;
        stopped = false;
        cancelled = false;
        error = null;
    }

    /**
     * Adds a value and wakes up the consumer.
     *
     * @param value the value
     */
    public synchronized void add(int value) {
        if (tail == data.length) {
            // Before growing, untaken values slide to the front to reuse the space of taken ones;
            // the array grows only if it is still full.
            if (head > 0) {
                System.arraycopy(data, head, data, 0, tail - head);
                tail -= head;
                head = 0;
            }
            if (tail == data.length) {
                // Doubling keeps adding amortized constant time; e.g. 16 slots become 32.
                data = Arrays.copyOf(data, data.length * 2);
            }
        }
        data[tail++] = value;
        // The consumer rechecks its chunk condition on every wakeup, so waking it per value is
        // enough.
        notifyAll();
    }

    /**
     * Marks the end of the values: the consumer gets the rest, then empty arrays.
     */
    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    /**
     * Cancels the run: producers should stop, and the consumer gets empty arrays.
     */
    public synchronized void cancel() {
        cancelled = true;
        notifyAll();
    }

    /**
     * Ends the run with an error; the first error is kept and thrown to the consumer.
     *
     * @param t the error
     */
    public synchronized void setError(Throwable t) {
        if (error == null) {
            error = t;
        }
        notifyAll();
    }

    /**
     * @return true if the run was stopped, cancelled or failed
     */
    public synchronized boolean isFinished() {
        return stopped || cancelled || error != null;
    }

    /**
     * @return the number of values added and not yet taken
     */
    public synchronized int size() {
        return tail - head;
    }

    /**
     * Waits until <code>chunkSize</code> new values are there or the run is finished, and returns
     * at most <code>chunkSize</code> of them in the order they were added.
     *
     * @param chunkSize the largest number of values returned
     * @return the new values; an empty array when the run is finished and no values are left,
     *         or when it was cancelled
     * @throws DatabaseSearchException if the run ended with an error
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public synchronized int[] getAvailableNewHits(int chunkSize)
            throws DatabaseSearchException, InterruptedException {
        // A loop, not a single wait, so spurious wakeups are harmless; a chunkSize of 0 or less
        // never waits.
        while (tail - head < chunkSize && !isFinished()) {
            wait();
        }
        // An error takes precedence over queued values, which are then never delivered.
        if (error != null) {
            if (error instanceof DatabaseSearchException) {
                throw (DatabaseSearchException) error;
            }
            throw new DatabaseSearchException(error);
        }
        // A cancel discards queued values, while after a stop they are drained first.
        if (cancelled) {
            return new int[0];
        }
        // After a stop fewer than chunkSize may be left; e.g. 5 left with chunkSize 8 gives 5,
        // then empty arrays.
        int n = Math.min(chunkSize, tail - head);
        int[] r = Arrays.copyOfRange(data, head, head + n);
        head += n;
        return r;
    }
}
