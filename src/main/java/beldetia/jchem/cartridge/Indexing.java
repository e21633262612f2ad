package beldetia.jchem.cartridge;

import java.sql.SQLException;

/**
 * The database objects around a cartridge index table: the hash index, the update log table
 * and its sequence, and the table that logs the rows of a suspended or deferred index update.
 * Names are derived from the index table name; DDL goes through
 * {@link JcMetaDataFunctions#execDDLStatement(String)}.
 */
public final class Indexing {

    /** Suffix of the update log table (see JCartIndexDescriptor.getUpdateLogTableName). */
    public static final String UPDATE_LOG_SUFFIX = "_ULOG";
    /** Suffix of the sequence of the update log table. */
    public static final String UPDATE_LOG_SEQ_SUFFIX = "_ULSQ";
    /** Suffix of the cd_id sequence of an index table. */
    public static final String CD_ID_SEQ_SUFFIX = "_SQ";
    /** Suffix of the index on cd_hash. */
    public static final String HASH_INDEX_SUFFIX = "_HX";
    /** Suffix of the suspended update log table of an index (partition). */
    public static final String SUSP_UPDATE_SUFFIX = "_JCS";

    private Indexing() {
    }

    /**
     * Finishes a filled index table: the cd_id of later inserted rows comes from the table's
     * sequence, and cd_hash gets an index for duplicate and exact searches.
     */
    public static void completeIndexTable(JcMetaDataFunctions md, String idxTblQName)
            throws SQLException {
        // Rows inserted without a cd_id take the next value of the table's _SQ sequence. The
        // sequence is not created here and must already exist.
        md.execDDLStatement("ALTER TABLE " + idxTblQName + " MODIFY (cd_id NUMBER(10,0) DEFAULT "
            + idxTblQName + CD_ID_SEQ_SUFFIX + ".NEXTVAL)");
        createCdHashIndex(md, idxTblQName);
    }

    public static void createCdHashIndex(JcMetaDataFunctions md, String idxTblQName)
            throws SQLException {
        // The index name is the qualified table name plus _HX, so the index is in the table's
        // schema.
        md.execDDLStatement("CREATE INDEX " + idxTblQName + HASH_INDEX_SUFFIX + " ON "
            + idxTblQName + " (cd_hash)");
    }

    public static void removeCdHashIndex(JcMetaDataFunctions md, String idxTblQName)
            throws SQLException {
        // The name is derived exactly as in createCdHashIndex, so only that index is dropped.
        md.execDDLStatement("DROP INDEX " + idxTblQName + HASH_INDEX_SUFFIX);
    }

    /**
     * The update log table: one row per change of the index table, read by the structure
     * caches of the servers ({@code cache_id} names the cache that made the change).
     */
    public static void createUpdateLogTable(JcMetaDataFunctions md, String idxTblQName)
            throws SQLException {
        // update_info holds at most 120 characters and cache_id at most 32, and none of the three
        // may be null.
        md.execDDLStatement("CREATE TABLE " + idxTblQName + UPDATE_LOG_SUFFIX
            + " (update_id NUMBER(10,0) NOT NULL PRIMARY KEY,"
            + " update_info VARCHAR2(120) NOT NULL, cache_id VARCHAR2(32) NOT NULL)");
    }

    public static void createUpdateLogSequence(JcMetaDataFunctions md, String idxTblQName)
            throws SQLException {
        // The numbers start at 1 and grow by 1.
        md.execDDLStatement("CREATE SEQUENCE " + idxTblQName + UPDATE_LOG_SEQ_SUFFIX
            + " INCREMENT BY 1 START WITH 1");
    }

    /**
     * The table logging the base table rows whose indexing was deferred: the row
     * ({@code rid}), the kind of change ({@code dmltype}), the session that logged it and
     * whether the row turned out to be a duplicate.
     */
    public static void createIdxUpdateSuspendLogTable(JcMetaDataFunctions md, String schema,
            String idxName, String partition) throws SQLException {
        // The name comes from generateSuspUpdateTableQName, so creating the table and looking it
        // up agree.
        md.execDDLStatement("CREATE TABLE " + generateSuspUpdateTableQName(schema, idxName, partition)
            + " (rid VARCHAR2(64) NOT NULL, dmltype NUMBER(1,0) NOT NULL,"
            + " jcsessionid VARCHAR2(64), is_duplicate NUMBER(1,0) DEFAULT 0)");
    }

    /**
     * @return schema.index[_partition]_JCS
     */
    public static String generateSuspUpdateTableQName(String schema, String idxName,
            String partition) {
        String name = idxName;
        // A null or empty partition is left out. For example, S, IDX and P1 give "S.IDX_P1_JCS",
        // and without a schema "IDX_P1_JCS".
        if (partition != null && partition.length() > 0) {
            name = name + "_" + partition;
        }
        name = name + SUSP_UPDATE_SUFFIX;
        return schema == null || schema.length() == 0 ? name : schema + "." + name;
    }
}
