/*
 * Empties the tables behind a molecular index: its md data tables, the index table and the update
 * log table. The instance methods wrap a single truncation in an anonymous JCartIndexBase and run
 * it through execute, passing the inherited ch and getIndexDescriptor() to the static helpers,
 * which JCartIndexRebuild also calls directly. Before the index table is truncated, the foreign
 * keys that reference its primary or unique keys are disabled. They are re-enabled afterwards,
 * also when truncation fails.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A molecular index truncate operation.
 */
public class JCartIndexTruncate {

    private static final Logger logger =
            Logger.getLogger(JCartIndexTruncate.class.getName());

    /**
     * Identifies the index for both anonymous operations.
     */
    private IndexingInfo ii;

    /**
     * Constructor.
     *
     * @param ii IndexingInfo instance
     */
    public JCartIndexTruncate(IndexingInfo ii) {
        this.ii = ii;
    }


    /**
     * Truncates the molecular index table.
     *
     * @throws Exception if some expcetion occurs
     */
    public void all() throws Exception {
        // The anonymous subclass supplies only the work step, and JCartIndexBase.execute drives
        // it.
        JCartIndexBase all = new JCartIndexBase(ii) {

            protected void _execute() throws Exception {
                JCartIndexTruncate.truncateAll(ch, getIndexDescriptor());
            }
        };
        all.execute();
    }

    /**
     * Truncates the update log table.
     *
     * @throws Exception
     */
    public void updateLogTable() throws Exception {
        JCartIndexBase updateLogTable = new JCartIndexBase(ii) {
            protected void _execute() throws Exception {
                JCartIndexTruncate.truncateUpdateLogTable(getIndexDescriptor());
            }
        };
        updateLogTable.execute();
    }

    /**
     * Truncates the molecular index tables.
     *
     * @param ch Connection handler
     * @param idxDesc Index descriptor
     *
     * @throws Exception
     */
    public static void truncateAll(ConnectionHandler ch, JCartIndexDescriptor idxDesc)
    throws Exception {
        // Order is md tables, index table, update log table, then the validity timestamp reset; a
        // failure in any step stops all later ones.
        truncateMdTables(idxDesc.getDbSession(), idxDesc);
        truncateIdxTable(idxDesc.getDbSession(), idxDesc.getIndexSchemaName(), idxDesc.getIdxTableName());
        truncateUpdateLogTable(idxDesc);

        //Setting table validity timestamp
        DatabaseProperties dbProp = new DatabaseProperties(ch, true);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Setting table validity timestamp");
        }
        // Here the index table is named by its qualified name, while truncateIdxTable receives
        // schema and plain table name separately.
        TableInfo.resetTableValidityTimestamp(dbProp, idxDesc.getIdxTableQName(),
            true);

