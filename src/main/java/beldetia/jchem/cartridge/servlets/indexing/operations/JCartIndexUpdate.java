/*
 * Reindexes the base table rows listed for one session in the table named by
 * generateSuspUpdateTableQName, in one transaction on a connection taken from RmiTunnelImpl.
 * execute turns off autocommit, runs a ConcurrentIndexBuilder over the rows selected by
 * getSqlForStructures with DataUpdater struct handlers, and commits. Any failure rolls back and is
 * rethrown. The query's two placeholders are filled by parametrizeSql from an IndexUpdateLocalInfo
 * copy of the update info.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.DataUpdater;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.StructHandler;
import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.util.LogUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A molecular index update operation.
 */
public class JCartIndexUpdate {

    private static final Logger logger =
            Logger.getLogger(JCartIndexUpdate.class.getName());

    /**
     * Copy of the update info that supplies the dml type and session id bound into the query.
     */
    private IndexUpdateLocalInfo idxUpdateLocalInfo;
    private IndexingInfo ii;

    /**
     * Constructor.
     *
     * @param ii IndexUpdateInfo instance
     */
    public JCartIndexUpdate(IndexUpdateInfo ii) {
        this.ii = ii;
        idxUpdateLocalInfo = new IndexUpdateLocalInfo(ii);
    }

    /**
     * Executes the index update
     *
     * @throws Exception if some expcetion occurs
     */
    public void execute() throws Exception {
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(ii);
        try {
            Connection conn = ch.getConnection();
            // Autocommit is off so that all updates form one transaction, committed only after the
            // whole concurrent build finishes.
            conn.setAutoCommit(false);
            buildIndexConcurrently(ch);
            ch.getConnection().commit();
        } catch (Throwable e) {
            // A failing rollback is only logged, so the original failure is what reaches the
            // caller.
            try {
                ch.getConnection().rollback();
            } catch (SQLException e1) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe(e1.getMessage() + "\n" + LogUtil.stackTrace(e1));
                }
            }
            // Checked and runtime exceptions are rethrown unchanged, while Errors and other
            // Throwables are wrapped in a RuntimeException.
            if (e instanceof Exception) {
                throw (Exception)e;
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            // Closes the handler on every path, after either commit or rollback.
            ch.close();
        }
    }

    private void buildIndexConcurrently(ConnectionHandler ch) throws Exception {
        // The builder gets the caller's user name and the requested thread count, and its two
        // hooks delegate back to this instance.
        ConcurrentIndexBuilder ciBuilder = new ConcurrentIndexBuilder(ii.getUserInfo().getUserName(), ii.getThreadCount()) { 
            protected StructHandler createStructIndexer() throws Exception {
                // Each call creates a new DataUpdater over the original update info.
                return new DataUpdater(JCartIndexUpdate.this.ii);
            }
            protected void parametrizeSql(PreparedStatement ps) throws SQLException {
                JCartIndexUpdate.this.parametrizeSql(ps);
            }
        };
        ciBuilder.build(ch, getSqlForStructures());
    }

    /**
     * Example: base schema S, table T, indexed column C and table partition P give "SELECT rowid,
     * C FROM S.T PARTITION (P) WHERE rowid IN (SELECT rid FROM <log table> WHERE dmltype = ? AND
     * jcsessionid = ?)". Without a table partition the PARTITION clause is left out.
     */
    protected String getSqlForStructures() throws Exception {
        
        String idxUpdSuspLogTblName = Indexing.generateSuspUpdateTableQName(
                ii.getIndexSchemaName(), ii.getIndexName(), ii.getIndexPartition());
        String stmt = "SELECT" + " rowid, "+ii.getIndexedColumn() +
                      " FROM " + ii.
                      getBaseSchemaName() + "." + ii.getBaseTableName();
        String tablePartition = ii.getTablePartition();
        if (tablePartition != null) {
            stmt += " PARTITION (" + tablePartition + ")";
        }
        stmt += " WHERE rowid IN (SELECT rid" +
                " FROM " + idxUpdSuspLogTblName +
                 " WHERE dmltype = ? AND jcsessionid = ?)";
        
        return stmt;
    }
    
    /**
     * Fills the two placeholders of getSqlForStructures in order: dml type, then session id.
     */
    protected void parametrizeSql(PreparedStatement ps) throws SQLException {
        ps.setInt(1, idxUpdateLocalInfo.getDmlType());
        ps.setString(2, idxUpdateLocalInfo.getJcSessionId());
    }
    
    /**
     * Copies every value of the given update info except the seventh constructor argument, which
     * is passed as 0. It adds a dml type that nothing assigns, so that value stays 0.
     */
    private class IndexUpdateLocalInfo extends IndexUpdateInfo {

        private int dmlType = 0;

        public IndexUpdateLocalInfo(IndexUpdateInfo ui) {
            super(ui.getBaseSchemaName(), ui.getBaseTableName(),
                  ui.getIndexSchemaName(), ui.getIndexName(),
                  ui.getIndexPartition(),
                  ui.getIndexTableQName(), 0,
                  ui.getJcpropTableName(),
                  ui.getUserInfo(),
                  ui.getThreadCount(),
                  ui.getIndexedColumn(),
                  ui.getInsertSessionCount(),
                  ui.getTablePartition(),
                  ui.getDuplicateFiltering(),
                  ui.getReportProcedure(), 
                  ui.getJcSessionId(), ui.getUserString());
        }

        /**
         * Returns dmlType, which keeps its initial value of 0, so parametrizeSql binds 0 as the
         * dml type.
         */
        public synchronized int getDmlType() {
            return dmlType;
        }
    }

    

}
