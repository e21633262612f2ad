/*
 * Rebuilds an existing molecular index in place, as a JCartIndexCreate subclass whose _execute
 * reuses the inherited buildIndex. A run can empty the index data first, then applies a new
 * tablespace or storage clause, fills in missing index properties and stamps the table version. It
 * then migrates the index table's columns and the update log table and, unless recalculation is
 * skipped, refills the index and its md data tables. Each helper reloads the index descriptor or
 * works through the inherited ch, dbSession and metaData, and the run ends with one commit on ch's
 * connection.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.IndexTableColSuppport;
import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.IndexRebuildInfo;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A molecular index rebuild operation.
 */
public class JCartIndexRebuild extends JCartIndexCreate {

    private static final Logger logger =
            Logger.getLogger(JCartIndexRebuild.class.getName());

    /**
     * Same object as the one handed to super, kept with its rebuild type so that the
     * skip-recalculation flag, tablespace and storage settings stay reachable.
     */
    private IndexRebuildInfo iri;

    /**
     * Constructor.
     *
     * @param ii IndexRebuildInfo instance
     */
    public JCartIndexRebuild(IndexRebuildInfo ii) {
        super(ii);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("IndexRebuildInfo: " + ii.toString());
        }
        this.iri = ii;
    }

    /**
     * Executes the index rebuild
     *
     * @throws Exception if some expcetion occurs
     */
    @Override
    protected void _execute() throws Exception {

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("BEGIN");
        }

        // When true, the existing index rows are neither truncated nor recalculated, and only the
        // structural and property steps below run.
        boolean skipRecalc = iri.isSkipRecalculation();

        // Truncation comes before any structural change, so the later buildIndex starts from empty
        // md, index and update log tables.
        if (!skipRecalc) {
            JCartIndexDescriptor idxDesc =
                    JCartIndexDescriptor.get(dbSession, iri);
            JCartIndexTruncate.truncateAll(ch, idxDesc);
        }

        //alter index table if necessary
        alterIdxTableMaybe(iri);

        // Runs before the version stamp below and only writes properties that are still absent.
        addNewProperties(iri);

        // Unlike addNewProperties, this overwrites the version property with the current table
        // version every time.
        metaData.setJChemPropertyForIndex(iri.getJcpropTableName(),
                iri.getIndexTableQName(), false, "version",
                String.valueOf(VersionInfo.JCHEM_TABLE_VERSION));

        //Migrate index table by adding or playing with columns if necessary
        updateIndexTableStructure(ch);

        // Both column migrations run even when recalculation is skipped.
        updateLogTableStructure(ch);

        if (!skipRecalc) {
            // buildIndex runs while the cd hash index is removed. If buildIndex throws,
            // createCdHashIndex is not reached and the exception leaves _execute with the hash
            // index still absent.
            Indexing.removeCdHashIndex(metaData, iri.getIndexTableQName());
            buildIndex(ch);
            Indexing.createCdHashIndex(metaData, iri.getIndexTableQName());

            // Runs after buildIndex, so the md data is regenerated for the freshly built index.
            regenerateMdData(ch);
        }

        // The validity timestamp is reset on every rebuild, including runs that skip
        // recalculation.
        DatabaseProperties dbProps = new DatabaseProperties(ch, true);
        TableInfo.resetTableValidityTimestamp(dbProps, iri.getIndexTableQName(),
            true);
        
        // Single commit, reached only after every earlier step has succeeded; an exception in any
        // step leaves it unreached.
        ch.getConnection().commit();
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("END");
        }

    }

    /**
     * Collects the name of each md entry of a freshly loaded descriptor and hands all names to
     * MdDescManager.generateStoreMdData in one call.
     */
    private void regenerateMdData(ConnectionHandler conh) throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("BEGIN");
        }
        JCartIndexDescriptor idxDesc =
                JCartIndexDescriptor.get(dbSession, iri);
        MdMetaData[] mdMetaDataArray = idxDesc.getMdMetaData(); 

        // An index without md entries needs no regeneration, so the generator is never called with
        // an empty name array.
        if (mdMetaDataArray.length == 0) {
            return;
        } 


        String[] mdNames = new String[mdMetaDataArray.length]; 
        for (int i=0; i<mdMetaDataArray.length; i++) {
            MdMetaData mdmd = mdMetaDataArray[i];
            mdNames[i] = mdmd.name;
        } 
        MdDescManager.generateStoreMdData(conh, iri, mdNames);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("END");
        }
        
    }

    /**
     * Overridden with an empty body, so the inherited recreateSequence step has no effect during a
     * rebuild.
     */
    @Override
    protected void recreateSequence() {
    }


    /**
     * Fills in index properties that an older index may lack. For each name/default pair the
     * stored value is read, and the default is written only when that read returns null. For
     * example, a stored duplicateFiltering of true is left as it is, while a missing one becomes
     * false.
     */
    private void addNewProperties(IndexRebuildInfo ii) throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("BEGIN");
        }
        // JChemVersion takes the current JChem version, ctVersion and mdVersion take the table
        // version, and the three filtering flags default to false.
        String[][] newProps = {
            {"JChemVersion",
             VersionInfo.JCHEM_VERSION},
            {"ctVersion",
             VersionInfo.JCHEM_TABLE_VERSION + ""},
            {"mdVersion",
             VersionInfo.JCHEM_TABLE_VERSION + ""},
            {"duplicateFiltering", "false"},
            {"tautomerDuplicateFiltering", "false"},
            {"exclusiveDuplicateFiltering", "false"}
        };
        for (int i = 0; i < newProps.length; i++) {
            String pn = newProps[i][0];

            String pv = metaData.getJChemPropertyForIndex(ii.
                    getJcpropTableName(), ii.
                    getIndexTableQName(), false, pn);
            if (pv == null) {
                pv = newProps[i][1];
                metaData.setJChemPropertyForIndex(ii.getJcpropTableName(),
                                                  ii.getIndexTableQName(),
                                                  false, pn, pv);
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("END");
        }

    }

    /**
     * Builds one ALTER TABLE from the optional tablespace and storage settings and runs it only
     * when at least one is set. With tablespace USERS and no storage the statement is "alter table
     * <qname> MOVE TABLESPACE USERS". With both null nothing runs, and no index is rebuilt.
     */
    private void alterIdxTableMaybe(IndexRebuildInfo indexRebuildInfo) throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("BEGIN");
        }
        //build up statement to alter index table
        String stmt;
        stmt = "alter table " + indexRebuildInfo.getIndexTableQName();
        boolean doAlterTable = false;
        if (indexRebuildInfo.getTableSpace() != null) {
            stmt += " MOVE TABLESPACE " + indexRebuildInfo.getTableSpace();
            doAlterTable = true;
        }
        if (indexRebuildInfo.getStorage() != null) {
            stmt += " STORAGE (" + indexRebuildInfo.getStorage() + ")";
            doAlterTable = true;
        }
        if (doAlterTable) {
            //execute statement to alter index table
            PreparedStatement ps = dbSession.prepareStatementNoCache(stmt);
            try {
                ps.execute();
            } finally {
                ps.close();
            }
            //rebuild indexes on index table
            ResultSet rset = null;
            // After a table MOVE, Oracle marks the table's indexes unusable, so each index this
            // query returns is rebuilt with ALTER INDEX ... REBUILD. The rebuild also runs when
            // only a storage clause was applied.
            stmt = "SELECT index_name FROM user_indexes WHERE table_owner = ? " +
                    "AND table_name = ?";
            ps = dbSession.prepareStatement(stmt);
            try {
                // Both bind values are upper-cased to match the upper-case names Oracle stores for
                // unquoted identifiers.
                ps.setString(1, indexRebuildInfo.getIndexSchemaName().
                             toUpperCase());
                ps.setString(2, indexRebuildInfo.getIndexName().toUpperCase());
                rset = ps.executeQuery();
                while (rset.next()) {
                    String stmt1 = "ALTER INDEX " + rset.getString(1) + " REBUILD";
                    PreparedStatement ps1 = dbSession.prepareStatementNoCache(stmt1);
                    try {
                        ps1.execute();
                    } finally {
                        ps1.close();
                    }
                }
            } finally {
                // Closes the result set and the query statement even when one of the rebuilds
                // fails.
                dbSession.close(rset, ps);
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("END");
        }
    }

    /**
     * Migrates the index table's miscellaneous columns to the definitions expected for its table
     * type. Each expected descriptor not equal to any actual one is added, and an actual column
     * with the same name is dropped first. All drops go in one ALTER TABLE ... DROP before one
     * ALTER TABLE ... ADD, so a redefined column's name is free again when it is re-added, and its
     * old data is lost.
     */
    private void updateIndexTableStructure(ConnectionHandler ch) throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("BEGIN");
        }
        JCartIndexDescriptor idesc = JCartIndexDescriptor
                .get(new ClientSideSession(ch.getConnection()), iri);
        ArrayList actualColDefList = IndexTableColSuppport.getActualColDefList(idesc);

        // The stored table type selects which set of miscellaneous column definitions applies.
        int tableType = metaData.getTableType(idesc.getJcptName(),
                                              idesc.getIdxTableQName(), false);
        IndexTableColSuppport.ColumnDescriptor[] newColDefs =
                IndexTableColSuppport.getMiscColumnDefs(tableType);

        StringBuffer dropClauses = new StringBuffer();
        StringBuffer addClauses = new StringBuffer();
        for (int i = 0; i < newColDefs.length; i++) {
            IndexTableColSuppport.ColumnDescriptor newColDef = newColDefs[i];
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Processing coldef: " + newColDef);
            }

            // contains relies on ColumnDescriptor equality, so a column whose name matches but
            // whose definition differs counts as missing.
            if (!actualColDefList.contains(newColDef)) {
                if (colDefChanging(newColDef, actualColDefList)) {
                    //drop col if it is exists yet
                    if (dropClauses.length() > 0) {
                        dropClauses.append(",");
                    }
                    // Example: with expected defs A and B, where A exists under another definition
                    // and B is absent, dropClauses becomes "A" and addClauses holds both
                    // definitions, comma-separated.
                    dropClauses.append(newColDef.colName);
                }
                if (addClauses.length() > 0) {
                    addClauses.append(",");
                }
                addClauses.append(newColDef.toString());
            }
        }
        //Drop changing columns
        if (dropClauses.length() > 0) {
            // The drop must run before the add; in the other order the add would name a column
            // that still exists.
            String sql = "alter table " + idesc.getIdxTableQName() +
                         " drop (" + dropClauses.toString() + ")";
            if (logger.isLoggable(Level.FINE)) {
                logger.finest("Executing \"" + sql + "\"");
            }
            metaData.execDDLStatement(sql);
        }

        //Add non existing columns
        if (addClauses.length() > 0) {
            String sql = "alter table " + idesc.getIdxTableQName() +
                         " add (" + addClauses.toString() + ")";
            if (logger.isLoggable(Level.FINE)) {
                logger.finest("Executing \"" + sql + "\"");
            }
            metaData.execDDLStatement(sql);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("END");
        }

    }

    //Determines if a columnspec is changing by comparing it with the actual columndefs
    private boolean colDefChanging(IndexTableColSuppport.ColumnDescriptor newColDef,
                                   ArrayList actualColDefList) {
        // Returns true on the first actual column whose name equals the new column's name exactly,
        // case included, and false when no actual column shares the name.
        Iterator iterator = actualColDefList.iterator();
        while (iterator.hasNext()) {
            IndexTableColSuppport.ColumnDescriptor cd =
                    (IndexTableColSuppport.ColumnDescriptor) iterator.next();
            if (cd.colName.equals(newColDef.colName)) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Column definition changed: actual: " + cd +
                           ", new: " + newColDef);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Add a VARCHAR(32) "cache_id" column to the update table
     */
    private void updateLogTableStructure(ConnectionHandler ch) throws Exception {
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get(
                new ClientSideSession(ch.getConnection()), iri);
        ArrayList<String> existingColNames = IndexTableColSuppport.
                getExistingColNames(idesc, true);
        // The name is upper-cased before the lookup to match names held in upper case. The column
        // is added only when absent, so repeated rebuilds leave an existing cache_id column
        // untouched.
        if (!existingColNames.contains("cache_id".toUpperCase())) {
            metaData.execDDLStatement("alter table " +
                                      idesc.getUpdateLogTableName() +
                                      " add (" + "cache_id" +
                                      " varchar2(" + 32 + "))");
        }
    }

}
