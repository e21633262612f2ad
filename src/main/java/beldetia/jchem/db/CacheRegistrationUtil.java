package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Registers structure caches in the cache registration table of a property table
 * (see {@link TableInfo#createCacheRegistrationTableWithProperty}).
 */
public class CacheRegistrationUtil {

    private final ConnectionHandler conh;

    public CacheRegistrationUtil(ConnectionHandler conh) {
        this.conh = conh;
    }

    /**
     * Registers a cache that stays registered (is_protected = 1) until removed explicitly.
     * @throws SQLException if the registration table is missing or the id is already registered
     */
    public void registerPermanentCache(String cacheId) throws SQLException {
        // The registration table name is read from the property table on every call. Null means no
        // registration table was recorded for this database.
        String table = new DatabaseProperties(conh).getCacheRegistrationTableName();
        if (table == null) {
            throw new SQLException("No cache registration table for " + conh.getPropertyTable());
        }
        // The table name comes from the property as it is. No commit is made here.
        PreparedStatement ps = conh.getConnection().prepareStatement(
            "INSERT INTO " + table + " (cache_id, registration_time, is_protected) VALUES (?, ?, 1)");
        try {
            ps.setString(1, cacheId);
            // The registration time comes from the JVM clock, not from the database.
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
