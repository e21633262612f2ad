/*
 * Worker that shares one result set with other workers. Under a lock on that result set, each
 * worker pulls rowid and structure pairs and passes them to its own structure handler. It stops
 * when the rows run out, the thread is interrupted or the work is cancelled. Rows the handler
 * rejects are counted as deferred errors and returned as the result. The handler is always closed
 * at the end, with commit only if work0 returned normally.
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.util.DatabaseTools;
import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.concurrent.worker.Worker;

import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexingWorker extends Worker<Integer>
{
	private static Logger logger = Logger.getLogger(IndexingWorker.class.getName());
	protected ResultSet rs;
	protected StructHandler iHandler;  
	protected Throwable exception;
	private int deferredErrorCount;
	private AtomicLong indexCounter;
	private int processedCount; //for debug

	public IndexingWorker(StructHandler iHandler, ResultSet rs, AtomicLong indexCounter) throws Exception
	{
		this.rs = rs;
		this.iHandler = iHandler;
		this.indexCounter = indexCounter;
	}
	
	@Override
	public Integer work() throws Exception 
	{
        // Stays false when work0 throws, so the handler is then closed with commit false.
        boolean commit = false;
        try 
        {
        	work0();
        	commit = true;
    		if (logger.isLoggable(Level.FINE)) 
    		{
    			logger.fine("Returning "+deferredErrorCount+"...");
    		}
        	return new Integer(deferredErrorCount);
		} 
        catch (Throwable tbl) 
    	{
        	if (logger.isLoggable(Level.SEVERE))
        	{
        		logger.severe(tbl.getMessage() + "\n" + LogUtil.stackTrace(tbl));
        	}
			if (tbl instanceof Exception)
			{
				throw (Exception)tbl;
			}
			throw new RuntimeException(tbl);
		} 
        finally 
        {
        	if (logger.isLoggable(Level.FINE))
        	{
        		logger.fine("Finishing...");
        	}
            try 
            {
            	iHandler.close(commit);
            }
            catch(Throwable e)
            {
            	e.printStackTrace();
            	// A failure while closing never masks a failure of the work, but it fails an
            	// otherwise successful run; only the first close failure is remembered.
            	if (exception == null)
            	{
            		exception = e;
            	}
            	if (commit)
            	{
            		if (e instanceof Exception)
            		{
            			throw (Exception)e;
            		}
            		throw new RuntimeException(e);
            	}
            }
            finally
            {
            	if (logger.isLoggable(Level.FINE))
            	{
            		logger.fine("Finished");
            	}
            }
		}
	}

	public void work0() throws Exception
	{
		String rowid = null;
		byte[] structure = null; 
		while (!Thread.currentThread().isInterrupted() && !isCancelled())
		{
			if (logger.isLoggable(Level.FINEST)) 
			{
				logger.finest("Processed: " + processedCount);
			}
			// Advancing the cursor and reading both columns under the same lock stops another
			// worker from moving the shared cursor between next and the column reads.
			synchronized (rs) 
			{
				if (!rs.next())
				{
					return;
				}
				rowid = rs.getString(1);
				structure = DatabaseTools.readBytes(rs, 2);
			}
			if (!iHandler.index(rowid, structure))
			{
				deferredErrorCount++;
			}
			processedCount++;
			// The counter is shared by all workers, so the progress message appears at every
			// hundredth structure overall, for example at 100 and 200, whichever worker indexed
			// it.
			long count = indexCounter.incrementAndGet();
			if (count % 100 == 0 && logger.isLoggable(Level.FINE) && indexCounter != null)
				logger.fine(count + " structure(s) indexed");
		}
	}
}
