/*
 * Shows modal JOptionPane boxes through static methods only. For database errors, sqlText puts
 * each exception of an SQLException chain on its own line, each with its SQL state and vendor
 * code.
 */
package beldetia.jchem.gui;

import java.awt.Component;
import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * Message boxes of the database tools.
 */
public class MessageDialog {

    private MessageDialog() {
    }

    /** Shows an information message. */
    public static void showMessage(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "Message", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Shows a database error with its SQL state, code and chained errors. */
    public static void showSQLMessage(Component parent, SQLException ex) {
        JOptionPane.showMessageDialog(parent, sqlText(ex), "Database error", JOptionPane.ERROR_MESSAGE);
    }

    /** Shows an error. */
    public static void showErrorMessage(Component parent, Throwable t) {
        // A null message falls back to toString, which gives at least the exception's class name.
        String msg = t.getMessage() != null ? t.getMessage() : t.toString();
        JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    static String sqlText(SQLException ex) {
        StringBuilder sb = new StringBuilder();
        // Follows getNextException to the end of the chain; an error with one chained error gives
        // two lines joined by a newline.
        for (SQLException e = ex; e != null; e = e.getNextException()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(e.getMessage()).append(" (SQL state ").append(e.getSQLState()).append(", code ")
                    .append(e.getErrorCode()).append(')');
        }
        return sb.toString();
    }
}
