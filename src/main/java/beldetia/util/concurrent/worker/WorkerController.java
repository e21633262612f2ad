package beldetia.util.concurrent.worker;

import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A WorkerController controls worker instances in a semi generic manner: it
 * creates and starts a given number of worker instances common work in an
 * iterative manner - One {@link Worker} at a time it takes a worker from it's
 * completionqueue, cancels all of them in case of an error or an interruption.
 *
 * The WorkerController can be used in three different ways: 1) Override the
 * {@link WorkerController#createWorker()} to create {@link Worker} instances on
 * demand 2) Override the {@link WorkerController#createWorker()} to use WorkItem
 * items from a TaskGenerator 3) Use out of the box implementation for
 * {@link WorkerFactory} base {@link WorkerFactory#createWorker()} on the value
 * set in the constructor
 *
 * In every cases the WorkerController is responsible for starting the created
 * instances, and detecting if any work unit failed. The workers are submitted
 * to the {@link WorkUnitManager}, which decides when they are executed. When a
 * worker reports state to the completion queue, the error or cancellation is
 * handled by the controller.
 *
 * The processing of the working result should be implemented by overriding
 * {@link WorkerController#processWorkerResult(java.lang.Object, java.lang.Object) processWorkerResult}.
 *
 * @param <G> the grand result type
 * @param <R> the Worker's result type
 */
public abstract class WorkerController<G, R> implements Callable<G> {

    private static final Logger logger = Logger.getLogger(WorkerController.class.getName());
    private BlockingQueue<Future<R>> completionQueue = new LinkedBlockingQueue<Future<R>>();
    /**
     * Volatile so the flag set by cancel is visible to other threads calling isCanceled.
     */
    private volatile boolean canceled;
    private Throwable error;
    /**
     * Only the controller thread touches this list; joinWorkers loops until every created worker
     * has been taken back off the queue.
     */
    private ArrayList<Worker<R>> workers = new ArrayList<Worker<R>>();
    private G grandResult;
    
    /**
     * Number of workers to start. 
     */
    protected int workerCount;
    protected WorkerFactory<R> workerFactory;
    protected Timeout timeout;

    /**
     * Custom implementation of {@link Worker} instance 
     * 
     * @param workerCount Number of workers to start
     * @param timeout the maximum time in ms the controller will wait for a worker
     */
    public WorkerController(int workerCount, Timeout timeout) {
        this.workerCount = workerCount;
        this.timeout = timeout;
    }

    /**
     * {@link Worker} implementation injected in the constructor by a {@link WorkerFactory}
     * implementation.
     * 
     * @param workerCount Number of workers to start.
     * @param factory sets the concrete factory for the Worker being controlled
     * @param timeout the timeout when waiting for a worker to complete
     */
    public WorkerController(int workerCount, WorkerFactory<R> factory, Timeout timeout) {
        this.workerCount = workerCount;
        this.workerFactory = factory;
        this.timeout = timeout;
    }

    /**
     * Implementation of the Callable interface: starts the workers, waits for
     * them and returns the grand result.
     * 
     * @return returns the result of the workerController's call() method
     */
    public G call() throws Exception {
        startWorkers();
        joinWorkers(timeout);
        return getResult();
    }

    /**
     * Getter for the final grand result
     * @return the result of the worker controller
     */
    protected G getResult() {
        return grandResult;
    }

    /**
     * Creates the workers and submits them to the {@link WorkUnitManager}.
     */
    protected void startWorkers() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Starting workers...");
        }
        try {
            Worker<R> workerLocal = createWorker();
            // A count of zero means the degree of the default work unit type is used instead of a
            // fixed number.
            if (workerCount == 0) {
                this.workerCount = WorkUnitManager.getConcurrDegree(workerLocal);
            }
            // Starts at 1 because the worker created above already counts as the first one.
            for (int i = 1; i < this.workerCount; i++) { //the first worker is already created
                createWorker();
            }
            // All workers are created before any is submitted, so a creation failure leaves
            // nothing running.
            for (Worker<R> worker : this.workers) {
                WorkUnitManager.getInstance().submit(worker);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Worker started.");
                }
            }
        } catch (Throwable th) { //in case of unexpected error the already created worker will be canceled
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "An error occurred during start" + th);
            }
            setError(th);
            cancel();
        }
    }

    /**
     * Returns the first error caught while starting or joining the workers
     * @return the first error caught, or null
     */
    public Throwable getError() {
        return error;
    }

    protected void setError(Throwable error) {
        // Only the first error is kept; later errors are dropped.
        if (this.error == null){
            this.error = error;
        }
    }

    /**
     * This default implementation instantiate every job the same way. If the job
     * uses WorkItem objects this method has to be overridden.
     * @return the worker instance created by the controller
     * @throws java.lang.Exception the controller shall throw all caught errors
     */
    protected Worker<R> createWorker() throws Exception {
        Worker<R> worker;
        // Needs a factory from the constructor or from setWorkerFactory, otherwise this throws
        // NullPointerException.
        worker = workerFactory.createWorker();        
        // The queue is attached before the worker is listed or submitted, so its done hook always
        // has somewhere to report.
        worker.setCompletionQueue(completionQueue);
        workers.add(worker);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Worker created.");
        }
        return worker;
    }

    /**
     * Blocks on this WorkerController's task queue until all tasks are waited for.
     *
     * @param timeout the time in ms the controller waits for the worker
     */
    protected void joinWorkers(Timeout timeout) throws Exception {
        // Cancelled workers still pass through done and reach the queue, so this loop also ends
        // after a cancel.
        while (workers.size() > 0) {
            try {                              
                // The interrupt flag is cleared here, and the wait for the rest of the workers
                // continues after cancelling.
                if (Thread.interrupted()){
                    cancel();
                }
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Taking from completion queue...");
                }
                // Blocks with no time limit; the timeout below only applies to get on a worker
                // that has already finished.
                Future<R> worker = completionQueue.take();
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Taken from completion queue");
                }
                // Removal comes before get, so a worker that threw is still taken off the list and
                // the loop cannot spin on it.
                workers.remove(worker);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Removed from workers' list");
                }
                // Call get to check if an exception was thrown
                R result = worker.get(timeout.getTimeout(), TimeUnit.MILLISECONDS);
                // Only successful results are folded in; cancelled and timed-out workers add
                // nothing.
                grandResult = processWorkerResult(result, grandResult);
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Got result");
                }
            } catch (InterruptedException ex) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "interruptedException", ex);
                }
                cancel();
            } catch (CancellationException ex) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "cancellationException", ex);
                }
            } catch (TimeoutException ex) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "timeoutException", ex);
                }
            } catch (Throwable th) { //any other error will cause a simple cancel
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Error in worker", th);
                }
                // Cancel comes before setError so the remaining workers are stopped as soon as
                // possible.
                cancel();                
                setError(th);
            }
        }
        //if an error was caught, throw it (wrapped if it's not an instance of an exception)
        Throwable theError = getError();
        if (theError != null){
            // Checked exceptions are rethrown as they are, and an Error is wrapped in a
            // RuntimeException.
            if (theError instanceof Exception){
                throw (Exception) theError;
            } else {
                throw new RuntimeException(theError);
            }
        }
    }

    /**
     * This function is called every time after a worker's result get through.
     * @param result the result of a worker's work
     * @param grandResult the temporary cumulated result for all the workers
     * @return the new grand result 
     */
    protected abstract G processWorkerResult(R result, G grandResult);

    /**
     * Cancels all already started workers. This is usually due to an error 
     * occurring in the Worker which can not directly inject the error into the
     * completion service.
     *
     */
    protected void cancel() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("cancel BEGINS");
        }
        // Makes cancel idempotent: the second and later calls do nothing at all.
        if (canceled) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Already cancelled");
            }
            return;
        }
        canceled = true;
        int workersCancelled = 0;
        //Note: we could iterate through completion queue as well to cancel tasks, but this is ok
        for (Future<R> worker : workers) {
            try {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("About to cancel...");
                }
                // Running workers are not interrupted; only those that have not started yet are
                // stopped.
                if (worker.cancel(false)) {
                    workersCancelled++;
                }
            } catch (Throwable ignore) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Error while canceling long running work units." + ignore);
                }
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("cancelWorkers: " + workersCancelled + " worker(s) cancelled");
        }
    }

    /**
     * The {@link #cancel()} method of this controller sets this flag to true
     *
     * @return true if the workers were canceled by this controller, otherwise false
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Sets the {@link WorkerFactory} implementation that will be used to create
     * {@link Worker} instances
     * @param workerFactory the workerfactory
     */
    public void setWorkerFactory(WorkerFactory<R> workerFactory) {
        this.workerFactory = workerFactory;
    }
}
