/*
 * Runs a pool of hit-finder workers and collects their hits in one shared blocking int queue.
 * Every worker from the factory pulls inputs through a single synchronized wrapper around the
 * producer and writes hits into that queue. Callers must call start before getAvailableNewHits or
 * stop. Errors, cancellation and the final result each end or stop the queue.
 */
package beldetia.util.hitfinder;

import beldetia.jchem.db.DatabaseSearchException;
import beldetia.util.BlockingIntArrayQueue;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.worker.Worker;
import beldetia.util.concurrent.worker.WorkerController;
import beldetia.util.concurrent.worker.WorkerFactory;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class HitFinderController<I> extends WorkerController<Object, Object> {
    private BlockingIntArrayQueue hitArray = new BlockingIntArrayQueue();

    private Future<Object> future;

    public HitFinderController(int threadCount, final HitFinderInputProducer<I> inputProducer,
            final HitFinderFactory<I> hitFinderFactory) throws IOException {
        super(threadCount, new Timeout(60 * 1000L));

        // Synchronizing getNextInput lets all threadCount workers share one producer without
        // taking inputs concurrently.
        final HitFinderInputProducer<I> wrappedInputProducer = new HitFinderInputProducer<I>() {
            @Override
            public synchronized HitFinderInput<I> getNextInput() throws Exception {
                return inputProducer.getNextInput();
            }
        };

        setWorkerFactory(new WorkerFactory<Object>() {
            @Override
            public Worker<Object> createWorker() throws Exception {
                return new HitFinderWorker<I>(wrappedInputProducer, hitFinderFactory.createHitFinder(), hitArray);
            }
        });
    }

    @Override
    public Object call() throws Exception {
        return super.call();
    }

    @Override
    protected void setError(Throwable error) {
        // The queue gets the error first, so readers of hits see it.
        this.hitArray.setError(error);
        super.setError(error);
    }

    @Override
    protected void cancel() {
        hitArray.cancel();
        super.cancel();
    }

    @Override
    protected Object getResult() {
        // Stopping the queue marks the end of hits; the controller's own result is always null.
        this.hitArray.stop();
        return null;
    }

    @Override
    protected Object processWorkerResult(Object workerResult, Object workerControllerResult) {
        // Worker results are ignored; hits travel only through the queue.
        return null;
    }

    public void start() {
        this.hitArray.start();
        // The future stays null until this runs, so stop needs start first.
        this.future = WorkUnitManager.getInstance().submit(this);
    }

    public void stop() throws InterruptedException, ExecutionException {
        try {
            this.cancel();
        } finally {
            Throwable t;
            // retrieve the exception from the execution into exception
            try {
                // if its state is DONE, get() returns immediately
                this.future.get();
            } catch (CancellationException ce) {
                // A cancellation is recorded only when no earlier error exists, so a worker
                // failure is not masked.
                if (this.getError() == null) {
                    this.setError(ce);
                }
            } finally {
                // Any recorded error, including that cancellation, is rethrown as
                // ExecutionException.
                if ((t = this.getError()) != null) {
                    if (t instanceof ExecutionException) {
                        throw (ExecutionException) t;
                    }
                    throw new ExecutionException(t);
                }
            }
        }
    }

    public int[] getAvailableNewHits(int resultChunkSize) throws DatabaseSearchException, InterruptedException {
        return this.hitArray.getAvailableNewHits(resultChunkSize);
    }
}
