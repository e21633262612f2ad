package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The kind of database behind a connection, as the SQL of the structure
 * table layer tells them apart.
 */
public class DatabaseOptions {

    /** A database with no SQL of its own in this layer (generic SQL is used). */
    public static final int DBMS_OTHER = 0;
    /** Oracle. */
    public static final int DBMS_ORACLE = 1;
    /** Microsoft SQL Server. */
    public static final int DBMS_MSSQL = 2;
    /** MySQL and MariaDB. */
    public static final int DBMS_MYSQL = 3;
    /** PostgreSQL. */
    public static final int DBMS_POSTGRESQL = 7;

    /** Database property holding the commit interval of imports. */
    public static final String COMMIT_INTERVAL_PROPERTY = "commitInterval";
    /** The commit interval when the property is not set. */
    public static final int DEFAULT_COMMIT_INTERVAL = 1000;

    /**
     * Detected once, in the constructor, from the connection's product name.
     */
    private final int dbmsType;

    /**
     * @param conh a connected handler
     * @throws SQLException if the database cannot be asked for its name
     */
    public DatabaseOptions(ConnectionHandler conh) throws SQLException {
        dbmsType = getDBMSType(conh.getConnection());
    }

    /**
     * @return the kind of the database, one of the DBMS_* codes
     */
    public int getDBMSType() {
        return dbmsType;
    }

    /**
     * @param con a connection
     * @return the kind of its database, one of the DBMS_* codes
     * @throws SQLException if the database cannot be asked for its name
     */
    public static int getDBMSType(Connection con) throws SQLException {
        return getDBMSType(con.getMetaData().getDatabaseProductName());
    }

    /**
     * @param productName the database product name reported by the JDBC driver
     * @return the kind of the database, one of the DBMS_* codes
     */
    public static int getDBMSType(String productName) {
        // A null product name counts as empty and gives DBMS_OTHER. Lower-casing lets "Oracle" and
        // "ORACLE" both match.
        String name = productName == null ? "" : productName.toLowerCase();
        // The tests are prefix tests, so extra words after the product name still match. The codes
        // are not consecutive, so compare against the constants rather than ranges.
        if (name.startsWith("oracle")) {
            return DBMS_ORACLE;
        } else if (name.startsWith("microsoft sql server")) {
            return DBMS_MSSQL;
        } else if (name.startsWith("mysql") || name.startsWith("mariadb")) {
            return DBMS_MYSQL;
        } else if (name.startsWith("postgresql")) {
            return DBMS_POSTGRESQL;
        }
        return DBMS_OTHER;
    }

    /**
     * @param dbmsType one of the DBMS_* codes
     * @return the SQL expression of the current time on that database, for
     *         DEFAULT clauses and updates
     */
    public static String getTimestamp(int dbmsType) {
        // MySQL and PostgreSQL fall through to the standard CURRENT_TIMESTAMP, as does DBMS_OTHER.
        switch (dbmsType) {
        case DBMS_ORACLE:
            return "SYSDATE";
        case DBMS_MSSQL:
            return "GETDATE()";
        default:
            return "CURRENT_TIMESTAMP";
        }
    }

    /**
     * @param dp the database's properties
     * @return the number of imported rows after which an import commits
     *         (property {@value #COMMIT_INTERVAL_PROPERTY}, default
     *         {@value #DEFAULT_COMMIT_INTERVAL})
     * @throws SQLException if the property table cannot be read
     */
    public static int getCommitInterval(DatabaseProperties dp) throws SQLException {
        // Read from the property table on every call; nothing is cached.
        String value = dp.getProperty(COMMIT_INTERVAL_PROPERTY);
        if (value != null) {
            try {
                // Trimmed, so " 500 " gives 500. Zero and negative numbers are returned as they
                // are; text such as "abc" falls back to 1000.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // not a number: the default applies
            }
        }
        return DEFAULT_COMMIT_INTERVAL;
    }
}
