/*
 * Finds index-table rows whose cd_hash equals the query's hash, confirms each candidate, and hands
 * back the confirmed cd_id values in chunks through the TableScan interface. The constructor fixes
 * the query form and the limits, and looks up the MolSearch remote server. On its first call
 * getNextHits runs the hash query, then advances the same open ResultSet on each later call, so
 * callers keep calling until null comes back and then call dispose to close the statements. A
 * candidate is confirmed either by exact equality of its stored cd_smiles with the query SMILES or
 * by a molSearch.search call, which fetches the stored structure first when cd_smiles is null.
 */
package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.rmi.MolSearch;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;
import beldetia.util.IntArray;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Local implementation on the server side.
 */
public class LocalPerfectSearchResult implements TableScan {
    private static final JCartLogger logger = JCartLogger.getLogger(LocalPerfectSearchResult.class);
    private JCartIndexDescriptor idxDescriptor;
    /**
     * <code>true</code>, if the query is given as a SMILES string.
     */
    private boolean queryAsCdSmiles;
    private String generTautomer;
    private String options;
    private int maxHitCount;

    private PreparedStatement psTargetsByCdHash;
    /**
     * The query is in a connection table or SMILES string.
     */
    private String query;
    private ResultSet rsTargetsByCdHash = null;

    private PreparedStatement psTargetsByCdId;
    /**
     * The next N number of hits is collected during a single remote call.
     */
    private int chunkSize = 100;
    private int totalHitCount;
    private MolSearch molSearch;
    /**
     * The hash code of the canonical SMILES string of the query molecule.
     */
    private int cdHashCode;
    private boolean done;
    private int hashCodeMatchCount, uniqueSmilesMatchCount, abasMatchCount;

    /**
     * A non-null querySmiles becomes the query and queryStructure is then unused, but
     * queryStructure must still be non-null. Options can override chunkSize through the
     * "earlyResults" key and maxHitCount through "maxHitCount"; otherwise the defaults are 100 and
     * the passed value.
     */
    public LocalPerfectSearchResult(JCartIndexDescriptor idxDescriptor, String queryStructure, String querySmiles, int maxHitCount,
                        String generTautomer, String options, int cdHashCode) throws Exception {
        this.idxDescriptor = idxDescriptor;
        this.cdHashCode = cdHashCode;
        this.generTautomer = generTautomer;
        this.options = options;
        this.maxHitCount = maxHitCount;
        if (queryStructure == null)
            throw new IllegalArgumentException("queryStructure should not be null");

        queryAsCdSmiles = true;
        query = querySmiles;
        if (querySmiles == null) {
            query = queryStructure;
            queryAsCdSmiles = false;
        }
        if (options != null) {
            CxOptions jcOptions = new CxOptions(options);
            chunkSize = jcOptions.getIntValue("earlyResults", chunkSize);
            this.maxHitCount = jcOptions.getIntValue("maxHitCount", this.maxHitCount);
        }
        
        // The remote search server is looked up once, and every confirmation made by this result
        // object goes through it.
        molSearch = (MolSearch)RmiDirectory.instance().getServer("MolSearchServer");
    }

    /**
     * The hash parameter is bound here from cdHashCode, which is fixed at construction, so one
     * execution serves all chunks.
     */
    private PreparedStatement createPsTargetsByCdHash() throws SQLException {
        StringBuffer stmt = new StringBuffer("");
        stmt.append("select cd_id, cd_smiles from ");
        stmt.append(idxDescriptor.getIdxTableQName());
        stmt.append(" where cd_hash = ?");
        PreparedStatement psTargetsByCdHash =
                        JavaStoredProcSession.instance().prepareStatement(stmt.toString());
        psTargetsByCdHash.setInt(1, cdHashCode);
        return psTargetsByCdHash;
    }

