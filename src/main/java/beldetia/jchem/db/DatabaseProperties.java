package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The property table of a database (name from
 * {@link ConnectionHandler#getPropertyTable()}): name/value pairs describing
 * the structure tables and the database.
 * <p>
 * Layout: {@code prop_name} (key), {@code prop_value} (values up to
 * {@value #VALUE_WIDTH} characters) and {@code prop_value_ext} (longer
 * values, as UTF-8 bytes; older property tables lack this column until
 * {@link Updater} adds it).
 * <p>
 * Keys of a structure table T are {@code table.T.<name>}, e.g.
 * {@code table.T.version}; a table is a structure table when it has the
 * {@code version} property. Chemical terms columns are
 * {@code table.T.chemTerm.<column>} = expression, molecular descriptors
 * {@code table.T.molecularDescriptor.<name>}.
 * <p>
 * Every call reads or writes the database; nothing is cached, so several
 * instances on one database always agree. Changes are not committed here:
 * they belong to the caller's transaction.
 */
public class DatabaseProperties {

    /** Width of the prop_name and prop_value columns. */
    public static final int VALUE_WIDTH = 200;
    /** Key prefix of structure table properties. */
    public static final String TABLE_PREFIX = "table.";
    /** Property name (after the table prefix) of a chemical terms column. */
    public static final String CHEM_TERM_PREFIX = "chemTerm.";
    /** Property name (after the table prefix) of a molecular descriptor. */
    public static final String MD_PREFIX = "molecularDescriptor.";
    /** Database property naming the cache registration table. */
    public static final String CACHE_REGISTRATION_TABLE = "cache.registrationTable";

    /** The kind of the database, one of the DatabaseOptions.DBMS_* codes. */
    public int dbmsType;

    private final ConnectionHandler conh;
    private final String propTable;
    private final boolean ignoreCase;
    /**
     * Fixed at construction. If the ext column is added later, this instance keeps reading and
     * writing prop_value only.
     */
    private final boolean hasExtColumn;

    /**
     * @param conh a connected handler whose property table exists
     * @throws SQLException if the property table cannot be read
     */
    public DatabaseProperties(ConnectionHandler conh) throws SQLException {
        this(conh, false);
    }

    /**
     * @param conh a connected handler whose property table exists
     * @param ignoreCase if true, property names (and so table names in them)
     *        are matched without regard to case, for databases that keep
     *        unquoted names in upper case
     * @throws SQLException if the property table cannot be read
     */
    public DatabaseProperties(ConnectionHandler conh, boolean ignoreCase) throws SQLException {
        this.conh = conh;
        this.propTable = conh.getPropertyTable();
        this.ignoreCase = ignoreCase;
        Connection con = conh.getConnection();
        // Public and set only here. It is not used by the other methods of this class.
        this.dbmsType = DatabaseOptions.getDBMSType(con);
        boolean ext = false;
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + propTable + " WHERE 1=2")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                // Databases report column names in their own case, e.g. PROP_VALUE_EXT.
                if ("prop_value_ext".equalsIgnoreCase(md.getColumnName(i))) {
                    ext = true;
                }
            }
        }
        this.hasExtColumn = ext;
    }

    /**
     * Creates the property table of the handler.
     *
     * @param conh a connected handler
     * @throws SQLException if the table cannot be created
     */
    public static void createPropertyTable(ConnectionHandler conh) throws SQLException {
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        TypeConverter tc = new TypeConverter(con);
        // nullable columns are declared so where the database's default may be NOT NULL
        String nullable = dbmsType == DatabaseOptions.DBMS_OTHER ? "" : " NULL";
        // The same width bounds both names and short values.
        String varchar = tc.getLocalTypeByCode(Types.VARCHAR) + "(" + VALUE_WIDTH + ")";
        String sql = "CREATE TABLE " + conh.getPropertyTable() + " ("
                + "prop_name " + varchar + " NOT NULL PRIMARY KEY, "
                + "prop_value " + varchar + nullable + ", "
                + "prop_value_ext " + tc.getLocalTypeByCode(Types.LONGVARBINARY) + nullable + ")";
        try (Statement st = con.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    private String nameCondition() {
        // UPPER is applied to both sides, so "table.t.version" finds "TABLE.T.VERSION".
        return ignoreCase ? "UPPER(prop_name) = UPPER(?)" : "prop_name = ?";
    }

    private String valueColumns() {
        return hasExtColumn ? "prop_value, prop_value_ext" : "prop_value";
    }

    /**
     * firstColumn is the prop_value column, and the ext value is always the next column, matching
     * the order of valueColumns(). A non-null ext value wins over prop_value.
     */
    private String readValue(ResultSet rs, int firstColumn) throws SQLException {
        if (hasExtColumn) {
            byte[] ext = rs.getBytes(firstColumn + 1);
            if (ext != null) {
                return new String(ext, StandardCharsets.UTF_8);
            }
        }
        return rs.getString(firstColumn);
    }

    /**
     * @param name the property name
     * @return its value, or null if it is not set
     * @throws SQLException if the table cannot be read
     */
    public String getProperty(String name) throws SQLException {
        String sql = "SELECT " + valueColumns() + " FROM " + propTable + " WHERE " + nameCondition();
        try (PreparedStatement ps = conh.getConnection().prepareStatement(sql)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is read. With ignoreCase, several rows can match
                // names that differ only in case.
                return rs.next() ? readValue(rs, 1) : null;
            }
        }
    }

    /**
     * Sets a property, replacing its value if it is set; a null value
     * deletes it.
     *
     * @param name the property name
     * @param value the value
     * @throws SQLException if the table cannot be written
     */
    public void setProperty(String name, String value) throws SQLException {
        // A null value removes the row instead of storing SQL NULL.
        if (value == null) {
            deleteProperty(name);
            return;
        }
        String shortValue = value;
        byte[] ext = null;
        // Length counts Java chars, not bytes. A 250-char value is stored as UTF-8 in
        // prop_value_ext with prop_value null. Without the ext column, the whole value goes to
        // prop_value, whose width is VALUE_WIDTH.
        if (hasExtColumn && value.length() > VALUE_WIDTH) {
            shortValue = null;
            ext = value.getBytes(StandardCharsets.UTF_8);
        }
        Connection con = conh.getConnection();
        // The ext column is always set, to null for short values. Otherwise an older long value
        // would still win in readValue() over the new short one.
        String update = "UPDATE " + propTable + " SET prop_value = ?"
                + (hasExtColumn ? ", prop_value_ext = ?" : "") + " WHERE " + nameCondition();
        try (PreparedStatement ps = con.prepareStatement(update)) {
            int i = 1;
            ps.setString(i++, shortValue);
            if (hasExtColumn) {
                ps.setBytes(i++, ext);
            }
            ps.setString(i, name);
            // No row changed means the name is new. Update and insert are separate statements, so
            // a concurrent insert of the same name makes this insert fail on the prop_name primary
            // key.
            if (ps.executeUpdate() > 0) {
                return;
            }
        }
        // The value columns are listed in the order of the parameters set below.
        String insert = "INSERT INTO " + propTable + " (prop_name, " + valueColumns() + ") VALUES (?, ?"
                + (hasExtColumn ? ", ?" : "") + ")";
        try (PreparedStatement ps = con.prepareStatement(insert)) {
            ps.setString(1, name);
            ps.setString(2, shortValue);
            if (hasExtColumn) {
                ps.setBytes(3, ext);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Deletes a property; nothing happens if it is not set.
     *
     * @param name the property name
     * @throws SQLException if the table cannot be written
     */
    public void deleteProperty(String name) throws SQLException {
        String sql = "DELETE FROM " + propTable + " WHERE " + nameCondition();
        try (PreparedStatement ps = conh.getConnection().prepareStatement(sql)) {
            ps.setString(1, name);
            ps.executeUpdate();
        }
    }

    /**
     * Reads the properties whose names start with a prefix.
     *
     * @return name without the prefix → value, sorted by name
     */
    private Map<String, String> getPropertiesWithPrefix(String prefix) throws SQLException {
        Map<String, String> result = new TreeMap<String, String>();
        String sql = "SELECT prop_name, " + valueColumns() + " FROM " + propTable + " WHERE "
                + (ignoreCase ? "UPPER(prop_name) LIKE UPPER(?)" : "prop_name LIKE ?");
        try (PreparedStatement ps = conh.getConnection().prepareStatement(sql)) {
            // '_' and '%' of the prefix match too much here; the exact test is below
            ps.setString(1, prefix + "%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString(1);
                    // The exact prefix test. regionMatches(true, ...) is the case-blind form of
                    // startsWith.
                    boolean matches = ignoreCase
                            ? name.regionMatches(true, 0, prefix, 0, prefix.length())
                            : name.startsWith(prefix);
                    if (matches) {
                        // Keys are stored without the prefix. The TreeMap keeps them sorted, which
                        // the name lists built from it rely on.
                        result.put(name.substring(prefix.length()), readValue(rs, 2));
                    }
                }
            }
        }
        return result;
    }

    /**
     * @param tableName a structure table
     * @return its properties: name after {@code table.<tableName>.} → value,
     *         sorted by name; empty if the table has none
     * @throws SQLException if the table cannot be read
     */
    public Map<String, String> getTableProperties(String tableName) throws SQLException {
        // For table T the prefix is "table.T.", so "table.T.version" appears under the key
        // "version".
        return getPropertiesWithPrefix(TABLE_PREFIX + tableName + ".");
    }

    /**
     * @return the names of the structure tables (tables with a
     *         {@code table.T.version} property), sorted
     * @throws SQLException if the table cannot be read
     */
    public Vector<String> getStructureTableNames() throws SQLException {
        Vector<String> result = new Vector<String>();
        // After the "table." prefix, the key "T.version" yields the table name "T". A
        // schema-qualified "S.T.version" yields "S.T".
        String suffix = "." + PropertyConstants.Table.VERSION;
        // Pre-regeneration version properties are excluded, so they are not taken for extra
        // tables.
        String preregenSuffix = "." + PreRegeneration.PROP_PREREGEN_VERSION;
        // The keys arrive sorted, so the table names are sorted too.
        for (String name : getPropertiesWithPrefix(TABLE_PREFIX).keySet()) {
            if (name.endsWith(suffix) && !name.endsWith(preregenSuffix)) {
                result.add(name.substring(0, name.length() - suffix.length()));
            }
        }
        return result;
    }

    private String[] getTablePropertyNames(String tableName, String prefix) throws SQLException {
        List<String> result = new ArrayList<String>();
        for (String name : getTableProperties(tableName).keySet()) {
            // The length test drops a property named exactly the prefix, which would give an empty
            // name.
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                result.add(name.substring(prefix.length()));
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * @param tableName a structure table
     * @return the names of its chemical terms columns, sorted
     * @throws SQLException if the table cannot be read
     */
    public String[] getChemTermColumns(String tableName) throws SQLException {
        return getTablePropertyNames(tableName, CHEM_TERM_PREFIX);
    }

    /**
     * Records the expression of a chemical terms column.
     *
     * @throws SQLException if the table cannot be written
     */
    public void setChemTermForColumn(String tableName, String columnName, String expression) throws SQLException {
        // E.g. column C of table T gives the key table.T.chemTerm.C. A null expression deletes it
        // (see setProperty).
        setProperty(TABLE_PREFIX + tableName + "." + CHEM_TERM_PREFIX + columnName, expression);
    }

    /**
     * Forgets a chemical terms column.
     *
     * @throws SQLException if the table cannot be written
     */
    public void deleteChemTermForColumn(String tableName, String columnName) throws SQLException {
        deleteProperty(TABLE_PREFIX + tableName + "." + CHEM_TERM_PREFIX + columnName);
    }

    /**
     * @param tableName a structure table
     * @return the names of its molecular descriptors, sorted
     * @throws SQLException if the table cannot be read
     */
    public String[] getMolecularDescriptors(String tableName) throws SQLException {
        return getTablePropertyNames(tableName, MD_PREFIX);
    }

    /**
     * @return the name of the cache registration table, or null if none was
     *         created
     * @throws SQLException if the table cannot be read
     */
    public String getCacheRegistrationTableName() throws SQLException {
        return getProperty(CACHE_REGISTRATION_TABLE);
    }
}
