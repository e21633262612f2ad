package beldetia.jchem.cartridge.servlets;

import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens the cartridge server's JDBC connections back to the database, as the user of the
 * call ({@link UserInfo}). The database is {@code jdbc.url} of the server configuration,
 * with the driver class {@code jdbc.driver} (default the Oracle driver).
 * Connections are not auto-commit.
 */
public class JCartConnectionManager {

    private static final Logger logger = Logger.getLogger(JCartConnectionManager.class.getName());

    private static final JCartConnectionManager instance = new JCartConnectionManager();

    public static JCartConnectionManager getInstance() {
        return instance;
    }

    private static String getUrl() throws IOException {
        String url = JccConfig.getInstance().getProperty("jdbc.url");
        // An empty value counts as not set.
        if (url == null || url.length() == 0) {
            throw new IllegalStateException("jdbc.url is not set in " + JccConfig.getConfigFile());
        }
        return url;
    }

    private static String getDriver() throws IOException {
        return JccConfig.getInstance().getProperty("jdbc.driver", "oracle.jdbc.OracleDriver");
    }

    public Connection getConnection(UserInfo userInfo) throws SQLException, IOException,
            ClassNotFoundException {
        // Loading the driver class lets DriverManager find drivers that do not register
        // themselves.
        Class.forName(getDriver());
        Connection con = DriverManager.getConnection(getUrl(), userInfo.getUserName(),
                userInfo.getPassword());
        // Callers must commit or roll back, because nothing is committed automatically.
        con.setAutoCommit(false);
        return con;
    }

    /**
     * A connected handler for the user, with jcpt as its property table (when not null).
     * @param connect whether to connect the handler now
     */
    public ConnectionHandler createConnectionHandler(UserInfo userInfo, String jcpt,
            boolean connect) throws SQLException, IOException, ClassNotFoundException {
        ConnectionHandler ch = new ConnectionHandler();
        Properties p = new Properties();
        p.setProperty(ConnectionHandler.KEY_URL, getUrl());
        p.setProperty(ConnectionHandler.KEY_DRIVER, getDriver());
        p.setProperty(ConnectionHandler.KEY_LOGIN, userInfo.getUserName());
        // A null password is sent as the empty string because Properties, being a Hashtable,
        // rejects null values.
        p.setProperty(ConnectionHandler.KEY_PASSWORD, userInfo.getPassword() == null ? "" : userInfo.getPassword());
        ch.loadValuesFromProperties(p);
        if (jcpt != null) {
            ch.setPropertyTable(jcpt);
        }
        if (connect) {
            ch.connect();
            // Auto-commit can only be switched off once the handler is connected, since only then
            // is there a connection.
            ch.getConnection().setAutoCommit(false);
        }
        return ch;
    }

    /**
     * Switches the database's SQL trace of the session on or off (Oracle's sql_trace); where
     * the database has no such setting, nothing happens.
     */
    public static void setSqlTrace(Connection con, boolean on) {
        try {
            Statement st = con.createStatement();
            try {
                st.execute("alter session set sql_trace = " + (on ? "true" : "false"));
            } finally {
                st.close();
            }
        } catch (SQLException e) {
            // The failure is only logged at FINE. The caller is not told whether tracing changed.
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("SQL trace not available: " + e.getMessage());
            }
        }
    }

    /**
     * @throws SQLException if the connection no longer works
     */
    public static void testConnection(Connection con) throws SQLException {
        // The connection gets 10 seconds to answer. One that does not answer in time also counts
        // as no longer valid.
        if (!con.isValid(10)) {
            throw new SQLException("The database connection is no longer valid");
        }
    }
}
