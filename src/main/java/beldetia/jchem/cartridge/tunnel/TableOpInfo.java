/*
 * Holds the identity of the table and index a procedure works on: base and index schema and names,
 * index partition, index table name, subtype, indexed column, property table name and JChem flag.
 * It also holds the calling user and a thread count, and it implements Serializable. It can be
 * filled from a JCartIndexDescriptor, from explicit values by subclasses, or copied from another
 * instance, and each route sets a different subset of fields. Most fields have plain getters and
 * setters, while indexPartition can only be set by a constructor.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

import java.io.Serializable;

/**
 * Contains basic information for any top level table related procedure.
 */
public class TableOpInfo implements Serializable {
    /**
     * The base table schema name.
     */
    private String baseSchemaName;
    /**
     * The base table name.
     */
    private String baseTableName;
    /**
     * The index schema name.
     */
    private String indexSchemaName;

    /**
     * The index partition name.
     */
    private String indexPartition;
    /**
     * The index name.
     */
    private String indexName;
    /**
     * The index table name.
     */
    private String indexTableQName;
    /**
     * The subtype of the index.
     */
    private int indexSubType;
    /** 
     * Whether this is a JChem table.
     */
    private boolean jchemTable;

    /* The indexed column name. */
    private String indexedColumn;

    /**
     * Name of property table.
     */
    private String jcpropTableName;
    /**
     * The user information.
     */
    private UserInfo userInfo;
    /**
     * Thread count given to the constructors; the copy constructor does not copy it and toString
     * does not show it.
     */
    private int threadCount;
    /**
     * Option name of the thread count.
     */
    public static final String OPTNAME_THREAD_COUNT = "threadCnt";

    /**
     * Reads every name from idesc, which must not be null since it is dereferenced at once; the
     * user is stored through setUserInfo and the thread count as given.
     */
    public TableOpInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount) {
        this.baseSchemaName     = idesc.getBaseTableSchema();
        this.baseTableName      = idesc.getBaseTableName();
        this.indexSchemaName    = idesc.getIndexSchemaName();
        this.indexName          = idesc.getIndexName();
        this.indexPartition     = idesc.getIndexPartitionName();
        this.jchemTable         = idesc.isJChemTable();
        this.indexedColumn      = idesc.getColName();
        this.indexTableQName    = idesc.getIdxTableQName();
        this.indexSubType       = idesc.getIdxSubType();
        this.jcpropTableName    = idesc.getJcptName();
        setUserInfo(userInfo);
        this.threadCount = threadCount;
    }

    /**
     * Copy constructor. Only the found out table info values are copied.
     */
    public TableOpInfo(TableOpInfo tableOpInfo) {
        // Copies the names, subtype, property table and user, but not jchemTable, indexedColumn or
        // threadCount, which keep their defaults false, null and 0. The UserInfo reference is
        // shared with the source, not duplicated.
        this.baseSchemaName     = tableOpInfo.baseSchemaName;
        this.baseTableName      = tableOpInfo.baseTableName;
        this.indexSchemaName    = tableOpInfo.indexSchemaName;
        this.indexName          = tableOpInfo.indexName;
        this.indexPartition     = tableOpInfo.indexPartition;
        this.indexTableQName        = tableOpInfo.getIndexTableQName();
        this.indexSubType       = tableOpInfo.indexSubType;
        this.jcpropTableName    = tableOpInfo.jcpropTableName;
        setUserInfo(tableOpInfo.userInfo);
    }

    /**
     * Used by subclasses that receive each value separately; jchemTable is not a parameter and
     * stays false until setJchemTable is called. indexedColumnName comes before indexTblName here,
     * unlike in IndexingInfo's constructor.
     */
    protected TableOpInfo(String baseSchemaName, String baseTableName,
                          String indexSchemaName, String indexName,
                          String indexPartion, String indexedColumnName,
                          String indexTblName,
                          int idxSubType, String jcpropTableName,
                          UserInfo userInfo, int threadCount) {
        this.baseSchemaName     = baseSchemaName;
        this.baseTableName      = baseTableName;
        this.indexSchemaName    = indexSchemaName;
        this.indexName          = indexName;
        this.indexPartition     = indexPartion;
        this.indexedColumn      = indexedColumnName;
        this.indexTableQName    = indexTblName;
        this.indexSubType       = idxSubType;
        this.jcpropTableName    = jcpropTableName;
        this.userInfo           = userInfo;
        this.threadCount = threadCount;
    }

    /* Start - Getters and setters */
    public String getBaseSchemaName() {
        return baseSchemaName;
    }

    public void setBaseSchemaName(String baseSchemaName) {
        this.baseSchemaName = baseSchemaName;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public void setBaseTableName(String baseTableName) {
        this.baseTableName = baseTableName;
    }

    public String getIndexSchemaName() {
        return indexSchemaName;
    }

    public void setIndexSchemaName(String indexSchemaName) {
        this.indexSchemaName = indexSchemaName;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    /**
     * Joins schema and table with a dot, e.g. schema CHEM and table MOLS give CHEM.MOLS; this is
     * plain string concatenation, so a null part appears as the text null.
     */
    public String getTableQName() {
        return this.baseSchemaName + "." + this.baseTableName;
    }

    public String getIndexTableQName() {
        return indexTableQName;
    }

    public void setIndexTableQName(String indexTableName) {
        this.indexTableQName = indexTableName;
    }

    public int getIndexSubType() {
        return indexSubType;
    }

    public void setIndexSubType(int indexSubType) {
        this.indexSubType = indexSubType;
    }

    public String getJcpropTableName() {
        return jcpropTableName;
    }

    public void setJcpropTableName(String jcpropTableName) {
        this.jcpropTableName = jcpropTableName;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /* End - Getters and setters. */

    synchronized public String getIndexPartition() {
        // The only synchronized accessor; the field it returns has no setter, so it keeps the
        // value given by the constructor.
        return indexPartition;
    }

    public boolean isJChemTable() {
        return jchemTable;
    }

    public void setJchemTable(boolean jchemTable) {
        this.jchemTable = jchemTable;
    }

    public String getIndexedColumn() {
        return indexedColumn;
    }

    public void setIndexedColumn(String indexedColumn) {
        this.indexedColumn = indexedColumn;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    @Override
    public String toString() {
        // Lists the identity fields and user in one line; threadCount is not included.
        return "TableOpInfo"
            + "[baseSchemaName=" + baseSchemaName
            + ", baseTableName=" + baseTableName
            + ", indexSchemaName=" + indexSchemaName
            + ", indexName=" + indexName
            + ", indexPartition=" + indexPartition
            + ", indexTableName=" + indexTableQName
            + ", indexSubType=" + indexSubType
            + ", jcpropTableName=" + jcpropTableName
            + ", indexedColumn=" + indexedColumn
            + ", jchemTable=" + jchemTable
            + ", userInfo=" + userInfo
            + "]";
    }
}
