/*
 * Inserts row data that was computed elsewhere into the index table through the inherited update
 * handler. The handler is created on the first insert and given the duplicate filtering setting
 * from the indexing info. A negative result from execute marks a duplicate: its magnitude is a
 * cd_id, whose rid is looked up to build the duplicate-structure exception. Any failure goes to
 * the inherited exception handling and yields false, which the queue processor counts as a
 * deferred error.
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.jchem.cartridge.JCartDml;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.db.UpdateHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

public class IndexDataInserter extends CalculateInsertHandler 
{
	public IndexDataInserter(IndexingInfo ii, AtomicInteger cdIdCounter) throws Exception 
	{
		super(ii, cdIdCounter);
	}
	
	public boolean insert(String rowid, UpdateHandler.RowData rowData) throws Exception 
	{
		if (uh == null)
		{
			setUpUpdateHandler();
			uh.setDuplicateFiltering(ii.isDuplicateFiltering());
		}
		try 
		{
            if (cdIdCounter != null) 
            {
            	commitMayBe();
            	uh.setID(cdIdCounter.incrementAndGet());
            }
            uh.setROWID(rowid);
			uh.setRowData(rowData);
			int cdId = uh.execute(false);
			if (cdId < 0)
			{
				// For example, a result of -42 means the row duplicates cd_id 42, and the rid of
				// that row is reported.
				String firstRowid = getRowidForCdId(-1 * cdId);
				throw JCartDml.createDupStructExceptionRowid(firstRowid);
			}
			return true;
		} 
		catch (Exception exception) 
		{
			handleException(rowid, rowData.molString, exception, ii.getErrorHandlingMode());
			return false;
		}		
	}
	
	private String getRowidForCdId(int cdId) throws SQLException 
	{
		String sql = "select rid from " + ii.getIndexTableQName() + " where cd_id = " + cdId;
		ResultSet rs = null;
		Statement stmt = ch.getConnection().createStatement();
		try 
		{
			rs = stmt.executeQuery(sql);
			rs.next();
			return rs.getString(1);
		} 
		finally 
		{
			try 
			{
				if (rs != null) 
				{
					rs.close();
				}
			} 
			finally 
			{
				stmt.close();
			}
		}
	}
	
}
