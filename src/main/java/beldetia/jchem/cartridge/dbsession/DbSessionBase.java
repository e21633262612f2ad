package beldetia.jchem.cartridge.dbsession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * A session that keeps the statements made by {@link #prepareStatement} for reuse (closing
 * them is left to {@link #closeStatements}); statements made by
 * {@link #prepareStatementNoCache} are closed by {@link #close}. The session a thread works in
 * is {@link #getCurrent()}.
 */
public abstract class DbSessionBase implements DbSession {

    private static final ThreadLocal<DbSessionBase> threadSession = new ThreadLocal<DbSessionBase>();
    private static volatile DbSessionBase defaultSession;

    private final Map<String, PreparedStatement> cache = new HashMap<String, PreparedStatement>();

    /**
     * The session of the current thread, else the default session.
     * @throws IllegalStateException if there is neither
     */
    public static DbSessionBase getCurrent() {
        DbSessionBase s = threadSession.get();
        if (s == null) {
            s = defaultSession;
        }
        if (s == null) {
            throw new IllegalStateException("No database session");
        }
        return s;
    }

    /**
     * Makes this the session of the current thread.
     */
    public void makeCurrent() {
        threadSession.set(this);
    }

    /**
     * Makes a session the default of threads that have none.
     */
    protected static void setDefault(DbSessionBase session) {
        defaultSession = session;
    }

    public synchronized PreparedStatement prepareStatement(String sql) throws SQLException {
        PreparedStatement ps = cache.get(sql);
        if (ps == null || ps.isClosed()) {
            ps = getConnection().prepareStatement(sql);
            cache.put(sql, ps);
        } else {
            ps.clearParameters();
        }
        return ps;
    }

    public PreparedStatement prepareStatementNoCache(String sql) throws SQLException {
        return getConnection().prepareStatement(sql);
    }

    public synchronized void close(ResultSet rs, Statement st) throws SQLException {
        try {
            if (rs != null) {
                rs.close();
            }
        } finally {
            if (st != null && !cache.containsValue(st)) {
                st.close();
            }
        }
    }

    /**
     * Closes the kept statements.
     */
    public synchronized void closeStatements() throws SQLException {
        SQLException first = null;
        for (PreparedStatement ps : cache.values()) {
            try {
                ps.close();
            } catch (SQLException e) {
                if (first == null) {
                    first = e;
                }
            }
        }
        cache.clear();
        if (first != null) {
            throw first;
        }
    }
}
