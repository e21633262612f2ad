package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbSession;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads and writes the cartridge's metadata in a database session: the master properties
 * (name/value pairs in the table {@value #MASTER_PROPERTY_TABLE} of a schema), DDL, and table
 * existence.
 */
public class JcMetaDataFunctions {

    /** The master property table in the cartridge owner's (or index owner's) schema. */
    public static final String MASTER_PROPERTY_TABLE = "JC_IDX_PROPERTY";

    private final DbSession dbSession;

    public JcMetaDataFunctions(DbSession dbSession) {
        this.dbSession = dbSession;
    }

    private static String masterTable(String schema) {
        return schema == null || schema.length() == 0
            ? MASTER_PROPERTY_TABLE : schema + "." + MASTER_PROPERTY_TABLE;
    }

    /**
     * @return the value of the master property, or null if it is not set
     */
    public String getMasterProperty(String schema, String key) throws SQLException {
        PreparedStatement ps = dbSession.prepareStatementNoCache(
            "select prop_value from " + masterTable(schema) + " where prop_name = ?");
        ResultSet rs = null;
        try {
            ps.setString(1, key);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            dbSession.close(rs, ps);
        }
    }

    /**
     * Sets (updates or inserts) a master property. A null value deletes it.
     */
    public void setMasterProperty(String schema, String key, String value) throws SQLException {
        String table = masterTable(schema);
        if (value == null) {
            PreparedStatement ps = dbSession.prepareStatementNoCache(
                "delete from " + table + " where prop_name = ?");
            try {
                ps.setString(1, key);
                ps.executeUpdate();
            } finally {
                dbSession.close(null, ps);
            }
            return;
        }
        putProperty(table, key, value);
    }

    /** Updates the property row of the given table, or inserts it when there is none. */
    private void putProperty(String table, String key, String value) throws SQLException {
        PreparedStatement ps = dbSession.prepareStatementNoCache(
            "update " + table + " set prop_value = ? where prop_name = ?");
        int n;
        try {
            ps.setString(1, value);
            ps.setString(2, key);
            n = ps.executeUpdate();
        } finally {
            dbSession.close(null, ps);
        }
        if (n == 0) {
            ps = dbSession.prepareStatementNoCache(
                "insert into " + table + " (prop_name, prop_value) values (?, ?)");
            try {
                ps.setString(1, key);
                ps.setString(2, value);
                ps.executeUpdate();
            } finally {
                dbSession.close(null, ps);
            }
        }
    }

    /**
     * Runs a DDL statement.
     */
    public void execDDLStatement(String sql) throws SQLException {
        Statement st = dbSession.getConnection().createStatement();
        try {
            st.execute(sql);
        } finally {
            st.close();
        }
    }

    /**
     * @param table a table name, optionally qualified with its schema (case is ignored unless
     * quoted)
     */
    public boolean tableExists(String table) throws SQLException {
        String schema = null;
        String name = table;
        int dot = table.indexOf('.');
        if (dot >= 0) {
            schema = unquote(table.substring(0, dot));
            name = table.substring(dot + 1);
        }
        name = unquote(name);
        Connection con = dbSession.getConnection();
        DatabaseMetaData md = con.getMetaData();
        ResultSet rs = md.getTables(null, schema, name, null);
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }


    /**
     * The qualified name of an index (or index partition): schema.index[.partition].
     */
    public String getIdxQName(String schema, String indexName, String partition) {
        String q = schema + "." + indexName;
        return partition == null || partition.length() == 0 ? q : q + "." + partition;
    }

    /**
     * The key of a table property in a JChem property table: {@code table.<table>.<name>}, the
     * table named as given (an index table with its schema), as the structure-table layer's
     * UpdateHandler and DatabaseProperties look the table up.
     */
    private static String tablePropertyName(String table, boolean jchemTable, String name) {
        return "table." + table + "." + name;
    }

    /**
     * @return a property of an index table kept in the JChem property table jcpt, or null
     */
    public String getJChemPropertyForIndex(String jcpt, String idxTable, boolean jchemTable,
            String name) throws SQLException {
        PreparedStatement ps = dbSession.prepareStatementNoCache(
            "select prop_value from " + jcpt + " where prop_name = ?");
        ResultSet rs = null;
        try {
            ps.setString(1, tablePropertyName(idxTable, jchemTable, name));
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            dbSession.close(rs, ps);
        }
    }

    /**
     * Sets (updates or inserts) a property of an index table in the JChem property table jcpt.
     */
    public void setJChemPropertyForIndex(String jcpt, String idxTable, boolean jchemTable,
            String name, String value) throws SQLException {
        String key = tablePropertyName(idxTable, jchemTable, name);
        putProperty(jcpt, key, value);
    }

    /**
     * The table type (tableType property) of an index table; 0 when not set.
     */
    public int getTableType(String jcpt, String idxTable, boolean jchemTable) throws SQLException {
        String t = getJChemPropertyForIndex(jcpt, idxTable, jchemTable, "tableType");
        return t == null ? 0 : Integer.parseInt(t.trim());
    }

    private static String unquote(String s) {
        s = s.trim();
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s.toUpperCase();
    }
}
