package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Processes the objects of an input producer on several threads and hands
 * the results back through {@link InputProducer#getNext()}. A failed work
 * unit is reported by getNext throwing an {@link ExecutionException} for that
 * input.
 *
 * Usage: configure, {@link #start()}, read with hasNext/getNext, and always
 * call {@link #cleanup()} at the end (it also stops the processing when the
 * results were not all read).
 */
public interface ConcurrentProcessor extends InputProducer {

    /**
     * Starts the processing.
     *
     * @throws ExecutionException if the processing cannot be started
     */
    void start() throws ExecutionException;

    /**
     * Asks the processing to stop.
     */
    void cancel();

    /**
     * @return true if the processing was canceled
     */
    boolean isCanceled();

    /**
     * Stops the processing and releases the threads, waiting as long as
     * needed.
     */
    void cleanup() throws InterruptedException, ExecutionException, TimeoutException;

    /**
     * Stops the processing and releases the threads.
     *
     * @param timeoutMillis the longest time to wait for the threads in ms
     */
    void cleanup(long timeoutMillis) throws InterruptedException, ExecutionException, TimeoutException;

    /**
     * Sets the number of results that may wait for the reader.
     *
     * @param size the capacity of the output queue
     */
    void setMaxOutputQueueSize(int size);

    /**
     * Sets the number of inputs processed at the same time; 0 means the
     * concurrency degree of the default work unit type.
     *
     * @param count the worker thread count
     */
    void setWorkerThreadCount(int count);

    /**
     * Sets the factory of the work units. Processors built with their
     * factory (see {@code processors.ConcurrentProcessors}) need no call; by
     * default the call is ignored.
     *
     * @param factory the work unit factory
     */
    default void setWorkUnitFactory(WorkUnitFactory factory) {
    }

    /**
     * Sets the producer of the inputs. Processors built with their producer
     * need no call; by default the call is ignored.
     *
     * @param producer the input producer
     */
    default void setWorkUnitInputProducer(InputProducer producer) {
    }
}
