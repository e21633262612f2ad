package beldetia.jchem.cartridge.dbsession;

import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A session on an ordinary JDBC connection of the cartridge server. Statements are not
 * cached. The cartridge owner schema is {@code jcart.owner.schema} of the server
 * configuration, else the connection's current schema.
 */
public class ClientSideSession implements DbSession {

    private final Connection connection;

    public ClientSideSession(Connection connection) {
        this.connection = connection;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    public PreparedStatement prepareStatementNoCache(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    public void close(ResultSet rs, Statement st) throws SQLException {
        try {
            if (rs != null) {
                rs.close();
            }
        } finally {
            if (st != null) {
                st.close();
            }
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public String getCartOwnerSchema() throws SQLException {
        String owner = null;
        try {
            owner = JccConfig.getInstance().getProperty("jcart.owner.schema");
        } catch (IOException e) {
            // no configuration: use the connection's schema
        }
        if (owner == null || owner.length() == 0) {
            owner = connection.getSchema();
        }
        return owner;
    }
}
