package beldetia.util.concurrent;

/**
 * One step of concurrent processing: turns an input object into a result.
 * A work unit instance is used by one thread at a time, so it may keep state
 * (connections, caches) between calls.
 */
public interface WorkUnit {

    /**
     * Processes one input.
     *
     * @param input the input object
     * @return the result for this input
     * @throws Exception if the input cannot be processed
     */
    Object process(Object input) throws Exception;
}
