package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.version.VersionInfo;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The columns of a structure table ({@link FieldInfo}s, read from the
 * database) and the static helpers that create and inspect structure tables,
 * their log tables and the cache registration table.
 * <p>
 * A structure table T has the generated columns {@code cd_id} (assigned by
 * the database), {@code cd_structure}, {@code cd_smiles}, {@code cd_formula},
 * {@code cd_sortable_formula}, {@code cd_molweight}, {@code cd_hash},
 * {@code cd_flags}, {@code cd_timestamp}, {@code cd_pre_calculated} and the
 * fingerprint columns {@code cd_fp1..cd_fpN}, then any additional and
 * chemical terms columns. Its log table is {@code T_UL}. On PostgreSQL the
 * names kept in the property table carry the schema ({@code public.T}).
 */
public class TableInfo {

    /** An empty structure (a molfile without atoms). */
    public static final byte[] EMPTY_STRUCTURE_AS_BYTES =
            ("\n\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n").getBytes(StandardCharsets.US_ASCII);

    /** Suffix of the log table name. */
    public static final String LOG_TABLE_SUFFIX = "_UL";
    /** Suffix (after the property table name) of the cache registration table. */
    public static final String CACHE_REGISTRATION_SUFFIX = "_CR";

    /**
     * The columns are kept in table order, which is the order fieldAt and elements expose.
     */
    private final Vector<FieldInfo> fields = new Vector<FieldInfo>();
    private FieldInfo idField;
    private FieldInfo structureField;

