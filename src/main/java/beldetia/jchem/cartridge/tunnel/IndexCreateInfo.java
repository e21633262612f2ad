/*
 * Carries the options for creating an index, on top of the table and indexing data kept by
 * IndexingInfo and TableOpInfo. The constructor passes naming, partition, error handling,
 * duplicate filtering and session count values up the chain, where the error mode is parsed and
 * the insert session count is range checked. It then keeps the creation-only values
 * (tablespaceName, stndzerConfig, fpProperties, structFpConfig, absoluteStereo, storageClose and
 * the two autoCalcCts arrays) in its own fields. Each of these can later be read and replaced,
 * except autoCalcCtsWcn, which only has a getter.
 */
package beldetia.jchem.cartridge.tunnel;

/**
 * Contains information about index creation.
 *
 */
public class IndexCreateInfo extends IndexingInfo {
    private String tablespaceName;

    private String stndzerConfig;
    /**
     * Stored as given, without a copy, so changes the caller makes to the array after construction
     * are seen through getFpProperties.
     */
    private int[] fpProperties;
    private boolean absoluteStereo;
    private String storageClose;
    private String structFpConfig;
    
    private String[] autoCalcCts;
    private String[] autoCalcCtsWcn;

    /**
     * autoCalcCtsWcn has no setter, so only the constructor can set it.
     */
    public String[] getAutoCalcCtsWcn() {
		return autoCalcCtsWcn;
	}

	public IndexCreateInfo(String baseSchemaName, String baseTableName,
                           String indexSchemaName, String indexName,
                           String indexPartition, String indexTableQName,
                           int idxSubType, String jcpropTableName,
                           UserInfo userInfo, int threadCount,
                           String indexedColumnName, int duplicateFiltering, int insertSessionCount,
                           String tablespaceName, String stndzerConfig,
                           int[] fpProperties, String tablePartition,
                           String structFpConfig, boolean absoluteStereo,
                           String storageClose,
                           String haltOnBadFormat,
                           String subtype, String[] autoCalcCts, String[] autoCalcCtsWcn) {
        // The super call takes its arguments in a different order from this constructor:
        // tablePartition moves ahead of haltOnBadFormat, and duplicateFiltering and
        // insertSessionCount move to the end. A reordering here must therefore match
        // IndexingInfo's parameter list. The call throws IllegalArgumentException for an unknown
        // haltOnBadFormat or an insertSessionCount outside 0..1.
        super(baseSchemaName, baseTableName,
              indexSchemaName, indexName,
              indexPartition, indexTableQName,
              idxSubType, jcpropTableName,
              userInfo, threadCount,
              indexedColumnName, tablePartition,
              haltOnBadFormat, subtype,
              duplicateFiltering, insertSessionCount);
        this.tablespaceName = tablespaceName;
        this.stndzerConfig = stndzerConfig;
        this.fpProperties = fpProperties;
        this.structFpConfig = structFpConfig;
        this.absoluteStereo = absoluteStereo;
        this.storageClose = storageClose;
        this.autoCalcCts = autoCalcCts;
        this.autoCalcCtsWcn = autoCalcCtsWcn;
    }

    public String getStndzerConfig() {
        return stndzerConfig;
    }

    public void setStndzerConfig(String stndzerConfig) {
        this.stndzerConfig = stndzerConfig;
    }

    public int[] getFpProperties() {
        return fpProperties;
    }

    public void setFpProperties(int[] fpProperties) {
        this.fpProperties = fpProperties;
    }

    public String getTablespaceName() {
        return tablespaceName;
    }

    public void setTablespaceName(String tablespaceName) {
        this.tablespaceName = tablespaceName;
    }

    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    public void setAbsoluteStereo(boolean absoluteStereo) {
        this.absoluteStereo = absoluteStereo;
    }
    
    public String getStorageClose() {
        return storageClose;
    }

    public void setStorageClose(String storageClose) {
        this.storageClose = storageClose;
    }

    public String getStructFpConfig() {
        return structFpConfig;
    }

    public void setStructFpConfig(String structFpConfig) {
        this.structFpConfig = structFpConfig;
    }

	public String[] getAutoCalcCts() {
		return autoCalcCts;
	}

	public void setAutoCalcCts(String[] autoCalcCts) {
		this.autoCalcCts = autoCalcCts;
	}
}
