/*
 * Holds settings shared by indexing procedures, on top of the table and index identity kept by
 * TableOpInfo: error handling mode, table partition, table type, a duplicate filtering bit set,
 * insert session count and a skip flag for automatic calculation. One constructor takes every
 * value explicitly and checks the insert session count. The other takes names from a
 * JCartIndexDescriptor and leaves partition and duplicate filtering at their defaults. Both turn
 * the raw haltOnBadFormat text into one of three mode strings via parseErrorHandlingOption.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Contains information for an indexing related procedure.
 */
public class IndexingInfo extends TableOpInfo {
    /**
     * No duplicate filtering.
     */
    public static final int DUPLICATE_FILTERING_NONE = 0;

    /**
     * Drop compounds that are equal to an already indexed compound.
     */
    public static final int DUPLICATE_FILTERING_ON = 1;

    /**
     * Unique-like duplicate filtering, effective together with
     * {@link #DUPLICATE_FILTERING_ON}.
     */
    public static final int DUPLICATE_FILTERING_EXCLUSIVE = 2;
    /**
     * Tautomer duplicate filtering.
     */
    public static final int DUPLICATE_FILTERING_TAUTOMER = 4;
    
    /**
     * These are the three values parseErrorHandlingOption can return, so errorHandlingMode holds
     * one of them once either constructor has finished.
     */
    public static final String ON_ERROR_FAIL_IMMEDIATELY =
        "true";
    public static final String ON_ERROR_FAIL_AT_COMPLETION =
        "false";
    public static final String ON_ERROR_FAIL_NEVER =
        "never";
    
    public static final String ERRMSG_INVALID_INSERT_SESSION_COUNT =
        "Currently the only valid value for insSessCnt is 1";

    /**
     * Store the partition.
     */
    private String tablePartition;
    private String errorHandlingMode;
    private String tableType;
    /**
     * Bit set built from the DUPLICATE_FILTERING_* constants, e.g. 1|2 = 3 for unique-like
     * filtering or 1|4 = 5 for tautomer filtering; stays 0 when the descriptor constructor is
     * used.
     */
    private int duplicateFiltering;
    private int insertSessionCount;
    /**
     * Protected so subclasses can assign it; it stays false unless a subclass does.
     */
    protected boolean skipAutoCalcCt;
    
    public IndexingInfo(
            String baseSchemaName, String baseTableName,
            String indexSchemaName, String indexName,
            String indexPartion, String indexTblName,
            int idxSubType, String jcpropTableName,
            UserInfo userInfo, int threadCount,
            String indexedColumnName, String tablePartition,
            String haltOnBadFormat, String subtype, int duplicateFiltering,
            int insertSessionCount) {

        super(baseSchemaName, baseTableName,
                indexSchemaName, indexName, indexPartion, indexedColumnName,
                indexTblName, idxSubType, jcpropTableName,
                userInfo, threadCount);

        /* Address on the fly error handling option */
        this.errorHandlingMode =
                parseErrorHandlingOption(haltOnBadFormat);

        this.tablePartition = tablePartition;
        this.tableType = subtype;
        this.duplicateFiltering = duplicateFiltering;
        this.insertSessionCount = insertSessionCount;
        
        // Validation runs after the super call and field assignments, but an out-of-range count
        // still throws before the object is returned. Only 0 and 1 pass; e.g. 2 or -1 give the
        // message with "(was 2)" or "(was -1)" appended.
        if(insertSessionCount > 1) {
            throw new IllegalArgumentException(ERRMSG_INVALID_INSERT_SESSION_COUNT+" (was "+insertSessionCount+")");
        } else if(insertSessionCount < 0) {
            throw new IllegalArgumentException(ERRMSG_INVALID_INSERT_SESSION_COUNT+" (was "+insertSessionCount+")");
        }
    }

    public IndexingInfo(JCartIndexDescriptor idesc, UserInfo userInfo,
                        int threadCount,
                        String haltOnBadFormat, String subtype,
                        int insertSessionCount) {
        super(idesc, userInfo, threadCount);

        /* Address on the fly error handling option */
        this.errorHandlingMode =
                parseErrorHandlingOption(haltOnBadFormat);

        // tablePartition stays null and duplicateFiltering 0, and insertSessionCount is stored
        // without the range check the other constructor applies.
        this.tableType = subtype;
        this.insertSessionCount = insertSessionCount;
    }

    /**
     * Interprets error handling option, defaults to On Error Fail Now.
     */
    public static String parseErrorHandlingOption(String haltOnBadFormat) {
        if(haltOnBadFormat == null) {
            return ON_ERROR_FAIL_IMMEDIATELY;
        } else {
            // Lower-casing makes matching case-insensitive, e.g. "Y" and "TRUE" both map to
            // ON_ERROR_FAIL_IMMEDIATELY and "NF" to ON_ERROR_FAIL_NEVER.
            String userInputLc = haltOnBadFormat.toLowerCase();
            if(userInputLc.equals("y")
                    || userInputLc.equals("true")
                    || userInputLc.equals("i")) {
                return ON_ERROR_FAIL_IMMEDIATELY;
            } else if(userInputLc.equals("n")
                        || userInputLc.equals("false")
                        || userInputLc.equals("c")) {
                return ON_ERROR_FAIL_AT_COMPLETION;
            } else if(userInputLc.equals("nf") || userInputLc.equals("never")) {
                return ON_ERROR_FAIL_NEVER;
            } else {
                // Any other text, including an empty string, is rejected; the message quotes the
                // original input, not the lower-cased copy.
                throw new IllegalArgumentException(
                    "Invalid option for haltOnBadFormat/haltOnError: "
                    + haltOnBadFormat);
            }
        }
    }

    public String getTablePartition() {
        return tablePartition;
    }

    public String getErrorHandlingMode() {
        return this.errorHandlingMode;
    }

    public String getTableType() {
        return this.tableType;
    }

    public int getDuplicateFiltering() {
        return this.duplicateFiltering;
    }

    public boolean isDuplicateFiltering() {
        // True when bit 1 is set, whatever the other bits are; e.g. 3 and 5 both count as
        // duplicate filtering.
        return (this.duplicateFiltering & DUPLICATE_FILTERING_ON) == DUPLICATE_FILTERING_ON;
    }

    public boolean isTautomerDuplicateFiltering() {
        return (this.duplicateFiltering & DUPLICATE_FILTERING_TAUTOMER) == DUPLICATE_FILTERING_TAUTOMER;
    }

    public boolean isUniqueLikeDuplicateFiltering() {
        // The exclusive bit only counts together with the on bit: 3 returns true, while 2 alone
        // returns false.
        if(isDuplicateFiltering()) {
            return (this.duplicateFiltering & DUPLICATE_FILTERING_EXCLUSIVE)
                   == DUPLICATE_FILTERING_EXCLUSIVE;
        } else {
            return false;
        }
    }

    /**
     * True if the automatic calculation should be skipped by the indexing procedure.
     */
    public boolean isSkipAutoCalcCt() {
        return skipAutoCalcCt;
    }

    /**
     * Defines how many sessions are used by Insert Worker (Inserter).
     *
     * Currently the only valid value is 1.
     */
    public int getInsertSessionCount() {
        return insertSessionCount;
    }

}
