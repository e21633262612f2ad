/*
 * Carries the options for rebuilding an existing index. Table and index names are read from a
 * JCartIndexDescriptor through the IndexingInfo chain, and tableSpace, storage and a flag to skip
 * recalculation are added, all read-only once set.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Contains information about index rebuild operation.
 */
public class IndexRebuildInfo extends IndexingInfo {
    private String tableSpace;
    private String storage;
    private boolean skipRecalculation;

    public IndexRebuildInfo(JCartIndexDescriptor idesc,
                            UserInfo userInfo, int threadCount,
                            String haltOnBadFormat,
                            String subtype, int insertSessionCount,
                            String tableSpace, String storage,
                            boolean skipRecalculation, boolean skipAutoCalcCt) {
        super(idesc, userInfo, threadCount, haltOnBadFormat, subtype, insertSessionCount);
        this.tableSpace = tableSpace;
        this.storage = storage;
        this.skipRecalculation = skipRecalculation;
        // skipAutoCalcCt is a protected field of IndexingInfo; this constructor is the only shown
        // place that sets it, and isSkipAutoCalcCt reads it.
        this.skipAutoCalcCt = skipAutoCalcCt;
    }

    public String getTableSpace() {
        return tableSpace;
    }

    public String getStorage() {
        return storage;
    }

    public boolean isSkipRecalculation() {
        return skipRecalculation;
    }
}
