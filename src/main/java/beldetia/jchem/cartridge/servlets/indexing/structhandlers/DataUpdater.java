package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.db.JChemSearch;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Update handler for general purpose index update
 * with ability to filter out duplicate entries in base table
 *
 */
public class DataUpdater extends CalculateInsertHandler {
	/**
	 * Fail status codes passed as the second argument of the report procedure.
	 */
	public static final int FAIL_STATUS_DUPLICATE = 0;
	public static final int FAIL_STATUS_MOLFORMAT = 1;
	public static final int FAIL_STATUS_OTHER = 2;
	
	protected PreparedStatement pstmtRecordFailure;
	protected JChemSearch duplicateSearch;
	protected PreparedStatement pstmtCdIdToRowId;
	protected PreparedStatement pstmtMarkDuplicate;
	
	public DataUpdater(IndexingInfo ii) throws Exception {
		// A null counter means mode 1 and no periodic commits.
		super(ii, null);
	}

	protected void setUpUpdateHandler() throws Exception {
		super.setUpUpdateHandler();

		IndexUpdateInfo ui = (IndexUpdateInfo)ii;
		String failReportProcedure = ui.getReportProcedure();
		// The report procedure is called with rowid, fail status, comment, user string and session
		// id.
		if (failReportProcedure != null) {
			String sql = "call " + failReportProcedure + "(?, ?, ?, ?, ?)";
			pstmtRecordFailure = ch.getConnection().prepareStatement(sql);
		}
		
		if (ui.isDuplicateFiltering()) {
			initDuplicateSearch(ch, ui);
			// The duplicate lookup and marking statements are prepared whenever duplicates
			// are filtered, with or without a report procedure.
			initPstmtCdIdToRowId();
			initPstmtMarkDuplicate();
		}
	}
	
