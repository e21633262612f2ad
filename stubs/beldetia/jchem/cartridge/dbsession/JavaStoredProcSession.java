/*
 * Stand-in for the session of the cartridge's Java stored procedures. Inside the Oracle
 * server JVM that session is the server-side default connection of the calling database
 * session, which exists only there. This stand-in hands out an ordinary JDBC connection
 * instead, opened from the system properties beldetia.jchem.cartridge.storedproc.url, .user
 * and .password (for example an H2 database in Oracle mode prepared by
 * beldetia.jchem.cartridge.standin.OracleStandIn), so the in-database code (oresident,
 * resultset, jcservcli) can run against that database in an ordinary JVM.
 */
package beldetia.jchem.cartridge.dbsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The session of the Java stored procedures (stand-in: an ordinary JDBC connection).
 */
public class JavaStoredProcSession extends DbSessionBase {

    public static final String URL_PROPERTY = "beldetia.jchem.cartridge.storedproc.url";
    public static final String USER_PROPERTY = "beldetia.jchem.cartridge.storedproc.user";
    public static final String PASSWORD_PROPERTY = "beldetia.jchem.cartridge.storedproc.password";

    private static JavaStoredProcSession instance;

    private Connection connection;

    private JavaStoredProcSession() {
    }

    public static synchronized JavaStoredProcSession instance() {
        if (instance == null) {
            instance = new JavaStoredProcSession();
            setDefault(instance);
        }
        return instance;
    }

    /**
     * Closes the connection and forgets the session (the next call opens a new one).
     */
    public static synchronized void reset() throws SQLException {
        if (instance != null) {
            try {
                instance.closeStatements();
            } finally {
                if (instance.connection != null) {
                    instance.connection.close();
                }
                instance = null;
                setDefault(null);
            }
        }
    }

    public synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            String url = System.getProperty(URL_PROPERTY);
            if (url == null) {
                throw new SQLException("No database for the stored procedure session: set "
                    + URL_PROPERTY);
            }
            connection = DriverManager.getConnection(url, System.getProperty(USER_PROPERTY),
                System.getProperty(PASSWORD_PROPERTY));
        }
        return connection;
    }

    /**
     * The schema the cartridge is installed in: the connected user's schema.
     */
    public String getCartOwnerSchema() throws SQLException {
        return getConnection().getSchema();
    }
}
