package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

/**
 * Processes the structures of an index operation one row at a time (see
 * {@link IndexingWorker}): each worker thread has its own handler.
 */
public interface StructHandler {

    /**
     * Processes the structure of one row of the indexed table.
     * @param rowid the row's address in the indexed table
     * @param structure the structure, or null
     * @return false if the row failed and the failure is reported at the end of the operation
     * @throws Exception if the row failed and the operation must stop
     */
    boolean index(String rowid, byte[] structure) throws Exception;

    /**
     * Ends the handler's work: commits or rolls back what it wrote and releases its resources.
     */
    void close(boolean commit) throws Exception;
}
