/*
 * Checks DatabaseOptions both against the PostgreSQL test database and through its product-name
 * mapping. The first test builds a table from TypeConverter's local type names and
 * DatabaseOptions' timestamp default, adds NOT NULL defaulted columns to a table that already
 * holds rows, and then checks DBUtil's row count and drop. The second test pins the kind code
 * returned for each product name.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;
import beldetia.util.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class DatabaseOptionsTest {

    /** Column definitions built the way Updater builds them run on PostgreSQL. */
    @Test
    void updaterStyleColumnsWorkOnPostgresql() throws Exception {
        ConnectionHandler ch = TestDatabase.connect();
        try {
            Connection con = ch.getConnection();
            DatabaseOptions options = new DatabaseOptions(ch);
            assertEquals(DatabaseOptions.DBMS_POSTGRESQL, options.getDBMSType());
            TypeConverter tc = new TypeConverter(con);
            String t = "dbopt_t";
            try (Statement st = con.createStatement()) {
                st.executeUpdate("DROP TABLE IF EXISTS " + t);
                st.executeUpdate("CREATE TABLE " + t + " (cd_id " + tc.getLocalTypeByCode(Types.INTEGER)
                        + ", cd_structure " + tc.getLocalTypeByCode(Types.LONGVARBINARY) + ")");
                st.executeUpdate("INSERT INTO " + t + " (cd_id) VALUES (1), (2), (3)");
                // Because the table already holds three rows, the NOT NULL column can only be
                // added if its default fills those rows; the count query below checks that all
                // three received 0.
                st.executeUpdate("ALTER TABLE " + t + " ADD cd_pre_calculated "
                        + tc.getLocalTypeByCode(Types.BIT) + " DEFAULT 0 NOT NULL");
                // getTimestamp supplies the DBMS-specific SQL expression used as the column
                // default, so each existing row must get a non-null timestamp.
                st.executeUpdate("ALTER TABLE " + t + " ADD cd_timestamp " + tc.getLocalTypeByCode(Types.TIMESTAMP)
                        + " DEFAULT " + DatabaseOptions.getTimestamp(options.getDBMSType()) + " NOT NULL");
                st.executeUpdate("ALTER TABLE " + t + " ADD cd_flags " + tc.getLocalTypeByCode(Types.VARCHAR) + "(20) NULL");
                try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + t
                        + " WHERE cd_pre_calculated = 0 AND cd_timestamp IS NOT NULL")) {
                    rs.next();
                    assertEquals(3, rs.getInt(1));
                }
            }
            assertEquals(3, DBUtil.getRowCount(con, t));
            DBUtil.dropTable(con, t);
            // Once the table is dropped, counting its rows is expected to raise SQLException.
            assertThrows(SQLException.class, () -> DBUtil.getRowCount(con, t));
        } finally {
            // The handler is closed in finally so a failed assertion does not leave the connection
            // open.
            ch.close();
        }
    }

    @Test
    void productNamesGiveTheKindCodes() {
        assertEquals(1, DatabaseOptions.getDBMSType("Oracle"));
        assertEquals(2, DatabaseOptions.getDBMSType("Microsoft SQL Server"));
        assertEquals(3, DatabaseOptions.getDBMSType("MySQL"));
        assertEquals(3, DatabaseOptions.getDBMSType("MariaDB"));
        assertEquals(7, DatabaseOptions.getDBMSType("PostgreSQL"));
        // A product name outside the mapping gives 0; MySQL and MariaDB share code 3.
        assertEquals(0, DatabaseOptions.getDBMSType("H2"));
        // The timestamp expression differs between kind 2 and kind 7, so it has to be looked up
        // per DBMS kind.
        assertFalse(DatabaseOptions.getTimestamp(2).equals(DatabaseOptions.getTimestamp(7)));
    }
}
