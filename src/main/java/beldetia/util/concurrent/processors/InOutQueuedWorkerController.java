package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.worker.WorkerController;

import java.util.concurrent.ExecutionException;

/**
 * Runs the workers of an {@link InOutQueuedWorkerFactory} and, when all of
 * them have stopped, ends the output queue with the end marker (with the
 * error that stopped them, if any). The grand result tells how many workers
 * finished normally.
 */
public class InOutQueuedWorkerController extends WorkerController<String, Object> {

    private final InOutQueuedWorkerFactory factory;
    private int finishedWorkers;

    public InOutQueuedWorkerController(int workerCount, InOutQueuedWorkerFactory factory, Timeout timeout) {
        super(workerCount, factory, timeout);
        this.factory = factory;
    }

    @Override
    public String call() throws Exception {
        // Losing the claim means a cancel came first and already put the end marker, so no second
        // marker is added.
        if (!factory.claimRun()) {
            // canceled before it ran; the output was ended by the cancel
            return null;
        }
        Throwable error = null;
        try {
            return super.call();
        } catch (Exception e) {
            // An ExecutionException is unwrapped, so the end marker carries the worker's own
            // error.
            error = (e instanceof ExecutionException && e.getCause() != null) ? e.getCause() : e;
            throw e;
        } finally {
            // Runs on return and on throw, so the reader always gets exactly one end marker from
            // this run.
            factory.endOutput(error);
        }
    }

    @Override
    protected String processWorkerResult(Object result, String grandResult) {
        finishedWorkers++;
        // The count rises by one per call, so after the third call it reads "3 worker(s)
        // finished". The incoming grandResult is not used.
        return finishedWorkers + " worker(s) finished";
    }
}