        truncateIdxTable(idxDesc.getDbSession(), idxDesc.getIndexSchemaName(), idxDesc.getIdxTableName());
    }

    /**
     * Truncates the molecular data tables.
     *
     * @param dbSession DbSession instance
     * @param idxDesc Index descriptor
     *
     * @throws Exception if some exception occurs
     */
    public static void truncateMdTables(DbSession dbSession, JCartIndexDescriptor idxDesc)
    throws Exception {
        // One TRUNCATE per md table; an index with no md tables issues no statement.
        MdMetaData[] mdata = idxDesc.getMdMetaData();
        for (int i = 0; i < mdata.length; i++) {
            MdMetaData mdMetaData = mdata[i];
            PreparedStatement pstmt =
                    dbSession.prepareStatement("TRUNCATE TABLE " + mdMetaData.tableName);
            try {
                pstmt.execute();
            } finally {
                // Each statement is closed before the next table is truncated, even when TRUNCATE
                // fails.
                dbSession.close(null, pstmt);
            }
        }
    }

    /**
     * Truncates the molecular index table
     *
     * @param session DbSession instance
     * @param owner Owner of indextable
     * @param tableName Name of the index table
     *
     * @throws SQLException
     */
    public static void truncateIdxTable(DbSession session, String owner, String tableName) throws
            SQLException {
        // Oracle refuses to truncate a table whose primary or unique key is referenced by an
        // enabled foreign key, so the referencing constraints are disabled while TRUNCATE runs.
        List<String[]> fkConstraints = getFkConstraints(session, owner, tableName);
        enDisableFkConstraints(session, fkConstraints, false);
        try {
            PreparedStatement pstmt =
                    session.prepareStatement("TRUNCATE TABLE " + owner + "." + tableName);
            try {
                pstmt.execute();
            } finally {
                session.close(null, pstmt);
            }

        } finally {
            // Runs even when TRUNCATE throws, so the referencing constraints are re-enabled. If
            // re-enabling fails, that exception replaces any earlier one.
            enDisableFkConstraints(session, fkConstraints, true);
        }
    } //truncateIdxTable


    /**
     * Each entry is {owner, table, constraint}; with enable false, an entry S, T, C produces
     * "alter table S.T disable constraint C". The first failing statement is logged and rethrown,
     * so the later constraints in the list are left unchanged.
     */
    private static void enDisableFkConstraints(DbSession dbSession,
                                               List<String[]> fkConstraints, boolean enable) throws SQLException {
        for (Iterator<String[]> i = fkConstraints.iterator(); i.hasNext(); ) {
            String[] c = i.next();
            String sql =
                    "alter table " + c[0] + "." + c[1] + " " +
                    (enable ? "enable" : "disable") + " constraint " +
                    c[2];
            PreparedStatement pstmt = dbSession.prepareStatement(sql);
            try {
                pstmt.execute();
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(sql + " executed.");
                }
            } catch (SQLException sqlException) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("The following statement failed: " + sql);
                }
                throw sqlException;
            } finally {
                dbSession.close(null, pstmt);
            }
        } //iterate on fk constraints
    } //enDisableFkConstraints


    private static List<String[]> getFkConstraints(DbSession dbSession, String owner,
                                                   String idxTableName) throws SQLException {
        // Selects referential constraints whose r_constraint_name matches a primary or unique
        // constraint of the given owner and table, that is, foreign keys in any schema pointing at
        // the index table.
        String sql = "select owner, table_name, constraint_name from all_constraints where " +
                     "r_constraint_name in (select constraint_name from all_constraints where " +
                     "owner = ? and table_name = ? and (constraint_type = 'P' or " +
                     "constraint_type = 'U')) and constraint_type = 'R'";

        ResultSet rs = null;
        PreparedStatement pstmt = dbSession.prepareStatement(sql);
        try {
            // Owner and table name are bound as given, and the dictionary compares them exactly.
            pstmt.setString(1, owner);
            pstmt.setString(2, idxTableName);
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("About to execute " + sql + " [idxTableName=" + idxTableName + "]...");
            }
            rs = pstmt.executeQuery();

            ArrayList<String[]> l = new ArrayList<String[]>();
            while (rs.next()) {
                l.add(new String[] {
                      rs.getString("owner"), rs.getString("table_name"),
                      rs.getString("constraint_name")});
            }
            // A table that nothing references yields an empty list, which turns both the disable
            // and the enable call into no-ops.
            return l;
        } finally {
            dbSession.close(rs, pstmt);
        }

    } //getFkConstraints


    /**
     * Truncates the update log table
     *
     * @param idxDesc Index descriptor
     *
     * @throws Exception
     */
    public static void truncateUpdateLogTable(JCartIndexDescriptor idxDesc) throws Exception {
        String sql = "TRUNCATE TABLE " + idxDesc.getUpdateLogTableName();
        try {
            // Only that one error code is swallowed, so a missing update log table counts as
            // already empty; any other SQLException propagates.
            idxDesc.getMetaDataFunctions().execDDLStatement(sql);
        } catch (SQLException sqle) {
            // ORA-00942: table or view does not exist
            if (sqle.getErrorCode() != 942) {
                throw sqle;
            }
        }
    } //truncateUpdateLogTable


}
