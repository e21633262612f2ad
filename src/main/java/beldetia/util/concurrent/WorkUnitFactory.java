package beldetia.util.concurrent;

/**
 * Creates the work units of a concurrent processor: one for each thread
 * that processes inputs at the same time.
 */
public interface WorkUnitFactory {

    /**
     * @return a new work unit
     * @throws Exception if the work unit cannot be created
     */
    WorkUnit createWorkUnit() throws Exception;
}
