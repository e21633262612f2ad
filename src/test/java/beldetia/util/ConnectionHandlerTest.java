/*
 * Tests a database connection wrapper against a live test database. It creates a temporary table
 * with a binary and a text column, reads both columns through the helpers in DatabaseTools, and
 * checks that a copy of the handler opens a connection of its own. The second test expects
 * connect() on a handler built with no settings to throw.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Runs against the PostgreSQL test database (see {@link TestDatabase}).
 */
class ConnectionHandlerTest {

    @Test
    void connectsFromSettingsAndReadsBinaryAndTextColumns() throws Exception {
        ConnectionHandler ch = TestDatabase.connect();
        // The copy takes the settings but not the open connection; it stays unconnected until
        // connect() is called.
        ConnectionHandler copy = new ConnectionHandler(ch);
        try {
            Connection con = ch.getConnection();
            try (Statement st = con.createStatement()) {
                // A temporary table disappears with the session, so the test never drops it.
                st.execute("CREATE TEMPORARY TABLE dbtools_t (b BYTEA, s TEXT)");
            }
            // Non-ASCII text checks that readString decodes the binary column's UTF-8 bytes back
            // to the same text.
            byte[] mol = "C1=CC=CC=C1 benzène".getBytes(StandardCharsets.UTF_8);
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO dbtools_t VALUES (?, ?)")) {
                ps.setBytes(1, mol);
                ps.setString(2, "CCO ethanol");
                ps.executeUpdate();
                // The same prepared statement inserts a second row with NULL in both columns.
                ps.setNull(1, java.sql.Types.BINARY);
                ps.setNull(2, java.sql.Types.VARCHAR);
                ps.executeUpdate();
            }
            try (Statement st = con.createStatement();
                    ResultSet rs = st.executeQuery("SELECT b, s FROM dbtools_t ORDER BY b NULLS LAST")) {
                assertTrue(rs.next());
                assertArrayEquals(mol, DatabaseTools.readBytes(rs, 1));
                assertEquals("C1=CC=CC=C1 benzène", DatabaseTools.readString(rs, 1));
                // Both helpers work on the text column as well; its bytes are the UTF-8 encoding
                // of the text.
                assertArrayEquals("CCO ethanol".getBytes(StandardCharsets.UTF_8), DatabaseTools.readBytes(rs, 2));
                assertEquals("CCO ethanol", DatabaseTools.readString(rs, 2));
                assertTrue(rs.next());
                // SQL NULL reads as Java null from both helpers.
                assertNull(DatabaseTools.readBytes(rs, 1));
                assertNull(DatabaseTools.readString(rs, 2));
            }

            // the copy opens a connection of its own to the same database
            assertNull(copy.getConnection());
            copy.connect();
            assertNotSame(con, copy.getConnection());
            assertEquals(ch.getPropertyTable(), copy.getPropertyTable());
        } finally {
            // Closing in finally releases both connections even when an assertion fails;
            // afterwards getConnection returns null.
            copy.close();
            ch.close();
        }
        assertNull(ch.getConnection());
    }

    @Test
    void connectWithoutUrlFails() {
        assertThrows(SQLException.class, () -> new ConnectionHandler().connect());
    }
}
