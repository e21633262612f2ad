package beldetia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Reads column values whatever the database stores them as: binary
 * (BLOB, bytea, VARBINARY ...) or text (CLOB, TEXT, VARCHAR ...). Text is
 * converted to and from bytes as UTF-8.
 */
public class DatabaseTools {

    private DatabaseTools() {
    }

    /**
     * Reads a column as bytes.
     *
     * @param rs the result set, on a row
     * @param column the column index (from 1)
     * @return the bytes, or null for SQL NULL
     * @throws SQLException if the value cannot be read
     */
    public static byte[] readBytes(ResultSet rs, int column) throws SQLException {
        // The column type alone picks the path. Types not listed here, including driver-specific
        // codes, are read through the text branch.
        int type = rs.getMetaData().getColumnType(column);
        if (type == Types.BLOB) {
            Blob blob = rs.getBlob(column);
            if (blob == null) {
                return null;
            }
            // The stream is closed on every path. An IOException is rethrown as SQLException, so
            // callers handle one exception type.
            try (InputStream in = blob.getBinaryStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // With a non-empty buffer InputStream.read never returns 0, so the loop ends only
                // at end of stream (-1).
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } catch (IOException e) {
                throw new SQLException("Cannot read column " + column, e);
            }
        }
        if (isBinary(type)) {
            return rs.getBytes(column);
        }
        // readBytes and readString call each other only for types the callee handles itself, so
        // the recursion is at most one level deep.
        String s = readString(rs, column);
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads a column as text.
     *
     * @param rs the result set, on a row
     * @param column the column index (from 1)
     * @return the text, or null for SQL NULL
     * @throws SQLException if the value cannot be read
     */
    public static String readString(ResultSet rs, int column) throws SQLException {
        int type = rs.getMetaData().getColumnType(column);
        if (type == Types.BLOB || isBinary(type)) {
            byte[] b = readBytes(rs, column);
            // Bytes that are not valid UTF-8 decode to replacement characters rather than failing.
            return b == null ? null : new String(b, StandardCharsets.UTF_8);
        }
        if (type == Types.CLOB || type == Types.NCLOB) {
            Clob clob = rs.getClob(column);
            if (clob == null) {
                return null;
            }
            try (Reader in = clob.getCharacterStream()) {
                StringWriter out = new StringWriter();
                char[] buf = new char[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toString();
            } catch (IOException e) {
                throw new SQLException("Cannot read column " + column, e);
            }
        }
        return rs.getString(column);
    }

    private static boolean isBinary(int type) {
        return type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY;
    }
}
