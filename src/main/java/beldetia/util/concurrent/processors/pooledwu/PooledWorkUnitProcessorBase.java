/*
 * Runs a reader task on the shared WorkUnitManager that pulls callables from the producer,
 * throttles them with a semaphore and passes each to the subclass's submit. Subclasses hand
 * results back through removeNext and cancel pending tasks in internalCleanup. start submits this
 * object as the reader and keeps its Future, and cleanup cancels that Future or waits for it
 * before calling internalCleanup. The producer must be set before start because call reads it. The
 * reader ends by submitting a callable that returns POISON, which marks the end of the results.
 */
package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.util.ConcurrentIteratorAdapter;
import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class PooledWorkUnitProcessorBase extends ConcurrentIteratorAdapter implements Callable, ConcurrentProcessor {

    private static final Logger logger = LogUtil.getLogger(PooledWorkUnitProcessorBase.class);
    private int customWorkerThreadCount;
    /**
     * Written by start and read by cleanup, which may run on different threads.
     */
    private AtomicReference myFuture = new AtomicReference();
    private InputProducer callableProducer;
    /**
     * Created lazily on the first callable so that its size can be derived from that callable.
     */
    private Semaphore semaphore;

    @Override
    public void setWorkUnitFactory(WorkUnitFactory wuf) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setWorkUnitInputProducer(InputProducer callableProducer) {
        this.callableProducer = callableProducer;
    }

    @Override
    public void setWorkerThreadCount(int customWorkerThreadCount) {
        this.customWorkerThreadCount = customWorkerThreadCount;
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    protected ExecutorService getExecutorService(Callable work) {
        return WorkUnitManager.getInstance();
    }

    protected abstract void submit(Callable wu) throws InterruptedException;

    @Override
    public Object call() throws Exception {

        try {
            // The interrupt check lets cleanup's cancel(true) stop the reading between items.
            while (callableProducer.hasNext() && !Thread.currentThread().isInterrupted()) {

                final Callable cbr = (Callable) callableProducer.getNext();

                if (semaphore == null) {
                    // Zero means the degree comes from WorkUnitManager.getConcurrDegree for the
                    // first callable; with a degree of 4, at most 4 submitted callables are
                    // unfinished at once.
                    int cd =customWorkerThreadCount;
                    if( cd == 0 ) {
                        cd = WorkUnitManager.getConcurrDegree(cbr);
                    }
                    semaphore = new Semaphore(cd);

                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(cbr.getClass().getName() + " will be throttled at concurrency degree " + cd);
                    }
                }
                // Blocks while all permits are held; SemaphoringCallable gives one back when each
                // callable ends.
                semaphore.acquire();
                submit(new SemaphoringCallable(cbr));


            }

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("ParallelWorkProcessorBase reader thread: interrupt status on leaving: " + Thread.currentThread().isInterrupted());
            }

        } catch (InterruptedException ex) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Cancelled -- no action", ex);
            }
            // An interrupt, as from cancellation, ends reading quietly with null.
            return null;
        } catch (Exception ex) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("Error while processing callable producer: " + LogUtil.stackTrace(ex));
            }

            throw ex;
        } finally {
            // Runs on normal end, error and interrupt alike. The end callable is not wrapped in
            // SemaphoringCallable, so it takes no permit and returns none.
            submit(createPoisonousCallable());
        }

        return null;
    }

    private Callable createPoisonousCallable() {
        return new Callable() {

            @Override
            public Object call() throws Exception {
                return POISON;
            }
        };
    }

    @Override
    public void start() {
        ExecutorService exec = WorkUnitManager.getInstance();
        Future f = exec.submit(this);
        myFuture.set(f);
    }

    @Override
    public void cleanup() throws InterruptedException, ExecutionException, TimeoutException {
        cleanup(Long.MAX_VALUE);
    }

    @Override
    public void cleanup(long timeoutMillis) throws InterruptedException, ExecutionException, TimeoutException {

        Timeout timeout = new Timeout(timeoutMillis);

        Throwable thrown = null;
        try {
            Future future = (Future) myFuture.get();
            // cancel returns false when the reader has already finished or been cancelled; get
            // then fetches its outcome within the time left, so a reader failure arrives here as
            // an ExecutionException.
            if (!future.cancel(true)) {
                future.get(timeout.getRestTimeout(), TimeUnit.MILLISECONDS);
            }
        } catch (CancellationException ex) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Task cancelled - no action", ex);
            }
        } catch (Throwable ex) {
            thrown = ex;
        }

        try {
            // Runs whatever happened above; its own errors are only logged and never rethrown.
            internalCleanup(timeout);
        } catch (Throwable ex) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(LogUtil.stackTrace(ex));
            }
        }

        if (thrown != null) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(LogUtil.stackTrace(thrown));
            }

            if (thrown instanceof InterruptedException) {
                throw ((InterruptedException) thrown);
            } else if (thrown instanceof ExecutionException) {
                throw ((ExecutionException) thrown);
            } else if (thrown instanceof TimeoutException) {
                throw ((TimeoutException) thrown);
            } else {
                // Other Throwables are wrapped in an unchecked RuntimeException.
                throw new RuntimeException(thrown);
            }
        }
    }

    protected abstract void internalCleanup(Timeout timeout) throws InterruptedException, ExecutionException, TimeoutException;

    private class SemaphoringCallable implements Callable {

        private Callable coreCallable;

        public SemaphoringCallable(Callable coreCallable) {
            this.coreCallable = coreCallable;
        }

        @Override
        public Object call() throws Exception {
            try {
                return coreCallable.call();

            } finally {
                // Released in finally, so a callable that throws still frees its permit.
                semaphore.release();
            }
        }
    }
}