	protected void prepare() throws Exception {
		IndexUpdateInfo ui = (IndexUpdateInfo)ii;
		if (ui.isDuplicateFiltering()) {
			String dupRowid = getFirstDuplicate(structure);
			if (dupRowid != null) {
				markDuplicate(dupRowid);
				// With a report procedure the duplicate row is recorded and prepare returns early,
				// so super.prepare() is skipped for it. Without a procedure this returns false and
				// the row is prepared as usual.
				if (recordFailedUpdate(rowid, FAIL_STATUS_DUPLICATE, dupRowid)) {
					return;
				}
			}
		}
		super.prepare();
	}
	
	
	private void initDuplicateSearch(ConnectionHandler conh, IndexUpdateInfo ui) throws Exception {
		String baseTable = ui.getBaseSchemaName() + "." + ui.getBaseTableName();
		String indexedColumn = ui.getIndexedColumn();
		String structureTable = ui.getIndexSchemaName() + "." + ui.getIndexTableQName();
		JChemSearch jcSearch = new JChemSearch(baseTable, indexedColumn);
		jcSearch.setConnectionHandler(conh);
		jcSearch.setStructureTable(structureTable);
		JChemSearchOptions jso = new JChemSearchOptions();
		// Duplicate search is limited to one result, so only the first duplicate found is reported.
		jso.setSearchType(SearchConstants.DUPLICATE);
		jso.setMaxResultCount(1);
		jcSearch.setSearchOptions(jso);
		duplicateSearch = jcSearch;
	}
	
	
	/**
	 * You need it because duplicateSearch returns cd_ids
	 * but not rowids as results.
	 * 
	 * @throws Exception
	 */
	private void initPstmtCdIdToRowId() throws Exception {
		IndexUpdateInfo ui = (IndexUpdateInfo)ii;
		Connection conn = ch.getConnection();
		
		String sql = "SELECT rid FROM " +
				ui.getIndexSchemaName() + "." +
				ui.getIndexTableQName() + 
				" WHERE cd_id = ?";
				
		pstmtCdIdToRowId = conn.prepareStatement(sql);
	}
	
	
	private void initPstmtMarkDuplicate() throws Exception {
		IndexUpdateInfo ui = (IndexUpdateInfo)ii;
		Connection conn = ch.getConnection();
		
		String idxUpdSuspLogTblName = 
			Indexing.generateSuspUpdateTableQName(ui.getIndexSchemaName(), ui.getIndexName(), ui.getIndexPartition());
		
		String sql = "UPDATE " + idxUpdSuspLogTblName + " SET is_duplicate = ? WHERE rid = ?";
				
		pstmtMarkDuplicate = conn.prepareStatement(sql);
	}
	
	
	/**
	 * Find first duplicate of the given structure in the
	 * base table.
	 * 
	 * @param queryStructure
	 * @return rowid or <b>null</b>, if structure is unique
	 * @throws Exception
	 */
	private String getFirstDuplicate(byte[] queryStructure) throws Exception {
		// The structure bytes are decoded with the platform charset to form the query.
		duplicateSearch.setQueryStructure(new String(queryStructure));
		duplicateSearch.run();

		if (duplicateSearch.getResultCount() == 0) {
			return null;
		}
		
		// row exists, with cd_id=dupCdId (unique, so we can take the first result)
		int dupCdId = duplicateSearch.getResult(0);
		pstmtCdIdToRowId.setInt(1, dupCdId);
		ResultSet rs = pstmtCdIdToRowId.executeQuery();
		// More than one matching rid is not checked; only the first row is taken.
		if (rs.next()) {
			return rs.getString(1);
		} else {
			//Should never happen but if it does, we take it seriously
			throw new Exception("Ooops! Found duplicate cd_id (" + dupCdId + "), but found no rid");
		}
	}

	
	/**
	 * Sets the is_duplicate status for rowid to 1
	 * in the suspicious update log table.
	 * 
	 * @param rowid
	 * @throws Exception
	 */	
	private void markDuplicate(String rowid) throws Exception {
		pstmtMarkDuplicate.setInt(1, 1);
		pstmtMarkDuplicate.setString(2, rowid);
		pstmtMarkDuplicate.execute();	
	}
	
	
	protected boolean handleMolFormatException(String rowid, byte[] structure,
								String userString, MolFormatException molFormatException) throws Exception {
		return recordFailedUpdate(rowid, FAIL_STATUS_MOLFORMAT, molFormatException.getMessage());
	}	
	
	
	/**
	 * Records the problematic row through the report procedure, if one is set.
	 * 
	 * @param rowid
	 * @param failStatus 
	 * @param comment
	 * @return <b>false</b> if no report procedure is set,
	 * <b>true</b> after the row has been recorded
	 * @throws Exception
	 */
	private boolean recordFailedUpdate(String rowid, int failStatus, String comment) throws Exception {
		if (pstmtRecordFailure == null) {
			return false;
		}
		IndexUpdateInfo ui = (IndexUpdateInfo)ii;
		pstmtRecordFailure.setString(1, rowid);
		pstmtRecordFailure.setInt(2, failStatus);
		pstmtRecordFailure.setString(3, comment);
		pstmtRecordFailure.setString(4, ui.getUserString());
		pstmtRecordFailure.setString(5, ui.getJcSessionId());
		pstmtRecordFailure.execute();
		
		return true;
	}
	

	
	public void close(boolean commit) throws SQLException {
		// Each statement is closed on its own so one failure cannot stop the others or the
		// superclass cleanup.
		try { if (pstmtRecordFailure != null) pstmtRecordFailure.close(); } catch (Throwable tbl) { tbl.printStackTrace(); }
		try { if (pstmtCdIdToRowId != null) pstmtCdIdToRowId.close(); } catch (Throwable tbl) { tbl.printStackTrace(); }
		try { if (pstmtMarkDuplicate != null) pstmtMarkDuplicate.close(); } catch (Throwable tbl) { tbl.printStackTrace(); }
		super.close(commit);
	}
}
