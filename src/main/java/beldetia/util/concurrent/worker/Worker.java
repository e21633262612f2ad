/*
 * Runs a subclass's work() inside an internal FutureTask and, once that task ends by result,
 * exception or cancellation, puts this worker itself onto a shared completion queue. The Future
 * methods forward to the same FutureTask, so state read here and state read from the queued item
 * agree. A caller sets the completion queue, submits the worker as a Runnable, and later takes it
 * from the queue to read the outcome with get.
 */
package beldetia.util.concurrent.worker;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of a worker that will enqueue it work item to the
 * completion queue when done.
 *
 * @param <V> the result type of the task
 */
public abstract class Worker<V> implements Runnable, Future<V> {

    protected final static Logger logger = Logger.getLogger(Worker.class.getName());
    private BlockingQueue<Future<V>> completionQueue;
    /**
     * FutureTask invokes done() on every way of finishing, including a cancel before run, so the
     * completion queue must be set before the worker is run or cancelled.
     */
    private final FutureTask<V> task = new FutureTask<V>(
            new Callable<V>() {

                @Override
                public V call() throws Exception {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("About to start working...");
                    }
                    return work();
                }
            }) {

        protected void done() {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Done! About to join the completion queue...");
            }
            // Enqueues the outer Worker rather than the inner task, so a consumer can match the
            // taken item against the workers it created and remove it from its list.
            completionQueue.add(Worker.this);
        };
    };

    /**
     * Defers the execution to the FutureTask instance.
     */
    @Override
    public void run() {
        task.run();
    }

    /**
     * Hook for the actual work.
     * 
     * @return the result
     */
    protected abstract V work() throws Exception;

    public boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
        return task.isCancelled();
    }

    public boolean isDone() {
        return task.isDone();
    }

    public V get() throws InterruptedException, ExecutionException {
        return task.get();
    }

    public V get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return task.get(timeout, unit);
    }

    public BlockingQueue<Future<V>> getCompletionQueue() {
        return completionQueue;
    }

    public void setCompletionQueue(BlockingQueue<Future<V>> completionQueue) {
        this.completionQueue = completionQueue;
    }
}
