package beldetia.jchem.cartridge.structs;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.tunnel.MdMetaData;

import java.io.Serializable;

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
    private String idxTableName;
    private String jcptName;
    private int idxSubType;
    private int tableType;
    private int idxCompatibility;
    private boolean jchemTable;
    private String standardizerConfig;
    private boolean protectTautomerChirality;
    private MdMetaData[] mdMetaData = new MdMetaData[0];
    private int[] fingerPrintProps;
    /** Chemical Terms expression to the index table column holding its value. */
    private java.util.Map<String, String> chemTermColumns = new java.util.HashMap<String, String>();
    private transient DbSession dbSession;

    /**
     * @param idxTableName the index table name without schema; for a JChem table, the table itself
     */
    public JCartIndexDescriptor(String baseTableSchema, String baseTableName, String colName,
            String indexSchemaName, String indexName, String indexPartitionName,
            String idxTableName, String jcptName, int idxSubType, int tableType,
            boolean jchemTable) {
        this.baseTableSchema = baseTableSchema;
        this.baseTableName = baseTableName;
        this.colName = colName;
        this.indexSchemaName = indexSchemaName;
        this.indexName = indexName;
        this.indexPartitionName = indexPartitionName;
        this.idxTableName = idxTableName;
        this.jcptName = jcptName;
        this.idxSubType = idxSubType;
        this.tableType = tableType;
        this.jchemTable = jchemTable;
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

    public String getIdxTableName() {
        return idxTableName;
    }

    /**
     * The index table qualified with the index schema (a JChem table lives in the base schema).
     */
    public String getIdxTableQName() {
        String schema = jchemTable ? baseTableSchema : indexSchemaName;
        return schema == null ? idxTableName : schema + "." + idxTableName;
    }

    /**
     * The update log table of the index: the index table name with the suffix "_ULOG".
     */
    public String getUpdateLogTableName() {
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
