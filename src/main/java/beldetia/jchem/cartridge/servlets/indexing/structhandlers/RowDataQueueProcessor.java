/*
 * Single consumer that drains a bounded queue of computed row data and inserts each unit through
 * one IndexDataInserter, running as a task on the shared work unit executor. It is active only
 * when duplicate filtering is on or exactly one insert session is configured; otherwise no queue
 * exists and start and stop return at once. Producers fill the queue obtained from
 * getRowDataQueue. start must come before stop, which ends the consumer by enqueuing POISON and
 * hands its deferred error count to the index builder.
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.jchem.cartridge.servlets.indexing.operations.ConcurrentIndexBuilder;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RowDataQueueProcessor implements Callable 
{
	private static final Logger logger = Logger.getLogger(RowDataQueueProcessor.class.getName());

	/**
	 * Compared by identity in call, so only this exact instance ends the loop; another unit with
	 * the same null fields would be inserted like any other.
	 */
	public static final CalculateOnlyHandler.RowDataQueueDataUnit POISON = new CalculateOnlyHandler.RowDataQueueDataUnit(null, null, null);
	
	private BlockingQueue rowDataQueue;
	private ExecutorService es;
	private Future searcherInserterFut;
	private IndexDataInserter indexDataInserter;
	private int deferredErrorCount; 
	
	public RowDataQueueProcessor(IndexingInfo ii, AtomicInteger cdIdCounter) throws Exception 
	{
		if (ii.isDuplicateFiltering() || ii.getInsertSessionCount() == 1)
		{
			int indexQueueCapacity = JccConfig.getInstance().getIndexQueueCapacity();
			rowDataQueue = new ArrayBlockingQueue(indexQueueCapacity);
			es = WorkUnitManager.getInstance();
			indexDataInserter = new IndexDataInserter(ii, cdIdCounter);
		}
	}
	
	public void start() throws Exception 
	{
		if (rowDataQueue == null)
		{
			return;
		}
		searcherInserterFut = es.submit(this);
	}

	public void stop() throws InterruptedException, ExecutionException, Exception 
	{
		if (rowDataQueue == null)
		{
			return;
		}
		// Waits while the queue is full and the consumer still runs; waiting on the future then
		// rethrows any failure of the consumer and reports its deferred errors.
		while (!searcherInserterFut.isDone() && !rowDataQueue.offer(POISON, 100, TimeUnit.MILLISECONDS))
		{
		}
		ConcurrentIndexBuilder.handleDeferredErrors((Integer)searcherInserterFut.get());
	}
	
	public Object call() throws Exception 
	{
		boolean commit = false;
		try 
		{
			long insertCount = 0;
			CalculateOnlyHandler.RowDataQueueDataUnit rqDataUnit = (CalculateOnlyHandler.RowDataQueueDataUnit)rowDataQueue.take();
			while (rqDataUnit != POISON)
			{
				if (!indexDataInserter.insert(rqDataUnit.rowid, rqDataUnit.rowData))
				{
					deferredErrorCount++;
				}
				else if (insertCount++ % 10000 == 0 && logger.isLoggable(Level.FINEST))
				{
						logger.finest("insertCount=" + insertCount + ", queue size=" + rowDataQueue.size());
				}
				rqDataUnit = (CalculateOnlyHandler.RowDataQueueDataUnit)rowDataQueue.take();
			}
			// A single failed insert makes the inserter close with commit false, yet call still
			// returns the count instead of throwing.
			if (deferredErrorCount == 0)
			{
				commit = true;
			}
			return new Integer(deferredErrorCount);
		} 
		catch (Throwable throwable) 
		{
			throw new RuntimeException(throwable);
		} 
		finally 
		{
			indexDataInserter.close(commit);
		}
	}

	public BlockingQueue getRowDataQueue() 
	{
		return rowDataQueue;
	}
}
