package beldetia.util;

import java.util.Properties;

/**
 * Settings of the PostgreSQL test database that .ci/run starts (database
 * beldetia_test, user beldetia); the connection.* system properties
 * override them.
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    /**
     * Built-in defaults, each replaced by a system property of the same key when one is set.
     */
    public static Properties settings() {
        Properties p = new Properties();
        p.setProperty(ConnectionHandler.KEY_URL, "jdbc:postgresql://localhost:5432/beldetia_test");
        p.setProperty(ConnectionHandler.KEY_DRIVER, "org.postgresql.Driver");
        p.setProperty(ConnectionHandler.KEY_LOGIN, "beldetia");
        p.setProperty(ConnectionHandler.KEY_PASSWORD, "beldetia");
        // stringPropertyNames returns a separate set, so the loop may set values while iterating.
        for (String key : p.stringPropertyNames()) {
            p.setProperty(key, System.getProperty(key, p.getProperty(key)));
        }
        return p;
    }

    /**
     * @return a handler connected to the test database
     */
    public static ConnectionHandler connect() throws Exception {
        ConnectionHandler ch = new ConnectionHandler();
        // Settings must be loaded before connect; without a URL, connect throws SQLException.
        ch.loadValuesFromProperties(settings());
        ch.connect();
        return ch;
    }
}
