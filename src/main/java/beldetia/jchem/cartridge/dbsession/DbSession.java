package beldetia.jchem.cartridge.dbsession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A database session the cartridge code works in: either a client connection of the
 * cartridge server ({@link ClientSideSession}) or the session of a Java stored procedure.
 */
public interface DbSession {

    /**
     * A prepared statement the session may keep and hand out again for the same SQL.
     */
    PreparedStatement prepareStatement(String sql) throws SQLException;

    /**
     * A new prepared statement; the caller closes it.
     */
    PreparedStatement prepareStatementNoCache(String sql) throws SQLException;

    /**
     * Closes the result set and, unless the session keeps it, the statement. Either may be null.
     */
    void close(ResultSet rs, Statement st) throws SQLException;

    Connection getConnection() throws SQLException;

    /**
     * The schema that owns the cartridge's objects and master properties.
     */
    String getCartOwnerSchema() throws SQLException;
}
