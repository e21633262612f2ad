package beldetia.util.concurrent.worker;

/**
 * Creates the workers started by a {@link WorkerController}.
 *
 * @param <R> the result type of the workers
 */
public interface WorkerFactory<R> {

    /**
     * @return a new worker, not yet started
     * @throws Exception if the worker cannot be created
     */
    Worker<R> createWorker() throws Exception;
}
