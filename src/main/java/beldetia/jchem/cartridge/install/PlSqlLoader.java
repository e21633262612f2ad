package beldetia.jchem.cartridge.install;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Compilation errors of PL/SQL objects, as Oracle keeps them in {@code all_errors}.
 */
public final class PlSqlLoader {

    /**
     * Gets each error text of an object; it may throw a more specific exception.
     */
    public interface PlSqlErrorHandler {
        void handleErrorText(String text) throws SQLException;
    }

    private PlSqlLoader() {
    }

    /**
     * Passes each compilation error of the object to the handler, then fails if there were any.
     * @param type the object type (e.g. PACKAGE BODY)
     * @throws SQLException listing the errors, unless the handler threw first
     */
    public static void checkErrors(Connection conn, String owner, String type, String name,
            PlSqlErrorHandler handler) throws SQLException {
        // Each entry is "line/position: text", e.g. "12/5: " followed by the error text.
        List<String> errors = new ArrayList<String>();
        PreparedStatement ps = conn.prepareStatement("select line, position, text from all_errors"
            + " where owner = upper(?) and type = upper(?) and name = upper(?) order by sequence");
        try {
            ps.setString(1, owner);
            ps.setString(2, type);
            ps.setString(3, name);
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    String text = rs.getString(3);
                    // The handler sees each error before it is recorded, so a handler that throws
                    // ends the scan at that error and the summary exception below is never built.
                    if (handler != null) {
                        handler.handleErrorText(text);
                    }
                    errors.add(rs.getInt(1) + "/" + rs.getInt(2) + ": " + text);
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
        // No rows means the object compiled without errors and the method returns normally.
        if (!errors.isEmpty()) {
            throw new SQLException("Compilation errors in " + type + " " + owner + "." + name + ": "
                + String.join("; ", errors));
        }
    }
}
