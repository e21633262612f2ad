package beldetia.jchem.cartridge.install;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * JDBC connections of the installer to the Oracle instance (thin driver). A login ending in
 * {@code " as sysdba"} connects with SYSDBA privileges.
 */
public final class ConnectUtil {

    private static String oracleHome;

    private ConnectUtil() {
    }

    /**
     * Remembers the Oracle home; its JDBC driver is used when none is on the class path.
     */
    public static synchronized void initInstance(String home) {
        // A null or empty home leaves the previous value in place, so it never clears a home
        // already set.
        if (home != null && home.length() > 0) {
            oracleHome = home;
        }
    }

    public static synchronized String getOracleHome() {
        return oracleHome;
    }

    public static String getUrl(String host, String port, String instance) {
        // For example, host db, port 1521 and instance orcl give
        // "jdbc:oracle:thin:@//db:1521/orcl".
        return "jdbc:oracle:thin:@//" + host + ":" + port + "/" + instance;
    }

    public static Connection getConnection(String host, int port, String instance, String login,
            String password) throws SQLException {
        return getConnection(host, String.valueOf(port), instance, login, password);
    }

    /**
     * @throws SQLException if the connection fails (e.g. error 1017: wrong user or password)
     */
    public static Connection getConnection(String host, String port, String instance, String login,
            String password) throws SQLException {
        try {
            // Loading the driver class registers it with DriverManager.
            Class.forName("oracle.jdbc.OracleDriver");
        } catch (ClassNotFoundException e) {
            String home = getOracleHome();
            throw new SQLException("The Oracle JDBC driver is not on the class path"
                + (home == null ? "" : " (see " + new File(home, "jdbc/lib") + ")"), e);
        }
        Properties p = new Properties();
        String user = login;
        // The suffix match ignores case. For example, "sys AS SYSDBA" becomes user "sys" with
        // internal_logon=sysdba.
        if (login != null && login.toLowerCase().endsWith(" as sysdba")) {
            user = login.substring(0, login.length() - " as sysdba".length()).trim();
            p.setProperty("internal_logon", "sysdba");
        }
        // Properties rejects null values, so a missing user or password is sent as an empty
        // string.
        p.setProperty("user", user == null ? "" : user);
        p.setProperty("password", password == null ? "" : password);
        return DriverManager.getConnection(getUrl(host, port, instance), p);
    }
}
