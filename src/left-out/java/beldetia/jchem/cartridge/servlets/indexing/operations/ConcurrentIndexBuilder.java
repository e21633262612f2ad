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

/**
 * An abstract index builder framework that provides concurrency support.
 * It also contains the template, based on which the indexes will be built.
 */
public abstract class ConcurrentIndexBuilder {
	private static final Logger logger = Logger.getLogger(ConcurrentIndexBuilder.class.getName());
	private String userName;
	private int threadCount;
	
    /**
     * Used for counting the number of indexed records. 
     */
  	protected AtomicLong indexCounter = new AtomicLong(); 

	/**
	 * Creates a new instance of ConcurrentIndexBuilder.
	 * @param userName the name of the owner of the structure table being indexed
	 * @param threadCount the number of indexing threads, 0 for the configured default
	 */
	public ConcurrentIndexBuilder(String userName, int threadCount) {
		this.userName = userName;
		this.threadCount = threadCount;
	}

	/**
	 * The framework for building various type of indexes. It contains
	 * the build procedure.
	 * 
	 * @param ch the connection handler
	 * @param getSourceDataSql the sql that returns the records to be index
	 * 
	 * @throws Exception
	 */
	protected void build(ConnectionHandler ch, String getSourceDataSql) throws Exception {
		// Template method: runs the source query once and lets several workers read that one
		// result set at the same time.
		ResultSet sourceDataSet = null;
		PreparedStatement ps = ch.getConnection().prepareStatement(getSourceDataSql);
		try {
			parametrizeSql(ps);
			sourceDataSet = ps.executeQuery();
			final ResultSet finalSourceDataSet = sourceDataSet;
			WorkerFactory<Integer> workerFactory = new WorkerFactory<Integer>() {
				// Each worker gets its own struct handler, while the result set and counter are
				// shared.
				public Worker<Integer> createWorker() throws Exception {
					return 
						new IndexingWorker(
								createStructIndexer(), 
								finalSourceDataSet,
								indexCounter
						);
				}
			};
			// Zero picks the configured thread count; the field is overwritten, so later builds
			// reuse that value.
			if (threadCount==0){
				threadCount = JccConfig.getInstance().getIndexingThreadsPerCall();
			}
			WorkerController<Integer, Integer> workerController =
				new WorkerController<Integer, Integer>(threadCount, workerFactory, new Timeout(60000L)){
					// Adds up the per-worker results; a null running total means this is the first
					// worker to report.
					protected Integer processWorkerResult(
							Integer workerResult,
							Integer workerControllerResult) {
						if (workerControllerResult==null){
							return new Integer(workerResult.intValue());
						} else {
							return new Integer(workerResult.intValue() + workerControllerResult.intValue());
						}
					}
					protected void joinWorkers(Timeout timeout) throws Exception {
						// The connection is tested before joining, so a lost connection shows up
						// before waiting on the workers.
						JCartConnectionManager.testConnection(new ClientSideSession(ch.getConnection()).getConnection());
						super.joinWorkers(timeout);
					}
				}; 
			Future<Integer> controllerTask = WorkUnitManager.getInstance().submit(workerController);
			// Blocks until all workers finish; the summed result is the number of records that
			// failed to index.
			handleDeferredErrors(controllerTask.get().intValue());
		} catch (SQLException sqlE) {
			if (logger.isLoggable(Level.SEVERE))
				logger.severe("Failing statement (" + userName + "): " + getSourceDataSql);
			throw sqlE;
		} finally {
			// The result set is closed before its statement, and the statement is closed even if
			// that fails.
			try {
				if (sourceDataSet != null)
					sourceDataSet.close();
			}
			finally {
				ps.close();
			}
		}
		
	}
	
	/**
	 * A positive count fails the whole build after all records were tried; zero or less is
	 * accepted.
	 */
	public static void handleDeferredErrors(int deferredErrorCount) throws Exception  {
		if (deferredErrorCount>0){
			throw new Exception(deferredErrorCount + " structure(s) could not be indexed. " +
		            "Please, check the JChem Server logs.");
		}
		
	}

	private void parametrizeSql(PreparedStatement ps) {
	}

	
	/**
	 * This method is invoked when building the indexes, in order to 
	 * create a StructHandler specific to the actual type of index being built. 
	 * 
	 * @return a StructHandler which performs the necessary operations for each
	 *          record that is indexed
	 * @throws Exception
	 */
	protected abstract StructHandler createStructIndexer() throws Exception;


}