    /**
     * Reads the columns of a structure table. The structure column is
     * connected to the structure of the records, {@code cd_id} to a field of
     * the same name when the database does not assign it, and every
     * additional (not generated, not chemical terms) column to the file field
     * of its own name; {@link FieldInfo#setOtherName} changes that.
     *
     * @param conh a connected handler
     * @param tableName the structure table
     * @throws SQLException if the table cannot be read
     */
    public TableInfo(ConnectionHandler conh, String tableName) throws SQLException {
        Connection con = conh.getConnection();
        List<String> ctCols = new ArrayList<String>();
        // On PostgreSQL the chemical terms columns are recorded under the schema-qualified name,
        // so the lookup uses it. The names are lower-cased to match the lower-cased column names
        // below.
        for (String c : new DatabaseProperties(conh).getChemTermColumns(getTableNameWithSchema(con, tableName))) {
            ctCols.add(c.toLowerCase());
        }
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + tableName + " WHERE 1=2")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                // Lower-cased because databases report column names in different cases, and every
                // comparison below uses lower case.
                String name = md.getColumnName(i).toLowerCase();
                FieldInfo fi = new FieldInfo(name, md.getColumnType(i), md.isAutoIncrement(i));
                if (name.equals("cd_id")) {
                    idField = fi;
                    // An id assigned by the database is not connected to a file field. Otherwise
                    // the value must come from a field named cd_id.
                    if (!fi.isAutoIncremented()) {
                        fi.setOtherName(name);
                    }
                } else if (name.equals("cd_structure")) {
                    structureField = fi;
                    fi.setOtherName(name);
                } else if (ctCols.contains(name)) {
                    fi.setChemTermBased(true);
                } else if (!FieldInfo.isReservedColumnName(name)) {
                    fi.setOtherName(name);
                }
                // Every column is added, including those without a file field, so indices stay
                // equal to the table's column positions minus one.
                fields.add(fi);
            }
        }
        // Checked after the loop, so both columns may stand anywhere in the table.
        if (idField == null || structureField == null) {
            throw new SQLException(tableName + " is not a structure table (no cd_id or cd_structure column)");
        }
    }

    /** @return the columns, in table order */
    public Enumeration elements() {
        // A raw Enumeration of FieldInfo objects.
        return fields.elements();
    }

    public FieldInfo fieldAt(int i) {
        // A zero-based index in table order. Out of range throws ArrayIndexOutOfBoundsException.
        return fields.get(i);
    }

    public int size() {
        return fields.size();
    }

    /** @return the column of the given name (any case), or null */
    public FieldInfo getField(String name) {
        // Linear search that returns the first match. A null name matches nothing, so null is
        // returned.
        for (FieldInfo fi : fields) {
            if (fi.getName().equalsIgnoreCase(name)) {
                return fi;
            }
        }
        return null;
    }

    /** Forgets the values of all columns. */
    public void clearValues() {
        for (FieldInfo fi : fields) {
            fi.clearValue();
        }
    }

    public FieldInfo getIdField() {
        return idField;
    }

    public FieldInfo getStructureField() {
        return structureField;
    }

    // ------------------------------------------------------------ names

    private static String baseName(String tableName) {
        // Drops a schema prefix: "public.mols" gives "mols". Used to build index names, e.g.
        // "mols_hx" on "public.mols".
        int dot = tableName.lastIndexOf('.');
        return dot < 0 ? tableName : tableName.substring(dot + 1);
    }

    /** @return the name of the log table of a structure table */
    public static String getLogTableName(String tableName) {
        // Appended to the full name, so "public.mols" gives "public.mols_UL" in the same schema.
        return tableName + LOG_TABLE_SUFFIX;
    }

    /**
     * On PostgreSQL, finds the schema of a table whose name has no schema
     * prefix (the first schema of the search path that holds it).
     *
     * @return the schema name, or null if the database is not PostgreSQL, the
     *         name has a prefix or no such table is visible
     */
    public static String getPgSchemaName(Connection con, String tableName) throws SQLException {
        // Only unqualified names on PostgreSQL are looked up. Every other case returns null
        // without a query.
        if (DatabaseOptions.getDBMSType(con) != DatabaseOptions.DBMS_POSTGRESQL || tableName.indexOf('.') >= 0) {
            return null;
        }
        // relkind r, p and v are ordinary tables, partitioned tables and views. Ordering by
        // position in current_schemas picks the schema PostgreSQL itself resolves the unqualified
        // name to.
        String sql = "SELECT n.nspname FROM pg_catalog.pg_class c JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace"
                + " WHERE c.relname = ? AND c.relkind IN ('r', 'p', 'v') AND n.nspname = ANY (current_schemas(false))"
                + " ORDER BY array_position(current_schemas(false), n.nspname)";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            // PostgreSQL stores unquoted identifiers in lower case, so the name is lower-cased
            // before it is compared with relname.
            ps.setString(1, tableName.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * @return on PostgreSQL the table name with its schema prefix (when it has
     *         none and the table is found), else the name as given
     */
    public static String getTableNameWithSchema(Connection con, String tableName) throws SQLException {
        String schema = getPgSchemaName(con, tableName);
        // For example, "mols" found in schema "public" gives "public.mols". When no schema is
        // found, the name is returned unchanged.
        return schema == null ? tableName : schema + "." + tableName;
    }

    // ------------------------------------------------------------ inspection

    /**
     * @return true if the table (optionally schema-prefixed) exists, whatever
     *         the case the database keeps its name in
     */
    public static boolean isTableExists(ConnectionHandler conh, String tableName) throws SQLException {
        DatabaseMetaData md = conh.getConnection().getMetaData();
        String schema = null;
        String name = tableName;
        int dot = tableName.lastIndexOf('.');
        if (dot >= 0) {
            schema = tableName.substring(0, dot);
            name = tableName.substring(dot + 1);
        }
        // JDBC getTables matches names case-sensitively, and databases store unquoted names in
        // upper or lower case. The name is therefore tried as given, in lower case and in upper
        // case.
        for (String n : new String[] {name, name.toLowerCase(), name.toUpperCase()}) {
            // The schema follows the case the database stores identifiers in. It is the same on
            // every pass of the loop.
            String s = schema == null ? null
                    : md.storesUpperCaseIdentifiers() ? schema.toUpperCase()
                    : md.storesLowerCaseIdentifiers() ? schema.toLowerCase() : schema;
            try (ResultSet rs = md.getTables(null, s, n, null)) {
                if (rs.next()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @return the lower-case column names of a table, or null if it does not exist */
    private static List<String> getColumns(ConnectionHandler conh, String tableName) throws SQLException {
        // Checked first, so a missing table gives null instead of an SQL error from the query.
        if (!isTableExists(conh, tableName)) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        try (Statement st = conh.getConnection().createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + tableName + " WHERE 1=2")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                result.add(md.getColumnName(i).toLowerCase());
            }
        }
        return result;
    }

    /**
     * @return true if the table has the column (any case)
     * @throws SQLException if the table does not exist
     */
    public static boolean containsColumn(ConnectionHandler conh, String tableName, String columnName) throws SQLException {
        List<String> cols = getColumns(conh, tableName);
        if (cols == null) {
            throw new SQLException("Table " + tableName + " does not exist");
        }
        // columnName must not be null. The comparison is case-insensitive because the names in
        // cols are lower case.
        return cols.contains(columnName.toLowerCase());
    }

    /** @return the lower-case column names of the log table, or null if it does not exist */
    public static List<String> getLogTableColumns(ConnectionHandler conh, String tableName) throws SQLException {
        return getColumns(conh, getLogTableName(tableName));
    }

    /**
     * @return the {@code version} property of a structure table, 0 if it is
     *         not set or not a number
     */
    public static int getTableVersion(ConnectionHandler conh, String tableName) throws SQLException {
        // The property key uses the schema-qualified name, which is the same name
        // createStructureTable stores the version under.
        String v = new DatabaseProperties(conh).getProperty(DatabaseProperties.TABLE_PREFIX
                + getTableNameWithSchema(conh.getConnection(), tableName) + "."
                + PropertyConstants.Table.VERSION);
        try {
            // A blank or non-numeric value counts as 0, like an unset one.
            return v == null ? 0 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------ DDL

    public static String createCreateIndexOnHashStatement(Connection con, String tableName) {
        // The index name is built from the bare table name, while the table reference keeps its
        // schema.
        return "CREATE INDEX " + baseName(tableName) + "_hx ON " + tableName + " (cd_hash)";
    }

    public static String createCreateIndexOnSortableFormulaStatement(Connection con, String tableName) {
        return "CREATE INDEX " + baseName(tableName) + "_sfx ON " + tableName + " (cd_sortable_formula)";
    }

    public static String createCreateIndexOnPreCalculatedStatement(Connection con, String tableName) {
        return "CREATE INDEX " + baseName(tableName) + "_pcx ON " + tableName + " (cd_pre_calculated)";
    }

    private static String autoIdColumn(int dbmsType, TypeConverter tc) {
        switch (dbmsType) {
        case DatabaseOptions.DBMS_POSTGRESQL:
            return "SERIAL PRIMARY KEY";
        case DatabaseOptions.DBMS_MYSQL:
            return "INT NOT NULL AUTO_INCREMENT PRIMARY KEY";
        case DatabaseOptions.DBMS_MSSQL:
            return "INT IDENTITY(1,1) PRIMARY KEY";
        case DatabaseOptions.DBMS_ORACLE:
            return "NUMBER(10,0) GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY";
        default:
            // Other databases get a standard SQL identity column of the local integer type.
            return tc.getLocalTypeByCode(Types.INTEGER) + " GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY";
        }
    }

    /**
     * Creates the log table of a structure table ({@code update_id},
     * {@code update_info}, {@code cache_id}): searches with a structure cache
     * read it to learn which rows changed.
     *
     * @param tableName the structure table
     * @param logTableName the log table name, null for the default
     */
    public static void createLogTable(Connection con, DatabaseOptions dbOptions, String tableName, String logTableName)
            throws SQLException {
        if (logTableName == null) {
            logTableName = getLogTableName(tableName);
        }
        TypeConverter tc = new TypeConverter(con);
        // cache_id is VARCHAR(32), the same width as cache_id in the cache registration table.
        String sql = "CREATE TABLE " + logTableName + " (update_id " + autoIdColumn(dbOptions.getDBMSType(), tc)
                + ", update_info " + tc.getLocalTypeByCode(Types.VARCHAR) + "(120) NOT NULL"
                + ", cache_id " + tc.getLocalTypeByCode(Types.VARCHAR) + "(32) NOT NULL)";
        try (Statement st = con.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    /**
     * Creates the cache registration table (property table name +
     * {@value #CACHE_REGISTRATION_SUFFIX}) unless it exists, and records its
     * name in the {@code cache.registrationTable} property.
     */
    public static void createCacheRegistrationTableWithProperty(ConnectionHandler conh) throws SQLException {
        Connection con = conh.getConnection();
        // The name comes from the property table name, e.g. "props" gives "props_CR".
        String name = conh.getPropertyTable() + CACHE_REGISTRATION_SUFFIX;
        // An existing table is kept, and the property is written in both cases. Calling this again
        // therefore only rewrites the property.
        if (!isTableExists(conh, name)) {
            TypeConverter tc = new TypeConverter(con);
            String sql = "CREATE TABLE " + name + " (cache_id " + tc.getLocalTypeByCode(Types.VARCHAR)
                    + "(32) NOT NULL PRIMARY KEY, registration_time " + tc.getLocalTypeByCode(Types.TIMESTAMP)
                    + " NOT NULL, is_protected " + tc.getLocalTypeByCode(Types.BIT) + " DEFAULT 0 NOT NULL)";
            try (Statement st = con.createStatement()) {
                st.executeUpdate(sql);
            }
        }
        new DatabaseProperties(conh).setProperty(DatabaseProperties.CACHE_REGISTRATION_TABLE, name);
    }

    /**
     * Creates a structure table with its indexes, log table and properties
     * (and the cache registration table of the database if it is missing).
     *
     * @param conh a connected handler whose property table exists
     * @param tableName the table to create
     * @param tableType the table type (index into the
     *        {@code UpdateHandler.FP_DEFAULT_*} arrays)
     * @param fpLengthInInts fingerprint length in 32-bit ints (0: default of the type)
     * @param absoluteStereo whether the structures are chiral by default
     * @param extraColumns additional column definitions ("name TYPE, ..."), or null
     * @param chemTermColumns chemical terms columns: name → expression; the
     *        columns must be among the extra columns; may be null
     * @return the name the table is kept under (schema-prefixed on PostgreSQL)
     * @throws SQLException if the table exists or the settings are refused
     */
    public static String createStructureTable(ConnectionHandler conh, String tableName, int tableType,
            int fpLengthInInts, boolean absoluteStereo, String extraColumns, Map<String, String> chemTermColumns)
            throws SQLException {
        // tableType indexes all the FP_DEFAULT_* arrays but is checked only against
        // FP_DEFAULT_LENGTH_IN_INTS, so those arrays must have the same length.
        if (tableType < 0 || tableType >= UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS.length) {
            throw new SQLException("Unknown table type: " + tableType);
        }
        // Zero or a negative length selects the default length of the table type.
        if (fpLengthInInts <= 0) {
            fpLengthInInts = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[tableType];
        }
        if (isTableExists(conh, tableName)) {
            throw new SQLException("Table " + tableName + " already exists");
        }
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        TypeConverter tc = new TypeConverter(con);
        String varchar = tc.getLocalTypeByCode(Types.VARCHAR);
        String integer = tc.getLocalTypeByCode(Types.INTEGER);
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tableName).append(" (");
        sql.append("cd_id ").append(autoIdColumn(dbmsType, tc));
        sql.append(", cd_structure ").append(tc.getLocalTypeByCode(Types.LONGVARBINARY)).append(" NOT NULL");
        sql.append(", cd_smiles ").append(tc.getLocalTypeByCode(Types.LONGVARCHAR));
        sql.append(", cd_formula ").append(varchar).append("(100)");
        // The sortable formula column is 500 characters wide on Oracle and 255 elsewhere.
        sql.append(", cd_sortable_formula ").append(varchar).append(dbmsType == DatabaseOptions.DBMS_ORACLE ? "(500)" : "(255)");
        sql.append(", cd_molweight ").append(tc.getLocalTypeByCode(Types.DOUBLE));
        sql.append(", cd_hash ").append(integer).append(" NOT NULL");
        sql.append(", cd_flags ").append(varchar).append("(20)");
        sql.append(", cd_timestamp ").append(tc.getLocalTypeByCode(Types.TIMESTAMP)).append(" NOT NULL");
        sql.append(", cd_pre_calculated ").append(tc.getLocalTypeByCode(Types.BIT)).append(" DEFAULT 0 NOT NULL");
        // One column per int, cd_fp1..cd_fpN. For example, 16 ints give 16 columns and 512 bits.
        for (int i = 1; i <= fpLengthInInts; i++) {
            sql.append(", cd_fp").append(i).append(' ').append(integer).append(" NOT NULL");
        }
        // extraColumns is appended verbatim after a comma, so it must be column definitions
        // without a leading comma.
        if (extraColumns != null && extraColumns.trim().length() > 0) {
            sql.append(", ").append(extraColumns);
        }
        sql.append(")");
        try (Statement st = con.createStatement()) {
            st.executeUpdate(sql.toString());
            // The indexes can only be created after the CREATE TABLE above has run.
            st.executeUpdate(createCreateIndexOnHashStatement(con, tableName));
            st.executeUpdate(createCreateIndexOnSortableFormulaStatement(con, tableName));
            st.executeUpdate(createCreateIndexOnPreCalculatedStatement(con, tableName));
        }
        // Resolved only after creation, because the PostgreSQL lookup needs the table to exist.
        // The log table and all properties use this name.
        String name = getTableNameWithSchema(con, tableName);
        createLogTable(con, new DatabaseOptions(conh), name, null);
        createCacheRegistrationTableWithProperty(conh);

        DatabaseProperties dp = new DatabaseProperties(conh);
        String prefix = DatabaseProperties.TABLE_PREFIX + name + ".";
        // The chemical terms and metadata versions start equal to the table version.
        String version = String.valueOf(VersionInfo.JCHEM_TABLE_VERSION);
        dp.setProperty(prefix + PropertyConstants.Table.VERSION, version);
        dp.setProperty(prefix + PropertyConstants.Table.CT_VERSION, version);
        dp.setProperty(prefix + PropertyConstants.Table.MD_VERSION, version);
        dp.setProperty(prefix + PropertyConstants.Table.JCHEM_VERSION, VersionInfo.JCHEM_VERSION);
        dp.setProperty(prefix + PropertyConstants.Table.TYPE, String.valueOf(tableType));
        dp.setProperty(prefix + PropertyConstants.Table.ABSOLUTE_STEREO, String.valueOf(absoluteStereo));
        dp.setProperty(prefix + PropertyConstants.Table.TAUTOMER_DUPLICATE_FILTERING, "false");
        dp.setProperty(prefix + PropertyConstants.Table.FP_NUM_OF_COLS, String.valueOf(fpLengthInInts));
        // 32 bits per int column: 16 columns give 512 bits. TableStatistics derives the column
        // count back from this value.
        dp.setProperty(prefix + PropertyConstants.Table.FP_NUM_OF_BITS, String.valueOf(fpLengthInInts * 32));
        dp.setProperty(prefix + PropertyConstants.Table.FP_NUM_OF_EDGES,
                String.valueOf(UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[tableType]));
        dp.setProperty(prefix + PropertyConstants.Table.FP_NUM_OF_ONES,
                String.valueOf(UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[tableType]));
        dp.setProperty(prefix + PropertyConstants.Table.CREATION_TIME, String.valueOf(System.currentTimeMillis()));
        // A new table always gets a fresh validity timestamp, because onlyIfMissing is false.
        resetTableValidityTimestamp(dp, name, false);
        // Done last: saveChemTermColNamesAndExprs checks the columns against the table, which must
        // exist by now.
        if (chemTermColumns != null && !chemTermColumns.isEmpty()) {
            saveChemTermColNamesAndExprs(conh, dp, name, chemTermColumns);
        }
        return name;
    }

    /**
     * Records the expressions of chemical terms columns ({@code
     * table.T.chemTerm.<column>}); a null expression forgets the column.
     *
     * @param cols column name → expression
     * @throws SQLException if a column is not in the table
     */
    public static void saveChemTermColNamesAndExprs(ConnectionHandler conh, DatabaseProperties dp, String tableName,
            Map cols) throws SQLException {
        // Read once. A null result means the table is missing, and then any non-null expression
        // throws.
        List<String> existing = getColumns(conh, tableName);
        for (Object o : cols.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String col = e.getKey().toString();
            // Removal is handled before the column check, so a column that is no longer in the
            // table can still be forgotten.
            if (e.getValue() == null) {
                dp.deleteChemTermForColumn(tableName, col);
                continue;
            }
            // Compared in lower case because getColumns returns lower-case names.
            if (existing == null || !existing.contains(col.toLowerCase())) {
                throw new SQLException("Chemical terms column " + col + " is not a column of " + tableName);
            }
            dp.setChemTermForColumn(tableName, col, e.getValue().toString());
        }
    }

    /**
     * Marks the stored data of a table as changed now (property
     * {@code validityTimestamp}), so caches built on it are dropped.
     *
     * @param onlyIfMissing if true, a timestamp already set is kept
     */
    public static void resetTableValidityTimestamp(DatabaseProperties dp, String tableName, boolean onlyIfMissing)
            throws SQLException {
        String key = DatabaseProperties.TABLE_PREFIX + tableName + "." + PropertyConstants.Table.VALIDITY_TIMESTAMP;
        if (onlyIfMissing && dp.getProperty(key) != null) {
            return;
        }
        // Milliseconds since the epoch.
        dp.setProperty(key, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Standardizes a structure in place as the table's structures are
     * standardized before they are compared (e.g. by duplicate search).
     *
     * @param mol the molecule, changed in place
     * @param standardizer the table's standardizer
     * @param removeExplicitHydrogens if true, explicit hydrogens that can be
     *        implicit are made implicit afterwards
     * @throws SearchException if a standardizer task fails
     */
    public static void standardize(Molecule mol, Standardizer standardizer, boolean removeExplicitHydrogens)
            throws SearchException {
        standardizer.standardize(mol);
        if (removeExplicitHydrogens) {
            // Runs only after the standardizer, so it works on the standardized structure.
            mol.implicitizeHydrogens(0);
        }
    }

    /** The names of the generated columns without the fingerprint columns. */
    static final List<String> GENERATED_COLUMNS = Arrays.asList("cd_id", "cd_structure", "cd_smiles", "cd_formula",
            "cd_sortable_formula", "cd_molweight", "cd_hash", "cd_flags", "cd_timestamp", "cd_pre_calculated");
}
