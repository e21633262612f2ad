/*
 * Runs work units through a controller task and hands their results to the caller one by one
 * through the inherited iterator. start wraps the factory's input producer in a synchronized proxy
 * and sizes the bounded output queue. It then gives the queue to the worker factory and submits a
 * controller to the shared WorkUnitManager. removeNext takes results off that queue and wakes a
 * waiting thread when the queue has room again. cleanup cancels the controller, drains what is
 * left under a time limit, waits for the controller and rethrows an error met on the way. start
 * must run before removeNext, cancel, isCanceled or cleanup, since they use the queue and Future
 * it creates.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

class WorkUnitProcessorBase extends WorkUnitDataIterator implements ConcurrentProcessor {

    /**
     * 60 000 ms, that is 60 s, passed to the controller at start; it is separate from the limit
     * given to cleanup.
     */
    public static final long DEFAULT_CLEANUP_TIMEOUT = 60 * 1000L;
    public static final boolean workerWaitsForRoomInOutputQueue = true;
    private static final Logger logger = Logger.getLogger(WorkUnitProcessorBase.class.getName());
    private int customWorkerThreadCount;
    private InputProducer origInputProducer;
    protected InputProducer synchedInputProducer;
    protected InOutQueuedWorkerFactory workerFactory;
    /**
     * Zero means unset: start then uses 100 slots per available processor, so 8 processors give a
     * capacity of 800.
     */
    private int maxOutputQueueSize;
    protected LinkedBlockingQueue<WorkUnitData> outputQueue;
    protected Future<String> workerControllerTask;
    // Set by cleanup: bounds the wait for the rest of the output.
    private Timeout cleanupTimeout;
    /**
     * Set by removeNext when the timed poll returns nothing; cleanup turns it into a
     * TimeoutException unless another error was kept.
     */
    private boolean cleanupTimedOut;

    public WorkUnitProcessorBase(InOutQueuedWorkerFactory workerFactory) {
        this.workerFactory = workerFactory;
    }

    public void setWorkerThreadCount(int customWorkerThreadCount) {
        this.customWorkerThreadCount = customWorkerThreadCount;
    }

    @Override
    public void start() throws ExecutionException {
        // The proxy replaces the factory's producer before the controller that uses the factory is
        // created.
        wrapInputProducer();

        if (maxOutputQueueSize == 0) {
            maxOutputQueueSize = Runtime.getRuntime().availableProcessors() * 100;
        }

        // The capacity makes puts on a full queue block or fail, which bounds memory when the
        // caller reads slower than the workers produce.
        this.outputQueue = new LinkedBlockingQueue<WorkUnitData>(maxOutputQueueSize);
        workerFactory.setOutputQueue(outputQueue);
        InOutQueuedWorkerController controller =
                new InOutQueuedWorkerController(customWorkerThreadCount, workerFactory, new Timeout(DEFAULT_CLEANUP_TIMEOUT));
        // This Future is what cancel, isCanceled and cleanup act on.
        this.workerControllerTask = WorkUnitManager.getInstance().submit(controller);
    }

    private void wrapInputProducer() {
        try {
            this.origInputProducer = workerFactory.getInputProducer();
            // Both methods synchronize on the proxy, so calls from several threads reach the
            // original producer one at a time; the same monitor is the one removeNext notifies.
            this.synchedInputProducer = new InputProducer() {

                @Override
                public synchronized Object getNext() throws InterruptedException, ExecutionException {
                    return origInputProducer.getNext();
                }

                @Override
                public synchronized boolean hasNext() throws InterruptedException, ExecutionException {
                    boolean hasNext = origInputProducer.hasNext();
                    if (!hasNext) {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.finest("InputProducer proxy: Notifying all");
                        }
                        // Wakes every thread waiting on the proxy's monitor once the input reports
                        // no more items.
                        this.notifyAll();
                    }
                    return hasNext;
                }
            };
            workerFactory.setInputProducer(synchedInputProducer);
        } catch (Throwable ex) {
            // rethrow throws the Throwable unchanged, checked or not, so a failure in the factory
            // leaves start without being wrapped.
            throw rethrow(ex);
        }
    }

    @Override
    protected WorkUnitData removeNext() throws InterruptedException, ExecutionException {
        // Until cleanup sets cleanupTimeout this blocks without limit; afterwards it polls only
        // for the time left and gets null when that runs out.
        Object data = cleanupTimeout == null ? outputQueue.take()
                : outputQueue.poll(cleanupTimeout.getRestTimeout(), TimeUnit.MILLISECONDS);
        if (data == null) {
            // the cleanup's time limit ran out before the end of the output
            cleanupTimedOut = true;
            // Returns WorkUnitData.createEnd(null) in place of a result, so the drain in cleanup
            // gets an item instead of blocking.
            return WorkUnitData.createEnd(null);
        }

        // to help (reduce chance of) workers blocking on output queue if it gets filled up
        if (outputQueue.size() < (maxOutputQueueSize * 4 / 5)) {
            synchronized (this.synchedInputProducer) { // notify an input-wait worker that there's room in outputqueue again
                // notify wakes just one thread waiting on the proxy.
                this.synchedInputProducer.notify();
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            // The statistics are gathered only when FINE logging is on.
            stat.stat();
        }

        return (WorkUnitData) data;
    }

    @Override
    public void cleanup() throws InterruptedException, ExecutionException, TimeoutException {
        // Delegates with Long.MAX_VALUE as the limit.
        cleanup(Long.MAX_VALUE);
    }

    /**
     * Cancels processing and drains the remaining results.
     */
    @Override
    public void cleanup(long timeoutMillis) throws InterruptedException, ExecutionException, TimeoutException {

        final Timeout timeout = new Timeout(timeoutMillis);
        // Published before draining so that removeNext switches from take to the timed poll.
        cleanupTimeout = timeout;

        Throwable thrown = null;

        // Cancels the controller task, interrupting it if it is running, before the remaining
        // output is drained.
        cancel();

        // unblock waiting threads
        while (hasNext()) {
            try {
                // Results are discarded; each failure goes through handleCleanupError and replaces
                // the error kept so far.
                getNext();
            } catch (Throwable ex) {
                thrown = handleCleanupError(ex);
            }
        }
        if (thrown == null && cleanupTimedOut) {
            // A timeout is reported only when draining raised no other error.
            thrown = new TimeoutException("Cleanup timed out after " + timeoutMillis + " ms");
        }

        // The controller is awaited only if draining raised no real error; this wait is bounded
        // by the time left of the timeout.
        if (thrown == null) {
            try {
                // A cancellation is expected here because cancel ran above; handleCleanupError
                // drops it.
                workerControllerTask.get(timeout.getRestTimeout(), TimeUnit.MILLISECONDS);
            } catch (Throwable ex) {
                thrown = handleCleanupError(ex);
            }
        }

        if (thrown != null) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Error", thrown);
            }

            if (thrown instanceof InterruptedException) {
                throw ((InterruptedException) thrown);
            } else if (thrown instanceof ExecutionException) {
                throw ((ExecutionException) thrown);
            } else if (thrown instanceof TimeoutException) {
                throw ((TimeoutException) thrown);
            } else {
                // Any other Throwable is wrapped, so callers see only the three checked types
                // declared.
                throw new ExecutionException(thrown);
            }
        }


    }

    /**
     * Returns null for interrupts, cancellations and ExecutionExceptions caused by a cancellation,
     * since cleanup itself brings these about; anything else, including a TimeoutException from
     * the controller wait, is returned as the error.
     */
    private Throwable handleCleanupError(Throwable ex) {
        Throwable thrown = null;

        if (ex instanceof InterruptedException) {
            // Catching the exception cleared the interrupt flag, so it is set again for code
            // further up.
            Thread.currentThread().interrupt();
        } else if (ex instanceof CancellationException) {
        } else if (ex instanceof ExecutionException) {
            if (!(ex.getCause() instanceof CancellationException)) {
                thrown = ex;
            }
        } else {
            thrown = ex;
        }

        if (thrown != null && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Error while \"unblocking\" results", thrown);
        }

        return thrown;
    }

    public void setMaxOutputQueueSize(int maxOutputQueueSize) {
        // Only one nonzero value is accepted: setting 500 and then 600 throws. It must come before
        // start, which fills in a default when the value is zero.
        if (this.maxOutputQueueSize != 0) {
            throw new IllegalStateException("maxOutputQueueSize already set to " + this.maxOutputQueueSize);
        }

        this.maxOutputQueueSize = maxOutputQueueSize;
    }

    public void cancel() {
        // Interrupts the controller thread if it is running; workerControllerTask exists only
        // after start.
        workerControllerTask.cancel(true);
    }

    public boolean isCanceled() {
        return workerControllerTask.isCancelled();
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable e) throws E {
        throw (E) e;
    }
    public DebugStat stat = new DebugStat();

    /**
     * Samples the output queue size on each removeNext; every 10 000 samples it logs the minimum,
     * the maximum and the integer average, then starts a new window.
     */
    private class DebugStat {

        private int sampleSize = 0;
        private int oqSizeMin = Integer.MAX_VALUE;
        private int oqSizeMax = 0;
        private int oqSizeTotal = 0;

        public void stat() {
            sampleSize++;
            int size = outputQueue.size();
            oqSizeMin = Math.min(oqSizeMin, size);
            oqSizeMax = Math.max(oqSizeMax, size);

            oqSizeTotal += size;

            if (sampleSize % 10000 == 0) {
                logger.fine("oqSizeMin=" + oqSizeMin
                        + ", oqSizeMax=" + oqSizeMax
                        + ", oqSizeAvg=" + (oqSizeTotal / sampleSize));

                sampleSize = 0;
                oqSizeMin = Integer.MAX_VALUE;
                oqSizeMax = 0;
                sampleSize = 0;
                oqSizeTotal = 0;
            }
        }
    }
}
