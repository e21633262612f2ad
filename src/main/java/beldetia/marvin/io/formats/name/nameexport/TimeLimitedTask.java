package beldetia.marvin.io.formats.name.nameexport;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs a function in a daemon thread and waits for its result at most the given time.
 *
 * @param <T> the result type
 */
public class TimeLimitedTask<T> {

    /** The work to run. */
    public interface Function<T> {
        T run();
    }

    /**
     * Daemon threads let the JVM exit while a timed-out task is still running. The cached pool
     * reuses idle threads and starts a new one for each call that finds none idle.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "TimeLimitedTask");
            t.setDaemon(true);
            return t;
        }
    });

    private final int timeout;
    private final Function<T> function;

    /**
     * @param timeout the time limit in milliseconds; 0 or less waits without limit
     * @param function the work
     */
    public TimeLimitedTask(int timeout, Function<T> function) {
        this.timeout = timeout;
        this.function = function;
    }

    /**
     * Runs the function and returns its result.
     *
     * @throws java.util.concurrent.TimeoutException if the time limit passed (the work is
     *         interrupted)
     * @throws Exception what the function threw
     */
    public T getResult() throws Exception {
        Future<T> f = EXECUTOR.submit(function::run);
        try {
            // TimeoutException and InterruptedException from get pass through to the caller
            // unchanged.
            return timeout > 0 ? f.get(timeout, TimeUnit.MILLISECONDS) : f.get();
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            if (c instanceof Exception) {
                // Rethrows the function's own exception unwrapped. Errors stay wrapped in the
                // ExecutionException.
                throw (Exception)c;
            }
            throw e;
        } finally {
            // After a result this cancel has no effect, since the task is done. After a timeout or
            // interrupt it interrupts the worker, which stops only if the function reacts to
            // interruption.
            f.cancel(true);
        }
    }
}
