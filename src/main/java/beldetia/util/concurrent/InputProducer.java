package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * A source of input objects, read one at a time. Implementations need not be
 * thread safe; processors that share a producer between threads wrap it.
 */
public interface InputProducer {

    /**
     * Returns the next object.
     *
     * @return the next object
     * @throws InterruptedException if interrupted while waiting for the object
     * @throws ExecutionException if producing the object failed
     */
    Object getNext() throws InterruptedException, ExecutionException;

    /**
     * Tells whether {@link #getNext()} has a further object to return; may
     * block until that is known.
     *
     * @return true if there is a next object
     * @throws InterruptedException if interrupted while waiting
     * @throws ExecutionException if producing the next object failed
     */
    boolean hasNext() throws InterruptedException, ExecutionException;
}
