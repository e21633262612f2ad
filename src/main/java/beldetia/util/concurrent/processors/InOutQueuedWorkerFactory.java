package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.worker.Worker;
import beldetia.util.concurrent.worker.WorkerFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Creates workers that take inputs from a shared input producer, run them
 * through their own work unit and put the results to a shared output queue.
 * The input producer must be shared safely: workers synchronize on it.
 */
public class InOutQueuedWorkerFactory implements WorkerFactory<Object> {

    /** How long a worker waits at a time for room in the output queue, ms. */
    static final long ROOM_WAIT_MILLIS = 100L;

    private InputProducer inputProducer;
    private WorkUnitFactory workUnitFactory;
    private BlockingQueue<WorkUnitData> outputQueue;
    /**
     * Never reset, so a factory serves a single run.
     */
    private final AtomicBoolean started = new AtomicBoolean();

    public InOutQueuedWorkerFactory(InputProducer inputProducer, WorkUnitFactory workUnitFactory) {
        this.inputProducer = inputProducer;
        this.workUnitFactory = workUnitFactory;
    }

    @Override
    public Worker<Object> createWorker() throws Exception {
        // The output queue is read here, so setOutputQueue must come before the workers are
        // created, or they get null.
        return new QueuedWorker(inputProducer, workUnitFactory.createWorkUnit(), outputQueue);
    }

    public InputProducer getInputProducer() {
        return inputProducer;
    }

    public void setInputProducer(InputProducer inputProducer) {
        this.inputProducer = inputProducer;
    }

    public WorkUnitFactory getWorkUnitFactory() {
        return workUnitFactory;
    }

    public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
        this.workUnitFactory = workUnitFactory;
    }

    public BlockingQueue<WorkUnitData> getOutputQueue() {
        return outputQueue;
    }

    public void setOutputQueue(BlockingQueue<WorkUnitData> outputQueue) {
        this.outputQueue = outputQueue;
    }

    /**
     * Claims the processing run: true for the first caller only. The
     * controller claims it when it starts; a cancel that comes before that
     * claims it instead and ends the output itself.
     */
    boolean claimRun() {
        return started.compareAndSet(false, true);
    }

    /**
     * Puts the end marker to the output queue, waiting for room even if the
     * thread is interrupted (the interrupt status is kept).
     *
     * @param error the error that ended the processing, or null
     */
    void endOutput(Throwable error) {
        WorkUnitData end = WorkUnitData.createEnd(error);
        // The interrupt status is cleared first, so put can block instead of throwing at once. It
        // is set again in finally.
        boolean interrupted = Thread.interrupted();
        try {
            while (true) {
                try {
                    outputQueue.put(end);
                    return;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Processes inputs until the producer runs out or the worker is
     * canceled. The error of a work unit goes to the output with its input;
     * an error of the producer itself ends the worker.
     */
    private static class QueuedWorker extends WorkUnitWorker<Object> {

        QueuedWorker(InputProducer inputProducer, WorkUnit workUnit, BlockingQueue<WorkUnitData> outputQueue) {
            super(inputProducer, workUnit, outputQueue);
        }

        @Override
        protected boolean processInput() throws Exception {
            Object input;
            WorkUnitData data = null;
            // hasNext and getNext run under the same lock, so two workers cannot both see the same
            // last input.
            synchronized (inputProducer) {
                if (WorkUnitProcessorBase.workerWaitsForRoomInOutputQueue) {
                    // the reader notifies the producer's monitor when it has made room
                    while (outputQueue.remainingCapacity() == 0) {
                        if (isCancelled()) {
                            return false;
                        }
                        inputProducer.wait(ROOM_WAIT_MILLIS);
                    }
                }
                if (isCancelled() || !inputProducer.hasNext()) {
                    return false;
                }
                try {
                    input = inputProducer.getNext();
                } catch (ExecutionException e) {
                    input = null;
                    // A producer failure becomes an error entry with a null input. The worker then
                    // goes on to the next input.
                    data = WorkUnitData.createError(null, e.getCause() != null ? e.getCause() : e);
                }
            }
            if (data == null) {
                // Processing runs outside the lock, so workers process their inputs in parallel.
                try {
                    data = WorkUnitData.createResult(input, workUnit.process(input));
                } catch (InterruptedException e) {
                    // An interrupt stops the worker instead of being recorded as a result for this
                    // input.
                    throw e;
                } catch (Exception e) {
                    data = WorkUnitData.createError(input, e);
                }
            }
            // The offer uses a timeout so cancellation is checked between tries. A canceled worker
            // drops its result.
            while (!outputQueue.offer(data, ROOM_WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
                if (isCancelled()) {
                    return false;
                }
            }
            return true;
        }
    }
}
