package beldetia.jchem.cartridge.structs;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.tunnel.MdMetaData;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Describes a cartridge index (domain index of type JC_IDXTYPE): the indexed base table and
 * column, the index table that holds the precalculated data, and the index settings.
 */
public class JCartIndexDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    private String baseTableSchema;
    private String baseTableName;
    private String colName;
    private String indexSchemaName;
    private String indexName;
    private String indexPartitionName;
    private String idxTableQName;
    private String jcptName;
    private int idxSubType;
    private int tableType;
    private int idxCompatibility;
    private boolean jchemTable;
    private String standardizerConfig;
    private boolean protectTautomerChirality;
    private boolean absoluteStereo;
    /**
     * Starts as an empty array, so it is null only if the setter is given null.
     */
    private MdMetaData[] mdMetaData = new MdMetaData[0];
    private int[] fingerPrintProps;
    /** Chemical Terms expression to the index table column holding its value. */
    private java.util.Map<String, String> chemTermColumns = new java.util.HashMap<String, String>();
    /**
     * Transient, so it is null after deserialization until setDbSession is called.
     * getMetaDataFunctions depends on it.
     */
    private transient DbSession dbSession;

    /**
     * @param idxTableQName the index table with its schema; for a JChem table, the table itself
     */
    public JCartIndexDescriptor(String baseTableSchema, String baseTableName, String colName,
            String indexSchemaName, String indexName, String indexPartitionName,
            String idxTableQName, String jcptName, int idxSubType, int tableType,
            boolean jchemTable) {
        this.baseTableSchema = baseTableSchema;
        this.baseTableName = baseTableName;
        this.colName = colName;
        this.indexSchemaName = indexSchemaName;
        this.indexName = indexName;
        this.indexPartitionName = indexPartitionName;
        this.idxTableQName = idxTableQName;
        this.jcptName = jcptName;
        this.idxSubType = idxSubType;
        this.tableType = tableType;
        this.jchemTable = jchemTable;
    }

    /**
     * The descriptor of the index an operation works on: the names come with the operation,
     * the settings from the index's properties in its JChem property table.
     */
    public static JCartIndexDescriptor get(DbSession dbSession, TableOpInfo info) throws SQLException {
        // The table type is passed as 0 here; readProperties replaces it with the stored value.
        JCartIndexDescriptor d = new JCartIndexDescriptor(info.getBaseSchemaName(),
            info.getBaseTableName(), info.getIndexedColumn(), info.getIndexSchemaName(),
            info.getIndexName(), info.getIndexPartition(), info.getIndexTableQName(),
            info.getJcpropTableName(), info.getIndexSubType(), 0, info.isJChemTable());
        d.readProperties(dbSession);
        return d;
    }

    /**
     * The descriptor of an index given as [schema.]name; without a schema, the session's.
     */
    public static JCartIndexDescriptor get(DbSession dbSession, String idxName) throws SQLException {
        // Splits at the first dot. "S.IDX" gives schema "S" and name "IDX"; any further dots stay
        // in the name.
        int dot = idxName.indexOf('.');
        if (dot < 0) {
            return get(dbSession, dbSession.getConnection().getSchema(), idxName, null);
        }
        return get(dbSession, idxName.substring(0, dot), idxName.substring(dot + 1), null);
    }

    /**
     * The descriptor of an index (partition) as registered by index creation: the index table
     * and the JChem property table are master properties of the index's schema, the base table
     * comes from the data dictionary (all_indexes).
     * @throws SQLException if the index is not a registered cartridge index
     */
    public static JCartIndexDescriptor get(DbSession dbSession, String schema, String indexName,
            String partition) throws SQLException {
        JcMetaDataFunctions md = new JcMetaDataFunctions(dbSession);
        String idxQName = md.getIdxQName(schema, indexName, partition);
        String idxTable = md.getMasterProperty(schema, idxQName + ".idxTable");
        String jcpt = md.getMasterProperty(schema, idxQName + ".JChemProperties");
        if (idxTable == null || jcpt == null) {
            throw new SQLException("Not a cartridge index: " + idxQName);
        }
        String baseSchema = null;
        String baseTable = null;
        // Both bound names are upper-cased before comparing. If no row matches, the base schema
        // and table stay null and no error is raised.
        PreparedStatement ps = dbSession.prepareStatementNoCache("select table_owner, table_name"
            + " from all_indexes where owner = upper(?) and index_name = upper(?)");
        ResultSet rs = null;
        try {
            ps.setString(1, schema);
            ps.setString(2, indexName);
            rs = ps.executeQuery();
            if (rs.next()) {
                baseSchema = rs.getString(1);
                baseTable = rs.getString(2);
            }
        } finally {
            // Runs in finally, so the statement is closed even when the query fails.
            dbSession.close(rs, ps);
        }
        // The column is unknown here, so it stays null, and jchemTable is false. Table type and
        // subtype are filled in by readProperties.
        JCartIndexDescriptor d = new JCartIndexDescriptor(baseSchema, baseTable, null, schema,
            indexName, partition, idxTable, jcpt, 0, 0, false);
        d.readProperties(dbSession);
        return d;
    }

    private void readProperties(DbSession session) throws SQLException {
        this.dbSession = session;
        JcMetaDataFunctions md = new JcMetaDataFunctions(session);
        String t = idxTableQName;
        tableType = md.getTableType(jcptName, t, jchemTable);
        String sub = md.getJChemPropertyForIndex(jcptName, t, jchemTable, "idxSubType");
        if (sub != null) {
            // The value is trimmed first. A non-numeric value throws NumberFormatException rather
            // than SQLException.
            idxSubType = Integer.parseInt(sub.trim());
        }
        standardizerConfig = md.getJChemPropertyForIndex(jcptName, t, jchemTable, "standardizerConfig");
        // A missing value, or anything other than "true" in any case, gives false.
        absoluteStereo = Boolean.parseBoolean(md.getJChemPropertyForIndex(jcptName, t, jchemTable,
            "absoluteStereo"));
        String bits = md.getJChemPropertyForIndex(jcptName, t, jchemTable, "fingerprint.numberOfBits");
        String ones = md.getJChemPropertyForIndex(jcptName, t, jchemTable, "fingerprint.numberOfOnes");
        String edges = md.getJChemPropertyForIndex(jcptName, t, jchemTable, "fingerprint.numberOfEdges");
        // All three properties are needed. If any is missing, fingerPrintProps keeps its earlier
        // value, which is null for a new descriptor.
        if (bits != null && ones != null && edges != null) {
            // The bit count is divided into 32-bit ints. For example, 1024 bits gives 32 ints. The
            // division drops any remainder, so 1000 bits gives 31.
            fingerPrintProps = new int[] { Integer.parseInt(bits.trim()) / 32,
                Integer.parseInt(ones.trim()), Integer.parseInt(edges.trim()) };
        }
        readMdMetaData(session);
    }

    /**
     * The molecular descriptors of the index, as registered in its JChem property table.
     */
    private void readMdMetaData(DbSession session) throws SQLException {
        beldetia.util.ConnectionHandler ch = new beldetia.util.ConnectionHandler();
        ch.setConnection(session.getConnection());
        ch.setPropertyTable(jcptName);
        beldetia.jchem.db.MDTableHandler h = new beldetia.jchem.db.MDTableHandler(ch, idxTableQName, !jchemTable);
        String[] names = h.getMolecularDescriptors();
        MdMetaData[] mds = new MdMetaData[names.length];
        for (int i = 0; i < names.length; i++) {
            mds[i] = new MdMetaData();
            mds[i].name = names[i];
            mds[i].type = h.getMDType(names[i]);
            mds[i].settings = h.getMDSettings(names[i]);
            mds[i].tableName = h.getMDTableName(names[i]);
            mds[i].configs.putAll(h.getMDConfigs(names[i]));
        }
        // Assigned only after every descriptor has been read, so a failure part way through keeps
        // the previous array.
        mdMetaData = mds;
    }

    public String getBaseTableSchema() {
        return baseTableSchema;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getColName() {
        return colName;
    }

    public String getIndexSchemaName() {
        return indexSchemaName;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getIndexPartitionName() {
        return indexPartitionName;
    }

    /**
     * The index table without its schema.
     */
    public String getIdxTableName() {
        return JFunctions.oracleObjectBaseName(idxTableQName);
    }

    public String getIdxTableQName() {
        return idxTableQName;
    }

    /**
     * The update log table of the index: the index table name with the suffix "_ULOG".
     */
    public String getUpdateLogTableName() {
        // Example: "S.IDXT" gives "S.IDXT_ULOG".
        return getIdxTableQName() + "_ULOG";
    }

    public String getJcptName() {
        return jcptName;
    }

    public int getIdxSubType() {
        return idxSubType;
    }

    public int getTableType() {
        return tableType;
    }

    public int getIdxCompatibility() {
        return idxCompatibility;
    }

    public void setIdxCompatibility(int idxCompatibility) {
        this.idxCompatibility = idxCompatibility;
    }

    public boolean isJChemTable() {
        return jchemTable;
    }

    public String getStandardizerConfig() {
        return standardizerConfig;
    }

    public void setStandardizerConfig(String standardizerConfig) {
        this.standardizerConfig = standardizerConfig;
    }

    /**
     * Whether the structures of the index are taken as absolute stereo (the index's
     * absoluteStereo setting).
     * @param options search options that may override the setting (an {@code absStereo:y|n}
     *        item of a CxOptions or option string); null to read the setting
     */
    public boolean isAbsoluteStereo(Object options) {
        if (options != null) {
            // Options that are not a CxOptions are parsed from their toString().
            beldetia.util.CxOptions cx = options instanceof beldetia.util.CxOptions
                ? (beldetia.util.CxOptions) options : new beldetia.util.CxOptions(options.toString());
            String v = cx.getStringValue("absStereo");
            if (v != null) {
                // The index's own setting is passed on as the fallback value.
                return beldetia.util.CxOptions.getBooleanValue("absStereo", v, absoluteStereo);
            }
        }
        return absoluteStereo;
    }

    public void setAbsoluteStereo(boolean absoluteStereo) {
        this.absoluteStereo = absoluteStereo;
    }

    public boolean isProtectTautomerChirality() {
        return protectTautomerChirality;
    }

    public void setProtectTautomerChirality(boolean protectTautomerChirality) {
        this.protectTautomerChirality = protectTautomerChirality;
    }

    public MdMetaData[] getMdMetaData() {
        return mdMetaData;
    }

    public void setMdMetaData(MdMetaData[] mdMetaData) {
        this.mdMetaData = mdMetaData;
    }

    /**
     * @return fingerprint length in ints, bits set per pattern, pattern length
     */
    public int[] getFingerPrintProps() {
        return fingerPrintProps;
    }

    public void setFingerPrintProps(int[] fingerPrintProps) {
        this.fingerPrintProps = fingerPrintProps;
    }

    /**
     * @return the column that holds the precalculated value of the expression, or null
     */
    public String getChemTermColumn(String expression) {
        // Keys are trimmed on both get and set, so " logp " and "logp" share a column. A null
        // expression gives null here but fails in the setter.
        return expression == null ? null : chemTermColumns.get(expression.trim());
    }

    public void setChemTermColumn(String expression, String column) {
        chemTermColumns.put(expression.trim(), column);
    }

    /**
     * The session the descriptor was read in (not kept when serialized).
     */
    public DbSession getDbSession() {
        return dbSession;
    }

    public void setDbSession(DbSession dbSession) {
        this.dbSession = dbSession;
    }

    public JcMetaDataFunctions getMetaDataFunctions() {
        // A new object is built on each call, over the current session.
        return new JcMetaDataFunctions(dbSession);
    }

    @Override
    public String toString() {
        return "JCartIndexDescriptor[base=" + baseTableSchema + "." + baseTableName + "(" + colName
            + "), index=" + indexSchemaName + "." + indexName
            + (indexPartitionName == null ? "" : "(" + indexPartitionName + ")")
            + ", idxTable=" + getIdxTableQName() + ", jcpt=" + jcptName + "]";
    }
}
