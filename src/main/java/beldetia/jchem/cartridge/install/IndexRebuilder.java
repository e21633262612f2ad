/*
 * Walks the JChem indexes that a Schema lists and picks out, one at a time, those that need an
 * upgrade rebuild, then runs ALTER INDEX ... REBUILD and reads auto-calculated columns. The
 * constructor takes the index list once as an iterator, so next() is a one-pass cursor: callers
 * loop on it until it returns null and call rebuildIndex for each result. Each descriptor is
 * loaded through a new ClientSideSession over the schema's connection.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexRebuilder {
    private static final Logger logger = Logger.getLogger(IndexRebuilder.class.getName());

    public static final int IDXREBUILD_NONE = 0;
    public static final int IDXREBUILD_ASK = 1;
    public static final int IDXREBUILD_ALL = 2;

    private Schema schema;
    private Iterator<String[]> idxIterator;

    public IndexRebuilder(Schema schema) throws Exception {
        this.schema = schema;
        idxIterator = schema.getJcIndexes(null).iterator();
    }

    /**
     * @return null if there are no more indexes
     */
    public IdxUpgradeInfo next() throws Exception {
        while (idxIterator.hasNext()) {
            String[] nextIdx = idxIterator.next();
            String idxSchema = nextIdx[0];
            String idxName = nextIdx[1];
            // Three-element entries carry a partition name; two-element entries are treated as
            // unpartitioned and get null.
            String idxPartName = nextIdx.length == 3 ? nextIdx[2] : null;
            if (logger.isLoggable(Level.FINE))
                logger.fine("idxSchema=" + idxSchema + ", idxName=" + idxName + ", idxPartName=" + idxPartName);
            JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(new ClientSideSession(schema.getConnection()), idxSchema, idxName, idxPartName);

            // subtype 1: fingerprint index
            if (idxDesc.getIdxSubType() == 1) {
                if (logger.isLoggable(Level.INFO))
                    logger.info(idxDesc.getIndexSchemaName() + "." + idxDesc.getIndexName() + " is of fingerprint subtype.");
            } else if (idxDesc.getIdxCompatibility() < 0) {
                return new IdxUpgradeInfo(idxDesc, true);
            } else if (idxDesc.getIdxCompatibility() == 0) {
                return new IdxUpgradeInfo(idxDesc, false);
            } else {
                if (logger.isLoggable(Level.INFO))
                    logger.info("Version of index data " + idxDesc.getIndexSchemaName() + "." + idxDesc.getIndexName() + " is newer than the current index version.");
            }
        }
        // Reached when the iterator runs out, including when every remaining index was skipped.
        return null;
    }

    /**
     * @param skipAutoCalcCt if true, the rebuild is run with the skipAutoCalcCt=y parameter
     */
    public void rebuildIndex(String idxName, String partitionName, boolean skipAutoCalcCt) throws SQLException {
        schema.reconnect();
        String partitionClause = partitionName == null ? "" : (" partition " + partitionName);
        // For example, idxName "S.IDX", partition "P1" and skipAutoCalcCt true give "alter index
        // S.IDX rebuild  partition P1 parameters('upgradeOnly=y,skipAutoCalcCt=y')".
        String sql = "alter index " + idxName + " rebuild " + partitionClause + " parameters('upgradeOnly=y" + (skipAutoCalcCt ? ",skipAutoCalcCt=y" : "") + "')";
        if (logger.isLoggable(Level.INFO))
            logger.info(sql + "...");
        schema.executeSql(sql);
    }

    /**
     * Returns the first column of each row from the jctf_autocalccts table function for the
     * descriptor's schema, index and partition; no rows give an empty list.
     */
    public List<String> getAutoCalcCts(JCartIndexDescriptor idxDesc) throws SQLException {
        ArrayList<String> l = new ArrayList<String>();
        String sql = "select * from TABLE(jchem_core_pkg.jctf_autocalccts(?, ?, ?))";
        PreparedStatement stmt = schema.getConnection().prepareStatement(sql);
        try {
            stmt.setString(1, idxDesc.getIndexSchemaName());
            stmt.setString(2, idxDesc.getIndexName());
            stmt.setString(3, idxDesc.getIndexPartitionName());
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                l.add(rs.getString(1));
            }
        } finally {
            // Closing the statement in finally also releases its result set, even when the query
            // or a read throws.
            stmt.close();
        }
        return l;
    }
}
