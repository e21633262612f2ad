package beldetia.jchem.cartridge;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Helpers shared by the cartridge code: structure strings as they are stored in the database
 * (US-ASCII bytes), conversion, single-value queries, tracing and profiling points.
 */
public final class JFunctions {

    private static final Logger logger = Logger.getLogger(JFunctions.class.getName());

    /** Timestamp format for log lines. */
    public static final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Characters outside ASCII encode as '?', and bytes above 127 decode as the replacement
     * character.
     */
    private static final String DB_ENCODING = "US-ASCII";

    private static final ThreadLocal<ArrayList<Long>> profilePoints = new ThreadLocal<ArrayList<Long>>();

    private JFunctions() {
    }

    /**
     * @return the text of a stored structure, or null for null
     */
    public static String decodeDbString(byte[] b) {
        if (b == null) {
            return null;
        }
        try {
            return new String(b, DB_ENCODING);
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports US-ASCII, so this is not expected. It is turned into an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    public static byte[] encodeDbString(String s) {
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes(DB_ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the value is a database null: null or empty.
     */
    public static boolean isNullString(byte[] b) {
        // An empty value counts as null, as empty strings are NULL in Oracle.
        return b == null || b.length == 0;
    }

    /**
     * Whether the value holds only white space (or nothing).
     */
    public static boolean isSpace(byte[] b) {
        if (b == null) {
            return true;
        }
        for (int i = 0; i < b.length; i++) {
            // The & 0xff reads bytes above 127 as 128..255 instead of sign-extended chars near
            // 0xFFFF.
            if (!Character.isWhitespace((char) (b[i] & 0xff))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first column of the first row of the query, or null if there is no row.
     */
    public static String getStringResult(Connection con, String sql) throws SQLException {
        Statement st = con.createStatement();
        try {
            ResultSet rs = st.executeQuery(sql);
            try {
                // Only the first row is read. The result set and statement are closed even when
                // this throws.
                return rs.next() ? rs.getString(1) : null;
            } finally {
                rs.close();
            }
        } finally {
            st.close();
        }
    }

    /**
     * The bytes of a BLOB, CLOB (US-ASCII) or binary/character column; null for SQL NULL.
     */
    public static byte[] readBytes(ResultSet rs, int col) throws SQLException, IOException {
        Object o = rs.getObject(col);
        if (o == null) {
            return null;
        }
        if (o instanceof byte[]) {
            return (byte[]) o;
        }
        if (o instanceof Blob) {
            return readAll(((Blob) o).getBinaryStream());
        }
        if (o instanceof Clob) {
            Clob c = (Clob) o;
            // CLOB positions start at 1.
            return encodeDbString(c.getSubString(1, (int) c.length()));
        }
        // Other types, such as character columns, are converted through their text.
        return encodeDbString(o.toString());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // The stream is closed after reading, also on failure.
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    /**
     * Converts a structure to another format.
     * @param inFormat the input format options, null to recognize the format
     */
    public static byte[] molconvertToBytes(byte[] mol, String inFormat, String outFormat)
            throws IOException {
        // A null inFormat makes the importer recognize the format.
        Molecule m = MolImporter.importMol(mol, inFormat, null);
        return MolExporter.exportToBinFormat(m, outFormat);
    }

    /**
     * The object name without its schema and quotes: {@code "S"."T"} and {@code S.T} give T.
     */
    public static String oracleObjectBaseName(String qname) {
        // Without a dot, lastIndexOf gives -1 and the whole name is kept. For example, "S"."T"
        // gives "T" and then T. A lone quote is not stripped.
        String s = qname.substring(qname.lastIndexOf('.') + 1).trim();
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    public static void trace(String msg) {
        logger.fine(msg);
    }

    /**
     * Whether profiling points are recorded in this thread (see {@link #startProfiling}).
     */
    public static boolean isProfiling() {
        return profilePoints.get() != null;
    }

    /**
     * Starts recording profiling points in this thread.
     */
    public static void startProfiling() {
        profilePoints.set(new ArrayList<Long>());
    }

    /**
     * Records the current time as a profiling point.
     */
    public static void newProfilePoint() {
        ArrayList<Long> points = profilePoints.get();
        // Nothing is recorded unless startProfiling was called in this thread.
        if (points != null) {
            points.add(System.currentTimeMillis());
        }
    }

    /**
     * Stops profiling in this thread.
     * @return the recorded points separated by ';' (the form the profiler service reads)
     */
    public static String stopProfiling() {
        ArrayList<Long> points = profilePoints.get();
        // The points are removed so that a reused thread does not keep them. Without a start, the
        // result is "".
        profilePoints.remove();
        StringBuilder sb = new StringBuilder();
        if (points != null) {
            for (Long p : points) {
                // ';' goes only between points. For example, two points give "t1;t2".
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(p);
            }
        }
        return sb.toString();
    }
}
