/*
 * Base for workers that pull input and write results to a shared output queue until input ends,
 * the thread is interrupted or the worker is cancelled. work gives the running thread a numbered
 * name for the duration, then work0 loops over processInput, which subclasses implement and which
 * returns false to stop the loop.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.worker.Worker;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public abstract class WorkUnitWorker<V> extends Worker<V> {

    /**
     * Shared by all workers, so each run gets a distinct number in its thread name.
     */
    private static final AtomicInteger workerCount = new AtomicInteger();
    /**
     * Top of input queue
     */
    protected WorkUnit workUnit;
    protected InputProducer inputProducer;
    protected BlockingQueue<WorkUnitData> outputQueue;
    private int processedCount;

    protected WorkUnitWorker(InputProducer inputProducer,
            WorkUnit workUnit,
            BlockingQueue<WorkUnitData> outputQueue
            ) {
        this.workUnit = workUnit;
        this.inputProducer = inputProducer;
        this.outputQueue = outputQueue;
    }

    @Override
    protected V work() throws Exception {
        String oldName = Thread.currentThread().getName();
        try {
            int id = workerCount.getAndIncrement();
            Thread.currentThread().setName(getClass().getName() + "#" + id + "[" + workUnit.getClass().getName() + "]");
            return work0();
        } finally {
            // Restored in finally, even when work0 throws.
            Thread.currentThread().setName(oldName);
        }
    }

    @SuppressWarnings("unchecked")
    protected V work0() throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Starting work...");
        }

        // Checked before each input item, so an interrupt stops the loop after the current item at
        // the latest.
        while (!Thread.currentThread().isInterrupted() && !isCancelled()) {

            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Processed: " + processedCount);
            }

            // impl handles EOF...
            if (!processInput()) {
                // Only this break and the checks above end the loop; work0 always returns null.
                break;
            }

            processedCount++;
        }

        return null;
    }

    /**
     *
     * @return false if caller should finalize work
     */
    protected abstract boolean processInput() throws Exception;
}
