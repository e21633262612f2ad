/*
 * Runs a source query and indexes its rows on several worker threads at once. Every IndexingWorker
 * shares the one ResultSet and indexCounter, while each worker gets its own StructHandler from the
 * subclass. A WorkerController runs the workers on WorkUnitManager and sums their Integer results.
 * build treats that sum as a count of structures that failed and throws when it is positive.
 * Subclasses supply createStructIndexer and may bind query parameters in parametrizeSql.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.IndexingWorker;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.StructHandler;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.worker.Worker;
import beldetia.util.concurrent.worker.WorkerController;
import beldetia.util.concurrent.worker.WorkerFactory;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ConcurrentIndexBuilder {

    private static final Logger logger = Logger.getLogger(ConcurrentIndexBuilder.class.getName());
    private String userName;
    private int threadCount;
    /**
     * Shared by all workers of a build and never reset between calls to build.
     */
    protected AtomicLong indexCounter = new AtomicLong();

    public ConcurrentIndexBuilder(String userName, int threadCount) {
        this.userName = userName;
        this.threadCount = threadCount;
    }

    protected void build(
            final ConnectionHandler ch,
            String getSourceDataSql) throws Exception {
        ResultSet sourceDataSet = null;
        PreparedStatement ps = ch.getConnection().prepareStatement(getSourceDataSql);
        try {
            // Parameters must be bound before execution; the default implementation binds nothing.
            parametrizeSql(ps);
            sourceDataSet = ps.executeQuery();
            final ResultSet finalSourceDataSet = sourceDataSet;

            WorkerFactory<Integer> workerFactory = new WorkerFactory<Integer>() {
                @Override
                public Worker<Integer> createWorker() throws Exception {
                    return new IndexingWorker(
                            createStructIndexer(),
                            finalSourceDataSet,
                            indexCounter);
                }
            };

            // Zero means the configured per-call thread count is used. The field itself is
            // overwritten, so later builds on this instance keep that value.
            if (threadCount == 0) {
                threadCount = JccConfig.getInstance().getIndexingThreadsPerCall();
            }

            WorkerController<Integer, Integer> workerController = new WorkerController<Integer, Integer>(
                    threadCount,
                    workerFactory,
                    new Timeout(60000L)) {

                @Override
                protected Integer processWorkerResult(Integer workerResult, Integer workerControllerResult) {
                    if (workerControllerResult == null) {
                        return new Integer(workerResult.intValue());
                    } else {
                        return new Integer(workerResult.intValue() + workerControllerResult.intValue());
                    }
                }

                @Override
                protected void joinWorkers(Timeout timeout) throws Exception {
                    // Checks that the session connection is still usable before waiting for the
                    // workers.
                    JCartConnectionManager.testConnection(new ClientSideSession(ch.getConnection()).getConnection());
                    super.joinWorkers(timeout);
                }
            };

            Future<Integer> controllerTask = WorkUnitManager.getInstance().submit(workerController);
            // Blocks until the controller finishes; the summed count decides whether build throws.
            handleDeferredErrors(controllerTask.get());
        } catch (SQLException sqlE) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("Failing statement (" + userName + "): "
                        + getSourceDataSql);
            }
            throw sqlE;
        } finally {
            // The nested finally closes the statement even when closing the result set throws.
            try {
                if (sourceDataSet != null) {
                    sourceDataSet.close();
                }
            } finally {
                ps.close();
            }
        }
    }

    /**
     * Handles errors that occured during the index creation.
     *
     * @param deferredErrorCount indexing error count
     * @throws Exception if deferredErrorCount > 0
     */
    public static void handleDeferredErrors(int deferredErrorCount) throws Exception {
        if (deferredErrorCount > 0) {
            throw new Exception(deferredErrorCount
                    + " structure(s) could not be indexed. "
                    + "Please, check the JChem Server logs.");
        }
    }

    protected abstract StructHandler createStructIndexer() throws Exception;

    protected void parametrizeSql(PreparedStatement ps) throws SQLException {
    }
}
