/*
 * Alters an existing index table in one transaction: it drops chemical term columns, adds new
 * ones, fills the added columns from the base table's indexed column, and resets the table's
 * validity timestamp before committing. execute runs these steps in that order over one
 * ConnectionHandler taken from the AlterIndexInfo. It also sets the dbSession field that
 * getCtColNames and addCts rely on. Any failure rolls the connection back, and the handler is
 * closed in every case.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.ctcol.ChemTermColSupport;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.servlets.indexing.CtColDefList;
import beldetia.jchem.cartridge.tunnel.AlterIndexInfo;
import beldetia.jchem.db.CTColumnRegenerator;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.jchem.db.RegenerationConstants;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.interop.core.InteropUtil;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.util.LogUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JCartIndexAlter {

    private static final Logger logger = Logger.getLogger(JCartIndexAlter.class.getName());
    private AlterIndexInfo aii;
    private DbSession dbSession;

    public JCartIndexAlter(AlterIndexInfo ii) {
        aii = ii;
    }

    public void execute() throws Exception {
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(aii);
        try {
            // Must come before deleteCts and addCts, which read dbSession.
            dbSession = new ClientSideSession(ch.getConnection());

            deleteCts(ch, aii);

            String[] ctColNamesToAdd = addCts(ch, aii);

            // null means no columns were added, so regeneration is skipped.
            if (ctColNamesToAdd != null) {
                regenCtCols(aii, ch, ctColNamesToAdd);
            }

            DatabaseProperties dbProp = new DatabaseProperties(ch, true);
            TableInfo.resetTableValidityTimestamp(dbProp, aii.getIndexTableQName(), true);
            ch.getConnection().commit();
        } catch (Throwable throwable) {
            // A rollback failure is only logged, so the caller sees the original throwable.
            try {
                ch.getConnection().rollback();
            } catch (SQLException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe(e.getMessage() + "\n" + LogUtil.stackTrace(e));
                }
            }
            // Exceptions are rethrown with their own type; Errors and other Throwables are wrapped
            // in RuntimeException.
            if (throwable instanceof Exception) {
                throw (Exception) throwable;
            } else {
                throw new RuntimeException(throwable);
            }
        } finally {
            ch.close();
        }
    }

    /**
     * Drops two lists. The getDelCts entries are first mapped to their column names, while the
     * getDelCtsWcn entries are used as column names directly. The table name is uppercased for
     * both the ALTER TABLE and the property cleanup.
     */
    public void deleteCts(ConnectionHandler ch, AlterIndexInfo aii) throws Exception {
        String tableName = aii.getIndexTableQName().toUpperCase();
        DatabaseProperties dbProperties = new DatabaseProperties(ch, true);
        String[] delCts = aii.getDelCts();
        String[] ctColNames = getCtColNames(aii.getJcpropTableName(), tableName, delCts);
        deleteCts(ch, dbProperties, tableName, ctColNames);
        ctColNames = aii.getDelCtsWcn();
        deleteCts(ch, dbProperties, tableName, ctColNames);
    }

    private void deleteCts(ConnectionHandler ch, DatabaseProperties dbProperties, String tableName, String[] ctColNames) throws SQLException {
        // Null or empty lists do nothing, which covers getCtColNames returning null.
        if (ctColNames == null || ctColNames.length == 0) {
            return;
        }
        for (int i = 0; i < ctColNames.length; i++) {
            // Drops one column at a time, then deletes that column's chemical term entry from the
            // database properties.
            this.dropColumn(ch.getConnection(), tableName, ctColNames[i]);
            dbProperties.deleteChemTermForColumn(tableName, ctColNames[i]);
        }
    }

    /**
     * Looks up the column for each term in order. A term with no column throws before any column
     * in this list is dropped.
     */
    private String[] getCtColNames(String jcptName, String tableName, String[] delCts) throws Exception {
        if (delCts == null) {
            return null;
        }
        String[] ctColNames = new String[delCts.length];
        for (int i = 0; i < delCts.length; i++) {
            String delct = delCts[i];
            String ctColName = new ChemTermColSupport(dbSession).getChemTermColumn(jcptName, tableName, false, delct);
            if (ctColName == null) {
                throw new IllegalArgumentException("No autocalc column for " + delct);
            }
            ctColNames[i] = ctColName;
        }
        return ctColNames;
    }

    private void dropColumn(Connection conn, String tableQName, String ctColName) throws SQLException {
        String sql = "alter table " + tableQName + " drop column " + ctColName;
        Statement stmt = conn.createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
    }

    private String[] addCts(ConnectionHandler ch, AlterIndexInfo aii)
            throws Exception {

        // The current CHEMTERM columns are handed to CtColDefList before any definitions are
        // added.
        Set existingCtColNames = getExistingCtColNames(dbSession, aii);

        // collect the chemical term column definitions to add
        CtColDefList ctColDefList = new CtColDefList(existingCtColNames);
        // The getAddCtsWcn strings are added with flag true and the getAddCts strings with flag
        // false.
        ctColDefList.addDefListStrings(aii.getAddCtsWcn(), true);
        ctColDefList.addDefListStrings(aii.getAddCts(), false);
        CtColDefList.CtColDef[] ctColDefs = ctColDefList.toArray();
        if (ctColDefs == null || ctColDefs.length == 0) {
            return null;
        }
        // create alter table sql
        String[] ctColNamesToAdd = new String[ctColDefs.length];
        StringBuffer addClauses = new StringBuffer();
        // Builds one statement with one add clause per definition; two definitions give "alter
        // table S.T  add (C1 t1) add (C2 t2)". ctColNamesToAdd keeps the names in the same order.
        for (int i = 0; i < ctColDefs.length; i++) {
            CtColDefList.CtColDef ctColDef = ctColDefs[i];
            addClauses.append(" add (").append(ctColDef.getColName()).append(" ").append(ctColDef.getColType()).append(")");
            ctColNamesToAdd[i] = ctColDef.getColName();
        }
        String sql = "alter table " + aii.getIndexTableQName() + " " + addClauses.toString();
        Statement stmt = this.dbSession.getConnection().createStatement();
        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Executing " + sql + "...");
            }
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
        // Records the new columns for the index only after the ALTER TABLE statement has
        // succeeded.
        JCartIndexCreate.setCtColumns(this.dbSession, aii.getJcpropTableName(), aii.getIndexTableQName(), ctColDefList);
        return ctColNamesToAdd;
    }

    /**
     * Queries the all_tab_columns dictionary view for columns of the index table whose names start
     * with CHEMTERM. owner is matched to the index schema and table_name to the unqualified table
     * name.
     */
    private static Set getExistingCtColNames(DbSession dbSession, AlterIndexInfo aii)
            throws Exception {
        String owner = aii.getIndexSchemaName();
        String tableName = InteropUtil.getTableBaseName(aii.getIndexTableQName());
        Set existingCtColNames = new HashSet();
        String sql =
                "select column_name"
                + " from all_tab_columns"
                + " where owner = ? and table_name = ?"
                + " and column_name like 'CHEMTERM%'";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Executing " + sql + " using " + owner + ", " + tableName + "...");
        }
        PreparedStatement pstmt = dbSession.prepareStatement(sql);
        int paramIdx = 1;
        pstmt.setString(paramIdx++, owner);
        pstmt.setString(paramIdx++, tableName);
        try {
            ResultSet rs = pstmt.executeQuery();
            try {
                while (rs.next()) {
                    existingCtColNames.add(rs.getString(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
        return existingCtColNames;
    }

    /**
     * Progress messages of ERROR, WARNING and INFO severity are forwarded to the commons-logging
     * log named after JCartIndexCreate; other severities are dropped. The regenerator then fills
     * addCtCols in normal mode from the indexed column of the base table, which is given as
     * schema.table.
     */
    public void regenCtCols(AlterIndexInfo aii, ConnectionHandler ch, String[] addCtCols) throws SQLException, PropertyNotSetException {
        final Log log = LogFactory.getLog(JCartIndexCreate.class);
        ProgressWriter pw = new ProgressWriter("Alter Index", 0, 100);
        pw.addLogger(new ProgressWriter.Logger() {
            public void addMessage(int severity, String message, Throwable t) {
                switch (severity) {
                    case ProgressWriter.ERROR:
                        if (log.isErrorEnabled()) {
                            log.error(message, t);
                        }
                        break;
                    case ProgressWriter.WARNING:
                        if (log.isWarnEnabled()) {
                            log.warn(message, t);
                        }
                        break;
                    case ProgressWriter.INFO:
                        if (log.isInfoEnabled()) {
                            log.info(message, t);
                        }
                        break;
                }
            }
        });

        CTColumnRegenerator ctregen = new CTColumnRegenerator(ch, aii.getIndexTableQName(), addCtCols, pw, RegenerationConstants.REGENERATION_MODE_NORMAL,
                aii.getBaseSchemaName() + "." + aii.getBaseTableName(), aii.getIndexedColumn());
        ctregen.run();
    }
}
