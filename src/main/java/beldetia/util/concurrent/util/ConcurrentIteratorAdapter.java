package beldetia.util.concurrent.util;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

/**
 * Turns a blocking "remove next" source into hasNext/getNext with one object
 * of look-ahead. The source ends its stream by returning {@link #POISON}.
 * An {@link ExecutionException} of the source belongs to the object it was
 * producing: hasNext then returns true and getNext throws it, so the reader
 * can go on with the following objects.
 */
public abstract class ConcurrentIteratorAdapter {

    /** End of stream marker, returned by {@link #removeNext()}. */
    protected static final Object POISON = new Object();

    /**
     * Needed besides lookahead because null is a legal object of the source.
     */
    private boolean hasLookahead;
    private Object lookahead;
    private ExecutionException lookaheadError;
    private boolean finished;

    /**
     * Removes and returns the next object of the source, blocking if needed.
     *
     * @return the next object or {@link #POISON} at the end
     */
    protected abstract Object removeNext() throws InterruptedException, ExecutionException;

    public synchronized boolean hasNext() throws InterruptedException, ExecutionException {
        if (finished) {
            return false;
        }
        if (!hasLookahead) {
            try {
                lookahead = removeNext();
                lookaheadError = null;
            } catch (ExecutionException e) {
                lookahead = null;
                // The error is kept as the look-ahead, so one getNext throws it and the next
                // hasNext reads on from the source.
                lookaheadError = e;
            }
            hasLookahead = true;
        }
        // POISON is compared by identity; once the stream is finished, the source is never read
        // again.
        if (lookaheadError == null && lookahead == POISON) {
            finished = true;
            hasLookahead = false;
            lookahead = null;
            return false;
        }
        return true;
    }

    public synchronized Object getNext() throws InterruptedException, ExecutionException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object next = lookahead;
        ExecutionException error = lookaheadError;
        // All look-ahead state is cleared before throwing, so each error is thrown only once.
        hasLookahead = false;
        lookahead = null;
        lookaheadError = null;
        if (error != null) {
            throw error;
        }
        return next;
    }
}
