/*
 * Builds a structure index on the server. initIndex runs first and must: it creates the property
 * table if missing, registers cache ids, creates the index table together with its properties,
 * update log table, update log sequence and suspend log table, then stores the index table name on
 * ii. buildIndex then starts a row data queue processor, runs a concurrent builder over the base
 * table rows, stops the processor and creates the cd_id sequence. cdIdCounter is shared by the row
 * handlers and the sequence, and rdqProcessor decides which handler type is created. _execute
 * finishes by completing the index table and committing.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.IndexTableColSuppport;
import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.rmi.impl.CacheIdManagement;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.CtColDefList;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.CalculateInsertHandler;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.CalculateOnlyHandler;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.ExtFpColumnHandler;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.RowDataQueueProcessor;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.StructHandler;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.IndexCreateInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TableStatistics;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.version.VersionInfo;
import beldetia.sss.screen.StrucFPConfig;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible to perform the index building on the server side.
 * It is both responsible for registering the index and its properties
 * for the index creation and for the actual copying of the molecule data into
 * the index table needed for the search operation.
 */
public class JCartIndexCreate extends JCartIndexBase {

    public static final boolean IDXTBL_XTENDS_IDXNAME = true;

    private static final Logger logger = Logger.getLogger(JCartIndexCreate.class.getName());

    /**
     * Formats the creationTime property as year-month-day hour:minute:second.millis.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Set only inside buildIndex; createStructIndexer reads its queue to choose the handler type.
     */
    private RowDataQueueProcessor rdqProcessor;

    /**
     * Shared cd_id counter passed to the handlers; recreateSequence starts the sequence one above
     * its final value.
     */
    private AtomicInteger cdIdCounter = new AtomicInteger();

    public JCartIndexCreate(IndexingInfo ii) {
        super(ii);
    }