    /**
     * Reads the current row of rsTargetsByCdHash, so it is only valid after next() has returned
     * true. It returns the row's cd_id on a match and -1 otherwise. The three counters are only
     * reported in the debug log of dispose.
     */
    private int isMatch() throws Exception {
        hashCodeMatchCount++;
        int id  = rsTargetsByCdHash.getInt(1);
        String smiles = rsTargetsByCdHash.getString(2);
        // This fast path skips the remote search, and it applies only when the query itself is a
        // SMILES string.
        if (queryAsCdSmiles && query.equals(smiles)) {
            uniqueSmilesMatchCount++;
            return id;
        }

        String target = smiles;
        boolean targetStdrNeeded = false;
        // With no stored SMILES the raw structure is read by cd_id and decoded as US-ASCII, and
        // the target is flagged as needing standardization. A missing row raises a
        // RuntimeException.
        if (smiles == null) {
            targetStdrNeeded = true;
            // Prepared on first need and reused for every later candidate row.
            if (psTargetsByCdId == null)
                psTargetsByCdId =
                        JavaStoredProcSession.instance().prepareStatement(
                                    createSqlForGettingTargetByCdId());
            psTargetsByCdId.setInt(1, id);
            ResultSet rsTargets = psTargetsByCdId.executeQuery();
            try {
                if (rsTargets.next()) {
                    byte[] targetCdStructure = JFunctions.readBytes(rsTargets, 1);
                    target = new String(targetCdStructure, "US-ASCII");
                } else {
                    throw new RuntimeException("No such cd_id found by " + 
                                    createSqlForGettingTargetByCdId() + ": " + id);
                }
            } catch(Throwable e) {
                throw e;
            }
        }
        
        if (generTautomer != null)
            query = generTautomer;
        // The "t:p" default is written back into the field, so later rows reuse it.
        if (options == null)
            options = "t:p";
        // The remote call compares the encoded query and target under the index's standardizer
        // configuration and its absolute-stereo and tautomer-chirality settings. A true result
        // counts as a match.
        boolean isMatching = molSearch.search(idxDescriptor.getTableType(), -1,
                        JFunctions.encodeDbString(query),
                        idxDescriptor.getStandardizerConfig(),
                        !queryAsCdSmiles, false, options,
                        idxDescriptor.isAbsoluteStereo(null),
                        JFunctions.encodeDbString(target),
                        targetStdrNeeded, generTautomer != null,
                        idxDescriptor.isProtectTautomerChirality());
        if (isMatching) {
            abasMatchCount++;
            return id;
        }
        return -1;
    }

    /**
     * For JChem tables the structure is read from cd_structure in the index table. Otherwise the
     * base table is joined to the index table on rowid = rid, and the user structure column is
     * read.
     */
    private String createSqlForGettingTargetByCdId() {
        StringBuffer stmt = new StringBuffer("");
        if (idxDescriptor.isJChemTable()) {
            stmt.append("select cd_structure from ");
            stmt.append(idxDescriptor.getIdxTableQName());
            stmt.append(" where cd_id = ?");
        } else {
            String baseTableQName = idxDescriptor.getBaseTableSchema() + "." +
                                    idxDescriptor.getBaseTableName();
            stmt.append("select ").append(idxDescriptor.getColName());
            stmt.append(" from ");
            stmt.append(baseTableQName).append(" bt, ");
            stmt.append(idxDescriptor.getIdxTableQName()).append(" it ");
            stmt.append(" where bt.rowid = it.rid and it.cd_id = ?");
        }
        return stmt.toString();
    }

    /**
     * Returns <code>null</code> when there are no more hits
     * otherwise a set of hits (row identifiers) at least 1.
     */
    public int[] getNextHits() throws RemoteException {
        try {
            return getNextHitsUc();
        } catch(Throwable throwable) {
            throw new RemoteException("Error while getting the next hits", throwable);
        }
    }

    /**
     * Example with chunkSize 100 and maxHitCount 200: the first and second calls each return 100
     * ids and leave done false. On the third call the loop stops at once, the empty chunk sets
     * done, and null is returned.
     */
    private int[] getNextHitsUc() throws Exception {
        if (done)
            return null;
        
        if (psTargetsByCdHash  == null) {
            psTargetsByCdHash = createPsTargetsByCdHash();
            rsTargetsByCdHash = psTargetsByCdHash.executeQuery();
        }
        
        IntArray ia = new IntArray();
        while (!done && totalHitCount < maxHitCount && ia.size() < chunkSize &&
                        rsTargetsByCdHash.next()) {
            int id  = isMatch();
            if (id > 0) {
                ia.add(id);
                totalHitCount++;
            }
        }
        
        // A short chunk means the rows or the hit limit ran out. A full chunk leaves done false,
        // so the next call may find nothing and return null.
        if (ia.size() < chunkSize) {
            done = true;
            if (ia.size() == 0)
                return null;
        }
            
        return ia.toArray();
    }

    /**
     * Both statements are handed to the session's close. psTargetsByCdId is still null if every
     * candidate had stored SMILES. Failures are rethrown carrying only the message.
     */
    public void dispose() throws RemoteException {
        try {
            JavaStoredProcSession.instance().close(rsTargetsByCdHash, psTargetsByCdHash);
            JavaStoredProcSession.instance().close(null, psTargetsByCdId);
            if (logger.isDebugEnabled())
                logger.debug("hashCodeMatchCount=" + hashCodeMatchCount +
                             ", uniqueSmilesMatchCount=" + uniqueSmilesMatchCount +
                             ", abasMatchCount=" + abasMatchCount);
        } catch(Throwable throwable){
            throw new RuntimeException(throwable.getMessage());
        }
    }

    public String getDescription() {
    	throw new UnsupportedOperationException();
    }

    public Long getMemoryUsage() {
    	throw new UnsupportedOperationException();
    }
}
