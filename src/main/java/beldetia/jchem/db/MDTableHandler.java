package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The molecular descriptor tables of a structure table (or of a cartridge index table). Each
 * descriptor has a table {@code <table>_MD<n>} with one row per structure ({@code cd_id},
 * {@code md_data}: the descriptor's binary data) and these table properties:
 * <ul>
 * <li>{@code molecularDescriptor.<name>}: the descriptor table,</li>
 * <li>{@code mdType.<name>}, {@code mdSettings.<name>}, {@code mdComment.<name>}: the
 * descriptor class, its settings (XML) and a comment,</li>
 * <li>{@code mdConfig.<name>.<config>}: named screening configurations (XML).</li>
 * </ul>
 */
public class MDTableHandler {

    /**
     * Each prefix is followed by the descriptor name and then passed through key(). For example,
     * key(TYPE_PREFIX + "fp") gives TABLE_PREFIX + table + ".mdType.fp".
     */
    public static final String TYPE_PREFIX = "mdType.";
    public static final String SETTINGS_PREFIX = "mdSettings.";
    public static final String COMMENT_PREFIX = "mdComment.";
    public static final String CONFIG_PREFIX = "mdConfig.";
    /** Error code of the SQLException for a descriptor the table does not have (as Oracle's "no such table"). */
    public static final int NO_SUCH_DESCRIPTOR = 942;

    private final ConnectionHandler conh;
    private final String tableName;
    private final boolean indexTable;

    /**
     * @param indexTable true for a cartridge index table
     */
    public MDTableHandler(ConnectionHandler conh, String tableName, boolean indexTable) {
        this.conh = conh;
        this.tableName = tableName;
        this.indexTable = indexTable;
    }

    /**
     * Every call builds a new DatabaseProperties on the same connection handler and index flag.
     */
    private DatabaseProperties props() throws SQLException {
        return new DatabaseProperties(conh, indexTable);
    }

    /**
     * All property keys of this table are formed here as TABLE_PREFIX, the table name, a dot and
     * the suffix. For table "S" and suffix "mdSettings.fp" this gives TABLE_PREFIX +
     * "S.mdSettings.fp".
     */
    private String key(String suffix) {
        return DatabaseProperties.TABLE_PREFIX + tableName + "." + suffix;
    }

    /**
     * @return the descriptor names, sorted
     */
    public String[] getMolecularDescriptors() throws SQLException {
        return props().getMolecularDescriptors(tableName);
    }

    /**
     * @return the table holding the descriptor's data, or null if there is no such descriptor
     */
    public String getMDTableName(String mdName) throws SQLException {
        return props().getProperty(key(DatabaseProperties.MD_PREFIX + mdName));
    }

    public String getMDSettings(String mdName) throws SQLException {
        return props().getProperty(key(SETTINGS_PREFIX + mdName));
    }

    public String getMDType(String mdName) throws SQLException {
        return props().getProperty(key(TYPE_PREFIX + mdName));
    }

    /**
     * @return the screening configurations of a descriptor: name to settings
     */
    public Map<String, String> getMDConfigs(String mdName) throws SQLException {
        Map<String, String> all = props().getTableProperties(tableName);
        Map<String, String> result = new java.util.TreeMap<String, String>();
        // The trailing dot keeps descriptor "fp" from matching the configurations of "fp2". The
        // TreeMap returns configuration names in sorted order, and an empty map means there are
        // none.
        String p = CONFIG_PREFIX + mdName + ".";
        for (Map.Entry<String, String> e : all.entrySet()) {
            if (e.getKey().startsWith(p)) {
                result.put(e.getKey().substring(p.length()), e.getValue());
            }
        }
        return result;
    }

    /**
     * Registers a descriptor and creates its data table.
     * @param type the descriptor class name
     * @param settings the descriptor settings (XML)
     * @param createTable whether to create the data table (false: it exists)
     * @throws SQLException if the descriptor exists or the table cannot be created
     */
    public void createMDTable(String name, String type, String settings, String comment,
            boolean createTable) throws SQLException {
        // Only letters, digits and underscores are accepted, and null or empty names are refused.
        // A dot would make mdConfig.<name>.<config> keys ambiguous: descriptor "a.b" with config
        // "c" would collide with descriptor "a" with config "b.c".
        if (name == null || !name.matches("[A-Za-z0-9_]+")) {
            throw new SQLException("Bad molecular descriptor name: " + name);
        }
        DatabaseProperties dp = props();
        if (dp.getProperty(key(DatabaseProperties.MD_PREFIX + name)) != null) {
            throw new SQLException("Molecular descriptor " + name + " exists for " + tableName);
        }
        // The name is chosen even when createTable is false. In that case a table with this
        // generated name is expected to exist already.
        String mdTable = newTableName(dp);
        if (createTable) {
            TypeConverter tc = new TypeConverter(conh.getConnection());
            try (Statement st = conh.getConnection().createStatement()) {
                // TypeConverter maps INTEGER and BLOB to this database's own type names.
                st.executeUpdate("CREATE TABLE " + mdTable + " (cd_id " + tc.getLocalTypeByCode(Types.INTEGER)
                    + " NOT NULL PRIMARY KEY, md_data " + tc.getLocalTypeByCode(Types.BLOB) + ")");
            }
        }
        // The properties are written only after CREATE TABLE succeeds, so a failed create leaves
        // no registration behind.
        dp.setProperty(key(DatabaseProperties.MD_PREFIX + name), mdTable);
        dp.setProperty(key(TYPE_PREFIX + name), type);
        dp.setProperty(key(SETTINGS_PREFIX + name), settings);
        // A null comment writes no comment property at all.
        if (comment != null) {
            dp.setProperty(key(COMMENT_PREFIX + name), comment);
        }
    }

    /**
     * This returns the lowest free number, and the numbers of deleted descriptors are reused. For
     * example, if S_MD1 and S_MD3 are taken it returns S_MD2. Names are compared in upper case so
     * that a differently cased stored name still counts as taken. The loop always ends because the
     * used list is finite.
     */
    private String newTableName(DatabaseProperties dp) throws SQLException {
        List<String> used = new ArrayList<String>();
        for (String md : dp.getMolecularDescriptors(tableName)) {
            String t = dp.getProperty(key(DatabaseProperties.MD_PREFIX + md));
            if (t != null) {
                used.add(t.toUpperCase());
            }
        }
        for (int n = 1;; n++) {
            String t = tableName + "_MD" + n;
            if (!used.contains(t.toUpperCase())) {
                return t;
            }
        }
    }

    /**
     * Drops the descriptor's table and its properties, and commits.
     * @throws SQLException with error code {@link #NO_SUCH_DESCRIPTOR} if there is no such
     *         descriptor
     */
    public void deleteMDTable(String name) throws SQLException {
        DatabaseProperties dp = props();
        String mdTable = dp.getProperty(key(DatabaseProperties.MD_PREFIX + name));
        if (mdTable == null) {
            throw new SQLException("No molecular descriptor " + name + " for " + tableName, "42000",
                NO_SUCH_DESCRIPTOR);
        }
        // The DROP is skipped if the table is already gone, so the properties can still be
        // removed.
        if (TableInfo.isTableExists(conh, mdTable)) {
            try (Statement st = conh.getConnection().createStatement()) {
                st.executeUpdate("DROP TABLE " + mdTable);
            }
        }
        // The configurations are read through getMDConfigs before any key is deleted.
        for (String cfg : getMDConfigs(name).keySet()) {
            dp.deleteProperty(key(CONFIG_PREFIX + name + "." + cfg));
        }
        dp.deleteProperty(key(DatabaseProperties.MD_PREFIX + name));
        dp.deleteProperty(key(TYPE_PREFIX + name));
        dp.deleteProperty(key(SETTINGS_PREFIX + name));
        dp.deleteProperty(key(COMMENT_PREFIX + name));
        // dropping a table ends the transaction on some databases (Oracle); the whole removal
        // is committed alike everywhere
        if (!conh.getConnection().getAutoCommit()) {
            conh.getConnection().commit();
        }
    }

    /**
     * Sets (adds or replaces) a screening configuration of a descriptor.
     */
    public void setMDConfig(String mdName, String configName, String settings) throws SQLException {
        // Configurations can be set or deleted only for a registered descriptor.
        requireDescriptor(mdName);
        props().setProperty(key(CONFIG_PREFIX + mdName + "." + configName), settings);
    }

    public void deleteMDConfig(String mdName, String configName) throws SQLException {
        requireDescriptor(mdName);
        props().deleteProperty(key(CONFIG_PREFIX + mdName + "." + configName));
    }

    /**
     * This uses the same SQL state and NO_SUCH_DESCRIPTOR code as deleteMDTable, so callers can
     * test for a single code.
     */
    private void requireDescriptor(String mdName) throws SQLException {
        if (getMDTableName(mdName) == null) {
            throw new SQLException("No molecular descriptor " + mdName + " for " + tableName, "42000",
                NO_SUCH_DESCRIPTOR);
        }
    }
}