    /**
     * The order matters: buildIndex and completeIndexTable both depend on the index table name
     * that initIndex stores on ii.
     */
    @Override
    protected void _execute() throws Exception {

        initIndex(dbSession, ch);
        buildIndex(ch);
        Indexing.completeIndexTable(metaData, ii.getIndexTableQName());
        // Nothing is committed here until every step has succeeded; on failure, execute in the
        // base class rolls back instead.
        ch.getConnection().commit();

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Indexing completed, returning...");
        }

    }

    /**
     * Derives the fingerprint layout, then creates the index table and writes its JChem
     * properties; returns the qualified index table name.
     */
    private String createInitIndexTable(DbSession dbSession) throws Exception {

        IndexCreateInfo indexCreateInfo = (IndexCreateInfo) ii;

        String idxSchema = ii.getIndexSchemaName();
        String idxName = ii.getIndexName();
        String idxPartition = ii.getIndexPartition();

        String idxTblQName = generateIdxTableQName(dbSession, idxSchema, idxName, idxPartition);

        // The three defaults are looked up by table type, and fp_props, when given, overrides
        // them.
        int tableType = RmiTunnelImpl.tableTypeStringToInt(ii.getTableType());
        int[] fp_props = indexCreateInfo.getFpProperties();
        int fp_bit = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[tableType];
        int pat_length = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[tableType];
        int fp_size = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[tableType];
        if (fp_props != null) {
            // fp_props[0] is a bit count turned into 32-bit int columns, e.g. 512 bits gives 16;
            // integer division gives 15 for 500.
            fp_size = fp_props[0] / 32;
            // A value of -1 in fp_props[1] or fp_props[2] keeps the table type default.
            if (fp_props[1] != -1) {
                fp_bit = fp_props[1];
            }

            if (fp_props[2] != -1) {
                pat_length = fp_props[2];
            }
        }

        ArrayList structFpConfigList = createStructFpConfigList(dbSession, indexCreateInfo.getStructFpConfig());

        /* Calculate structural fingerprint columns */
        int structFpColCount = (int) Math.ceil((double) structFpConfigList.size() / 32.0);
        // Structural keys fill 32 per column, rounded up: 40 keys give 2 columns, and an empty
        // list gives 0.
        StrucFPConfig strucFpConfig = new StrucFPConfig();
        strucFpConfig.setMolStrings(structFpConfigList, true);
        String structFpConfigString = strucFpConfig.getConfig();

        /* Count of columns storing fingerprint */
        int totalFpColCount = fp_size + structFpColCount;

        /* Register this index name */
        String idxQName = metaData.getIdxQName(idxSchema, idxName, idxPartition);
        // Registers the index under its qualified name, pointing to the property table and to the
        // index table.
        metaData.setMasterProperty(idxSchema, idxQName + ".JChemProperties", ii.getJcpropTableName());
        metaData.setMasterProperty(idxSchema, idxQName + ".idxTable", idxTblQName);

        if (indexCreateInfo.getStndzerConfig() != null) {
            metaData.setJChemPropertyForIndex(ii.getJcpropTableName(), idxTblQName, false,
                    "standardizerConfig", indexCreateInfo.getStndzerConfig());
        }

        /* Index table */
        StringBuffer stmt_buf = new StringBuffer();
        // cd_id and rid are each unique and also form the composite primary key appended further
        // down.
        stmt_buf.append("CREATE TABLE ").append(idxTblQName).append("(cd_id NUMBER(10,0) NOT NULL UNIQUE,");
        stmt_buf.append("rid ROWID NOT NULL UNIQUE,");
        // Each misc column definition ends with a comma, so the fingerprint loop below adds commas
        // only between its own columns.
        IndexTableColSuppport.ColumnDescriptor[] colDefs = IndexTableColSuppport.getMiscColumnDefs(tableType);
        for (int i = 0; i < colDefs.length; i++) {
            IndexTableColSuppport.ColumnDescriptor cd = colDefs[i];
            stmt_buf.append(cd.toString()).append(",");
        }
        // For example, 16 fingerprint ints plus 2 structural columns produce columns cd_fp1
        // through cd_fp18.
        for (int i = 0; i < totalFpColCount; i++) {
            if (i > 0) {
                stmt_buf.append(",");
            }
            stmt_buf.append("cd_fp" + (i + 1) + " NUMBER(10,0) NOT NULL");
        }

        // Append chemical term based columns
        CtColDefList ctColDefList = new CtColDefList();
        // Both chemical term lists are merged into one column list; the boolean passed differs per
        // list.
        ctColDefList.addDefListStrings(indexCreateInfo.getAutoCalcCtsWcn(), true);
        ctColDefList.addDefListStrings(indexCreateInfo.getAutoCalcCts(), false);
        CtColDefList.CtColDef[] ctColDefArray = ctColDefList.toArray();
        for (int i = 0; i < ctColDefArray.length; i++) {
            CtColDefList.CtColDef ctColDef = ctColDefArray[i];
            stmt_buf.append(", ").append(ctColDef.getColName()).append(" ").append(ctColDef.getColType());
        }

        stmt_buf.append(", CONSTRAINT ");
        // The constraint name is the table's base object name plus "_jcp".
        stmt_buf.append(JFunctions.oracleObjectBaseName(idxTblQName));
        stmt_buf.append("_jcp PRIMARY KEY ( cd_id, rid )");
        stmt_buf.append(")");
        // Tablespace and storage text are appended to the DDL exactly as given.
        if (indexCreateInfo.getTablespaceName() != null) {
            stmt_buf.append(" TABLESPACE ").append(indexCreateInfo.getTablespaceName());
        }
        if (indexCreateInfo.getStorageClose() != null) {
            stmt_buf.append(" STORAGE (").append(indexCreateInfo.getStorageClose() + ")");
        }

        metaData.execDDLStatement(stmt_buf.toString());

        // Set CT columns
        if (ctColDefList != null) {
            // Records each chemical term column's expression in the property table.
            setCtColumns(dbSession, ii.getJcpropTableName(), idxTblQName, ctColDefList);
        }

        boolean dupfilt = ii.isDuplicateFiltering();
        boolean tautDupfilt = ii.isTautomerDuplicateFiltering();
        boolean uniqueLikeDupfilt = ii.isUniqueLikeDuplicateFiltering();

        // numberOfBits is recomputed from fp_size, so a 500-bit request is stored as 480.
        String[][] initProperties = new String[][] {
                { "creationTime", sdf.format(new Date()) }, // creationTime
                { "updateCounter", "1" }, // updateCounter
                { "version", VersionInfo.JCHEM_TABLE_VERSION + "" }, // jchemTableVersion
                { "ctVersion", VersionInfo.JCHEM_TABLE_VERSION + "" }, // ctVersion
                { "mdVersion", VersionInfo.JCHEM_TABLE_VERSION + "" }, // mdVersion
                { "absoluteStereo", String.valueOf(indexCreateInfo.isAbsoluteStereo()) }, // absoluteStereo
                { "fingerprint.numberOfBits", fp_size * 32 + "" }, // numberOfBits
                { "fingerprint.numberOfOnes", fp_bit + "" }, // numberOfOnes
                { "fingerprint.numberOfEdges", pat_length + "" }, // numberOfEdges
                { "fingerprint.numberOfStrucFPCols", structFpColCount + "" }, // numberOfStrucFPCols
                { "fingerprint.structuralKeys", structFpConfigString }, // structuralKeys
                { "haltOnBadFormat", ii.getErrorHandlingMode() }, // errorHandling
                { "tableType", String.valueOf(tableType) }, // tableType
                { "idxSubType", String.valueOf(ii.getIndexSubType()) }, // idxsubtype
                { "JChemVersion", VersionInfo.JCHEM_VERSION }, // jchemVersion
                { "duplicateFiltering", String.valueOf(dupfilt) }, // duplicateFiltering
                { "tautomerDuplicateFiltering", String.valueOf(tautDupfilt) }, // tautomerDuplicateFiltering
                { "exclusiveDuplicateFiltering", String.valueOf(uniqueLikeDupfilt) } // exclusiveDuplicateFiltering
        };

        // Each name/value pair is written as a JChem property of the index table.
        for (int ix = 0; ix < initProperties.length; ix++) {
            metaData.setJChemPropertyForIndex(ii.getJcpropTableName(), idxTblQName, false, initProperties[ix][0], initProperties[ix][1]);

        }

        // This local handler shadows the field; it wraps the session's connection and names the
        // property table for DatabaseProperties.
        ConnectionHandler ch = new ConnectionHandler();
        ch.setPropertyTable(ii.getJcpropTableName());
        ch.setConnection(dbSession.getConnection());
        DatabaseProperties dbProp = new DatabaseProperties(ch);
        // Table names are upper-cased here, matching setCtColumns.
        TableInfo.resetTableValidityTimestamp(dbProp, idxTblQName.toUpperCase(), true);

        /* Log Table */
        Indexing.createUpdateLogTable(metaData, idxTblQName);
        // The update log table and its sequence are created for the new index table.
        Indexing.createUpdateLogSequence(metaData, idxTblQName);

        /* Suspend log table */
        Indexing.createIdxUpdateSuspendLogTable(metaData, idxSchema, idxName, idxPartition);

        // Commits the session connection that this local handler wraps.
        ch.getConnection().commit();
        return idxTblQName;

    }

    /**
     * Schema S, index I, partition P gives "S.I_P_JCX"; with no partition it gives "S.I_JCX".
     */
    private String generateIdxTableQName(DbSession dbSession, String idxSchema, String idxName, String idxPartition) throws Exception {

        String idxTblQName = idxSchema + "." + idxName;

        if (idxPartition != null) {
            idxTblQName = idxTblQName + "_" + idxPartition;
        }
        idxTblQName = idxTblQName + "_JCX";
        return idxTblQName;
    }

    private String initIndex(DbSession dbSession, ConnectionHandler ch) throws Exception {

        Connection conn = ch.getConnection();
        // Auto-commit is turned off so the steps are committed explicitly and a failure can be
        // rolled back in execute.
        conn.setAutoCommit(false);

        // The property table is created only when it does not exist yet.
        if (!metaData.tableExists(ii.getJcpropTableName())) {
            DatabaseProperties.createPropertyTable(ch);
        }

        CacheIdManagement cim = new CacheIdManagement();
        cim.registerCacheIdsForJcb(ch, ii.getJcpropTableName());

        String idxTblQName = createInitIndexTable(dbSession);
        // The index definition is committed before any rows are indexed.
        conn.commit();

        // Stored on ii so later steps and recreateSequence can find the index table.
        ii.setIndexTableQName(idxTblQName);
        return idxTblQName;
    }

    protected void buildIndex(ConnectionHandler ch) throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("BEGIN");
        }

        // SQL tracing stays on only while building; the finally block turns it off even on
        // failure.
        JCartConnectionManager.setSqlTrace(ch.getConnection(), true);

        try {

            // The processor starts before the builder so the handler factory can see its queue,
            // and it is stopped in a finally block even if building fails.
            rdqProcessor = new RowDataQueueProcessor(ii, cdIdCounter);
            rdqProcessor.start();
            try {
                buildIndexConcurrently(ch);
            } finally {
                rdqProcessor.stop();
            }

            // The sequence is created after the processor stops, so the counter holds its final
            // value.
            recreateSequence();
        } finally {
            JCartConnectionManager.setSqlTrace(ch.getConnection(), false);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("END");
        }
    }

    private void buildIndexConcurrently(ConnectionHandler ch) throws Exception {

        // Anonymous builder whose factory chooses the handler, given the user name and the thread
        // count.
        ConcurrentIndexBuilder ciBuilder = new ConcurrentIndexBuilder(ii.getUserInfo().getUserName(), ii.getThreadCount()) {

            @Override
            protected StructHandler createStructIndexer() throws Exception {

                StructHandler structHandler = null;

                // Index sub type 1: fingerprints are held in an external column
                if (ii.getIndexSubType() == 1) {
                    structHandler = new ExtFpColumnHandler(ii, cdIdCounter);
                } else {

                    if (rdqProcessor.getRowDataQueue() == null) {
                        structHandler = new CalculateInsertHandler(ii, cdIdCounter);
                    } else {
                        structHandler = new CalculateOnlyHandler(ii, rdqProcessor.getRowDataQueue());
                    }
                }

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Returning " + structHandler.getClass().getName());
                }

                return structHandler;
            }
        };

        // Feeds the builder the rowid and indexed column of every base table row.
        ciBuilder.build(ch, getSqlForStructures());
    }

    /**
     * Runs the configured query and returns its structures as strings; a null or empty query gives
     * an empty list.
     */
    private ArrayList createStructFpConfigList(DbSession dbSession, String structFpConfig) throws Exception {

        ArrayList list = new ArrayList();
        if (structFpConfig == null || structFpConfig.length() == 0) {
            return list;
        }

        PreparedStatement ps = null;
        ResultSet rset = null;

        ps = dbSession.prepareStatement(structFpConfig);

        try {
            rset = ps.executeQuery();
            ResultSetMetaData metaData = rset.getMetaData();
            String errMsg = "Bad structural fingerprint configuration statement: ";
            // The query must return exactly one column; anything else raises
            // IllegalArgumentException before any row is read.
            if (metaData.getColumnCount() != 1) {
                errMsg += " must return exactly one column -- containing a structure";
                throw new IllegalArgumentException(errMsg);
            }

            while (rset.next()) {

                byte[] bytes = JFunctions.readBytes(rset, 1);
                // A NULL or unreadable value in any row aborts with IllegalArgumentException.
                if (bytes == null) {
                    errMsg += "structure should be of dataype char, varchar,varchar2, lob or long and should not be NULL";
                    throw new IllegalArgumentException(errMsg);
                }
                // Bytes are decoded with the platform default charset.
                list.add(new String(bytes));
            }
        } finally {
            // The result set and statement are closed even when validation throws.
            dbSession.close(rset, ps);
        }
        return list;
    }

    /**
     * Opens its own connection handler from the request and closes it in the finally block.
     */
    public static String getIndexStatistics(FetchIndexStats statsRequest) throws Exception {

        // The flag passed to TableStatistics is the negation of isJChemTable.
        TableStatistics tblStats = new TableStatistics(!statsRequest.isJChemTable());

        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(statsRequest);

        try {
            String tableName = statsRequest.getIndexTableQName();
            return tblStats.getPrintableStats(ch, tableName);
        } finally {
            ch.close();
        }
    }

    protected void recreateSequence() throws Exception {
        // incrementAndGet also advances the counter: if the last cd_id was 1000, the sequence
        // starts at 1001.
        metaData.execDDLStatement("CREATE SEQUENCE " + ii.getIndexTableQName() + "_SQ INCREMENT BY 1 START WITH " + cdIdCounter.incrementAndGet());
    }

    static void setCtColumns(DbSession dbSession, String jcptName, String idxTblQName, CtColDefList ctColDefList) throws SQLException {

        // Upper-cased so property keys match the name used for the validity timestamp.
        idxTblQName = idxTblQName.toUpperCase();

        ConnectionHandler conh = new ConnectionHandler();
        conh.setPropertyTable(jcptName);
        conh.setConnection(dbSession.getConnection());

        DatabaseProperties dbProperties = new DatabaseProperties(conh, true);

        CtColDefList.CtColDef[] ctColDefArray = ctColDefList.toArray();
        for (int i = 0; i < ctColDefArray.length; i++) {
            CtColDefList.CtColDef ctColDef = ctColDefArray[i];
            String columnName = ctColDef.getColName();
            String expression = ctColDef.getExpression();
            dbProperties.setChemTermForColumn(idxTblQName, columnName, expression);
        }
        // Resets the validity timestamp after all chemical term columns are registered.
        TableInfo.resetTableValidityTimestamp(dbProperties, idxTblQName, true);
    }

    protected String getSqlForStructures() {

        // Base schema S, table T, column C and partition P give "SELECT rowid, C FROM S.T
        // PARTITION (P)".
        String sql = "SELECT rowid, " + ii.getIndexedColumn() + " FROM " + ii.getBaseSchemaName() + "." + ii.getBaseTableName();

        // sql appended with partition name
        String tablePartition = ii.getTablePartition();
        if (tablePartition != null) {
            sql = sql + " PARTITION (" + tablePartition + ")";
        }

        return sql;
    }

}
