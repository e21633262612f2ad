package beldetia.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Holds the settings of a JDBC connection (driver class, URL, login,
 * password), the open connection and the name of the property table that
 * describes the structure tables of the database.
 */
public class ConnectionHandler {

    /** The default name of the property table. */
    public static final String DEFAULT_PROPERTY_TABLE = "JChemProperties";

    /** Settings key of the JDBC URL. */
    public static final String KEY_URL = "connection.jdbcUrl";
    /** Settings key of the JDBC driver class. */
    public static final String KEY_DRIVER = "connection.jdbcDriver";
    /** Settings key of the login name. */
    public static final String KEY_LOGIN = "connection.login";
    /** Settings key of the password. */
    public static final String KEY_PASSWORD = "connection.password";

    private String driver;
    private String url;
    private String loginName;
    private String password;
    /**
     * loadValuesFromProperties never changes this; only setPropertyTable does.
     */
    private String propertyTable = DEFAULT_PROPERTY_TABLE;
    private Connection connection;

    /**
     * Creates a handler with no settings and no connection.
     */
    public ConnectionHandler() {
    }

    /**
     * Creates a handler with the settings of another one (driver, URL,
     * login, password, property table), but without its connection: call
     * {@link #connect()} to open a connection of its own.
     *
     * @param other the handler to copy
     */
    public ConnectionHandler(ConnectionHandler other) {
        // The connection is not shared, so closing either handler leaves the other's connection
        // open.
        this.driver = other.driver;
        this.url = other.url;
        this.loginName = other.loginName;
        this.password = other.password;
        this.propertyTable = other.propertyTable;
    }

    /**
     * Takes the connection settings from the keys
     * {@value #KEY_URL}, {@value #KEY_DRIVER}, {@value #KEY_LOGIN} and
     * {@value #KEY_PASSWORD}; a missing key leaves its setting unchanged.
     *
     * @param settings the settings
     */
    public void loadValuesFromProperties(Properties settings) {
        // The current value is the default, so a settings table without a key leaves that setting
        // as it was and several tables can be applied in turn.
        url = settings.getProperty(KEY_URL, url);
        driver = settings.getProperty(KEY_DRIVER, driver);
        loginName = settings.getProperty(KEY_LOGIN, loginName);
        password = settings.getProperty(KEY_PASSWORD, password);
    }

    /**
     * Opens a connection with the settings, closing the one held before.
     * The driver class is loaded first when it is set.
     *
     * @throws SQLException if the URL is not set or the database refuses
     * @throws ClassNotFoundException if the driver class is not found
     */
    public void connect() throws SQLException, ClassNotFoundException {
        // Checked before anything is closed, so a missing URL leaves the held connection open.
        if (url == null) {
            throw new SQLException("No JDBC URL is set");
        }
        if (driver != null && driver.length() > 0) {
            // Loaded before close, so a missing driver class also keeps the old connection.
            Class.forName(driver);
        }
        // Closed before opening, so if the new connection fails the handler holds none.
        close();
        // Without a login the password is not passed at all.
        if (loginName == null) {
            connection = DriverManager.getConnection(url);
        } else {
            connection = DriverManager.getConnection(url, loginName, password);
        }
    }

    /**
     * Closes the connection, if there is one.
     *
     * @throws SQLException if closing fails
     */
    public void close() throws SQLException {
        // Cleared first, so even if close throws the handler no longer holds the connection.
        Connection c = connection;
        connection = null;
        if (c != null) {
            c.close();
        }
    }

    /**
     * @return the open connection, or null before connect or setConnection
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Uses a connection opened elsewhere.
     *
     * @param connection the connection
     */
    public void setConnection(Connection connection) {
        // The previous connection is replaced without being closed.
        this.connection = connection;
    }

    public String getDriver() {
        return driver;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return the name of the property table (default
     *         {@value #DEFAULT_PROPERTY_TABLE})
     */
    public String getPropertyTable() {
        return propertyTable;
    }

    public void setPropertyTable(String propertyTable) {
        this.propertyTable = propertyTable;
    }
}
