package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Performs only the structure calculations for erroneous checking and populates
 * BlockingQueue with objects containing the results. The DB operations for
 * inserting these results must be implemented by a separate thread.
 *
 */
public class CalculateOnlyHandler implements StructHandler {

	/**
	 * This logger is named after CalculateInsertHandler, so its output appears under that class.
	 */
	private static Logger logger = Logger.getLogger(CalculateInsertHandler.class.getName());

	private IndexingInfo ii;
	private UpdateHandler uh;
	private BlockingQueue rowDataQueue;

	public CalculateOnlyHandler(IndexingInfo ii, BlockingQueue rowDataQueue) throws Exception {
		this.ii = ii;
		this.rowDataQueue = rowDataQueue;
		setupUpdateHandler();
	}

	private void setupUpdateHandler() throws Exception {
		// The connection handler is closed as soon as the UpdateHandler has been set up; index()
		// only uses uh to compute row data in memory.
		ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(ii);
		try {
			// Always INSERT_WITH_ID, so ids are expected to be assigned by whoever consumes the queue.
	        uh = new UpdateHandler(
	        		ch,
	        		UpdateHandler.INSERT_WITH_ID,
	        		ii.getIndexTableQName(),
	        		"",
	        		ii.getBaseSchemaName() + "." + ii.getBaseTableName(),
	        		ii.getIndexedColumn());

	        uh.setEmptyStructuresAllowed(true);
	        uh.setIgnoreChemicalTermsExceptions(ii.isSkipAutoCalcCt());
		} finally {
			ch.close();
		}
	}

	/**
	 * Performs time-consuming structure calculations in this thread.<br>
	 * @return <b>true</b> if the row data has been queued<br>
	 * <b>false</b> if processing the current row failed
	 */
	public boolean index(String rowid, byte[] structure) throws Exception {
		try {
			UpdateHandler.RowData rd = uh.createRowData(structure);
			// put blocks while a bounded queue is full, which holds back this calculating thread.
			rowDataQueue.put(new RowDataQueueDataUnit(rowid, structure, rd));
			return true;
		} catch (Exception exception) {
            handleException(exception, structure, rowid);
			return false;
		}
	}

	protected void handleException(Exception exception, byte[] structure,
			String rowid) throws Exception {

		// new String(structure) throws NullPointerException on a null structure.
		String message = exception.getMessage()
				+ ": ROWID=" + rowid + ", " + new String(structure);

		// Only "true" stops processing; every other mode logs the row and lets indexing continue.
		if (ii.getErrorHandlingMode().equals("true")) {
			throw new Exception(exception);
		}

		if (logger.isLoggable(Level.SEVERE)) {
			logger.severe(message);
		}
	}

	/**
	 * Cleanup must be made after normal and erroneous completion
	 * @param commit if the operations processed so far should be committed
	 * @throws SQLException
	 */
	public void close(boolean commit) throws SQLException {
		uh.close();
	}



	/**
	 * The item placed on the queue: the row id, the raw structure and its precomputed row data.
	 */
	public static class RowDataQueueDataUnit {
		String rowid;
		byte[] structure;
		UpdateHandler.RowData rowData;

		public RowDataQueueDataUnit(String rowid, byte[] structure, UpdateHandler.RowData rowData) {
			this.rowid = rowid;
			this.structure = structure;
			this.rowData = rowData;
		}
	}

}
