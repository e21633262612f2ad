package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Small table operations. Table names are SQL identifiers (with schema if
 * needed) and are put into the statements as they are.
 */
public class DBUtil {

    /**
     * Only static methods; no instances.
     */
    private DBUtil() {
    }

    /**
     * Drops a table.
     *
     * @param con the connection
     * @param tableName the table
     * @throws SQLException if the table cannot be dropped (e.g. it does not exist)
     */
    public static void dropTable(Connection con, String tableName) throws SQLException {
        try (Statement st = con.createStatement()) {
            // The name is pasted into the SQL, so it must be a valid identifier, schema-qualified
            // if needed.
            st.executeUpdate("DROP TABLE " + tableName);
        }
    }

    /**
     * @param con the connection
     * @param tableName the table
     * @return the number of rows of the table
     * @throws SQLException if the table cannot be read
     */
    public static int getRowCount(Connection con, String tableName) throws SQLException {
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + tableName)) {
            // COUNT(*) always yields exactly one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }
}
