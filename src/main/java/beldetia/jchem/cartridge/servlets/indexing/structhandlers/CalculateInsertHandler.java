/*
 * Inserts one base-table row at a time into an index table through an UpdateHandler that is
 * created on the first index call. Each row goes through prepare, which sets the id, ROWID and
 * structure, and then execute, which retries on one specific SQL error. With an id counter,
 * commitMayBe commits every commitInterval ids. Failures are either thrown or logged, depending on
 * the error handling mode. close(boolean) must run after the last row to commit or roll back and
 * release the connection.
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.rmi.DuplicateStructureException;
import beldetia.jchem.cartridge.rmi.StructureFormatException;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.util.LogUtil;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Basic functionality for inserting data to jcindex's shadow
 * table form a base table
 * 
 */
public class CalculateInsertHandler implements StructHandler {
	/**
	 * The logger is shared by every instance.
	 */
	private static Logger logger = Logger.getLogger(CalculateInsertHandler.class.getName());
	
	protected IndexingInfo ii;
	protected ConnectionHandler ch;
	protected UpdateHandler uh;
	/**
	 * rowid and structure hold the current row for prepare, execute and their overrides.
	 */
	protected String rowid;
	protected byte[] structure;
    protected long commitInterval;
    /**
     * When null, ids are not assigned here and periodic commits are off.
     */
    protected AtomicInteger cdIdCounter;
	
	
	public CalculateInsertHandler(IndexingInfo ii, AtomicInteger idCounter) throws Exception {
		this.ii = ii;
		this.cdIdCounter = idCounter;
		// Defaults to 1000; zero or a negative value disables periodic commits.
		commitInterval = JccConfig.getInstance().getLong("idx.commit.interval", 1000L);
	}	

	protected void setUpUpdateHandler() throws Exception {
		try {
			// On failure, ch is closed and set to null so that a later close(boolean) returns
			// early instead of calling close on a null uh.
			ch = RmiTunnelImpl.getConnectionHandler(ii);
			
			// INSERT_WITH_ID when ids come from cdIdCounter, INSERT otherwise
			int uhMode = UpdateHandler.INSERT_WITH_ID;
			if (cdIdCounter == null) {
				uhMode = UpdateHandler.INSERT;
			}
			
	        uh = new UpdateHandler(
	                ch,
	                uhMode,
	                ii.getIndexTableQName(),
	                "",
	                ii.getBaseSchemaName() + "." + ii.getBaseTableName(),
	                ii.getIndexedColumn());
	        
	        uh.setEmptyStructuresAllowed(true);
	        uh.setIgnoreChemicalTermsExceptions(ii.isSkipAutoCalcCt());
	        
	        JCartConnectionManager.setSqlTrace(ch.getConnection(), true);
		} catch (Exception e) {
		    ConnectionHandler tmp = ch;
		    ch = null;
			if (tmp != null) {
			    tmp.close();
			}
			throw e;
		}
    }
	
