package beldetia.jchem.cartridge.tunnel;

/**
 * An index update: the base table rows logged in the suspended update log table of the index
 * by one session are (re)indexed. Failed rows are reported through an optional stored
 * procedure called with (rowid, fail status, comment, user string, session id).
 */
public class IndexUpdateInfo extends IndexingInfo {
    private static final long serialVersionUID = 1L;

    private final String reportProcedure;
    private final String jcSessionId;
    private final String userString;

    public IndexUpdateInfo(String baseSchemaName, String baseTableName,
            String indexSchemaName, String indexName, String indexPartition,
            String indexTableQName, int idxSubType, String jcpropTableName,
            UserInfo userInfo, int threadCount, String indexedColumnName,
            int insertSessionCount, String tablePartition, int duplicateFiltering,
            String reportProcedure, String jcSessionId, String userString) {
        // For an update, the two arguments after tablePartition are always null.
        // insertSessionCount sits before tablePartition here but goes last to the superclass, so
        // keep that order when editing the call.
        super(baseSchemaName, baseTableName, indexSchemaName, indexName, indexPartition,
            indexTableQName, idxSubType, jcpropTableName, userInfo, threadCount,
            indexedColumnName, tablePartition, null, null, duplicateFiltering,
            insertSessionCount);
        // None of the three is checked; reportProcedure is null when failed rows are not reported.
        this.reportProcedure = reportProcedure;
        this.jcSessionId = jcSessionId;
        this.userString = userString;
    }

    /**
     * @return the stored procedure failed rows are reported to, or null
     */
    public String getReportProcedure() {
        return reportProcedure;
    }

    public String getJcSessionId() {
        return jcSessionId;
    }

    public String getUserString() {
        return userString;
    }
}