	/**
	 * Call it when a new row data become available
	 * @return <b>false</b> if the current row failed and the error
	 * handling mode is <i>false</i>, <b>true</b> otherwise
	 */
	public boolean index(String rowid, byte[] structure) throws Exception {
		this.rowid = rowid;
		this.structure = structure;
		// Setup happens lazily on the first row, on the thread that calls index.
		if (uh == null) {
            setUpUpdateHandler();
		}
        
        try {
			prepare();
		} catch (MolFormatException molFormatException) {
			// MolFormatException from prepare is handled without the FINE log used for execute
			// failures. handleException throws in mode "true"; in mode "false" it returns true, so
			// this row reports false, and any other mode reports true.
			return !handleException(rowid, structure, molFormatException, 
	                                ii.getErrorHandlingMode());
        }
		
        try {
			execute();
            commitMayBe();
			return true;
		} catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "error ", e);
            }
			return !handleException(rowid, structure, e, 
                                    ii.getErrorHandlingMode());
		}
	}
	
	/**
	 * If cd_id % commitInterval = 0, then commit the DB operations 
	 * submitted by uh so far.
	 * @throws SQLException
	 */
	protected void commitMayBe() throws SQLException {
        if (cdIdCounter == null) {
            return;
        }
        // Reads the counter's current value, not the id set in prepare. With interval 1000, a
        // value of 2000 commits and 2001 does not.
        int cdId = cdIdCounter.get();
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("commitInterval=" + commitInterval + ", cdId=" + cdId);
        }
        if (commitInterval > 0 && cdId % commitInterval == 0) {
            ch.getConnection().commit();
            if (logger.isLoggable(Level.FINEST)) {
                logger.finer("Committed");
            }
        }
	}
	
	/**
	 * uh.setXXX(...) calls go here
	 * @throws MolFormatException
	 */
	protected void prepare() throws Exception {
		if (cdIdCounter != null) {
			// Ids start at the counter's initial value plus one.
			uh.setID(cdIdCounter.incrementAndGet());
		}
		uh.setROWID(rowid);
		uh.setStructure(structure);
	}
	
	
	/**
	 * Throws an exception built from the given one if the error handling
	 * mode is <i>true</i>, otherwise logs it.
	 * @param rowid
	 * @param structure
	 * @param exception
	 * @param haltOnFailure
	 * @return <b>true</b> if the error handling mode is <i>false</i>
	 * @throws Exception
	 */
	protected static boolean handleException(String rowid, byte[] structure, 
                                             Exception exception, 
                                             String haltOnFailure) 
        throws Exception {
	    
	    // The structure bytes are turned into text with the platform default charset, and a null
	    // structure prints as "<null>".
	    String message = "Error while processing ROWID=" + rowid + 
	                     ": " +
	                     (exception.getMessage() == null ? "" : exception.getMessage()) +
	                     ", " +
	                     (structure == null ? "<null>" : new String(structure));

        // create appropriate exception object depending on exception
        if (haltOnFailure.equals("true")) {
            if (exception instanceof MolFormatException) { 
                throw new StructureFormatException(message);
            }
            if (exception instanceof DuplicateStructureException) { 
                throw new DuplicateStructureException(message);
            }
            throw new Exception(message);
        }
        
        if (logger.isLoggable(Level.SEVERE)) {
            logger.severe(message);
        }
	    return haltOnFailure.equals("false");
    }

    protected void execute() throws SQLException, InterruptedException {
        // Retries only an error with code 604 whose message contains ORA-00942 or whose next
        // exception has code 942. It sleeps one second between tries, so execute runs at most six
        // times before the sixth matching error is rethrown.
        int maxRetries = 5;
        int retryCount = 0;
        while (true) {
            try {
                uh.execute();
                
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Structure executed: " + (structure == null ? "<null>" : new String(structure)));
                }
                return;
            } catch (SQLException sqlException) {
                if (sqlException.getErrorCode() == 604
                    && (
                        sqlException.getMessage().indexOf("ORA-00942") != -1 
                        || (
                            sqlException.getNextException() != null
                            &&
                            sqlException.getNextException().getErrorCode() == 942
                            ))
                    ) 
                {
                    if (++retryCount > maxRetries) {
                        throw sqlException;
                    }
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.severe(retryCount + "th attempt to recover with cdIdCounter=" + (cdIdCounter == null ? "<null>" : String.valueOf(cdIdCounter.get())) + " after " + sqlException.getMessage() + "\n"
                            + LogUtil.stackTrace(sqlException));
                    }
                    Thread.sleep(1000);
                } else {
                    throw sqlException;
                }
            }
        }
    }

    /**
	 * Cleanup must be made after normal and erroneous completion
	 * @param commit if the operations processed so far should be committed
	 * @throws SQLException
	 */
	public void close(boolean commit) throws SQLException {
        // A null ch means setup never ran or the handler is already closed, so the call does
        // nothing.
        if (ch == null) {
            return;
        }
        
        // The nested finally blocks keep the steps in order. uh is closed, then the connection is
        // committed or rolled back, then SQL trace is turned off, and finally the handler is
        // closed, even if an earlier step throws.
        try {
			uh.close();
        } finally {
            try {
                if (commit) {
                    ch.getConnection().commit();
                } else {
                    ch.getConnection().rollback();
                } 
            } finally {
                try {
                    JCartConnectionManager.setSqlTrace(ch.getConnection(), false);
                } finally {
                    if (ch != null) {
                        ch.close();
                        ch = null;
                    }
                }
            }
        }
	}
}
