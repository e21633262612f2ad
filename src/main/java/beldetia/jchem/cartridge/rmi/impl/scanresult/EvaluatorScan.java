/*
 * Scans every row of the index with a background evaluation, then hands out the hit ids chunk by
 * chunk. The constructor opens one connection of the call's user and queries cd_id and
 * cd_structure. It then starts a hit finder controller whose producer reads the shared result set
 * one row at a time. getNextHits0 pulls chunks from that controller. dispose stops the controller
 * and then closes the result set, statement and connection. If the constructor fails, it closes
 * whatever it had opened and disposes the task before rethrowing.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.DatabaseTools;
import beldetia.util.hitfinder.HitFinderController;
import beldetia.util.hitfinder.HitFinderFactory;
import beldetia.util.hitfinder.HitFinderInput;
import beldetia.util.hitfinder.HitFinderInputProducer;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Evaluates a predicate (Chemical Terms or user defined function) for every structure of an
 * index in background threads; the client fetches the cd_ids of the hits in chunks.
 * The structures are read from the index table (for a JChem table index, the table itself).
 */
public class EvaluatorScan extends TableScanBaseImpl {

    private static final Logger logger = Logger.getLogger(EvaluatorScan.class.getName());

    private final int chunkSize;
    private final Connection conn;
    private final PreparedStatement ps;
    private final ResultSet rs;
    private final HitFinderController<String> controller;

    public EvaluatorScan(TableScanInfo info, HitFinderFactory<String> hitFinderFactory,
            int chunkSize) throws Exception {
        super(info);
        this.chunkSize = chunkSize;
        // A null index table name means a JChem table index, whose rows are read from the table
        // itself.
        String table = info.getIndexTableQName() == null
            ? info.getTableQName() : info.getIndexTableQName();
        conn = JCartConnectionManager.getInstance().getConnection(info.getUserInfo());
        try {
            ps = conn.prepareStatement("SELECT cd_id, cd_structure FROM " + table);
            rs = ps.executeQuery();
        } catch (Exception e) {
            // The base constructor has already exported the scan and listed it as a task, so a
            // failed query must undo that as well as close the connection.
            try {
                conn.close();
            } finally {
                super.dispose();
            }
            throw e;
        }
        // A positive count from the info wins; for example 0 or -1 falls back to the configured
        // search threads per call.
        int threads = info.getThreadCount() > 0 ? info.getThreadCount()
            : JccConfig.getInstance().getJcSearchThreadsPerCall();
        try {
            controller = new HitFinderController<String>(threads, new HitFinderInputProducer<String>() {
                // Returning null tells the controller that the rows are exhausted.
                public HitFinderInput<String> getNextInput() throws Exception {
                    if (!rs.next()) {
                        return null;
                    }
                    // Column 2 is cd_structure; a null value is passed on as a null structure
                    // instead of failing.
                    byte[] s = DatabaseTools.readBytes(rs, 2);
                    return new HitFinderInput<String>(rs.getInt(1),
                        s == null ? null : new String(s, StandardCharsets.UTF_8));
                }
            }, hitFinderFactory);
            controller.start();
        } catch (Exception e) {
            try {
                rs.close();
                ps.close();
            } finally {
                try {
                    conn.close();
                } finally {
                    super.dispose();
                }
            }
            throw e;
        }
    }

    /**
     * Waits for a chunk of hits; the last chunk may be shorter, then empty arrays follow.
     */
    protected int[] getNextHits0() throws RemoteException {
        try {
            // chunkSize bounds each array returned.
            return controller.getAvailableNewHits(chunkSize);
        } catch (Exception e) {
            // Some exceptions have no message, so their toString is sent instead.
            throw new RemoteException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
    }

    /**
     * Stops the evaluation, closes the structure reader and unexports the scan.
     */
    @Override
    public void dispose() throws Exception {
        try {
            // A failure to stop is only logged, so the finally block still releases the database
            // resources and unexports the scan.
            controller.stop();
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "scan stopped with", e);
            }
        } finally {
            try {
                rs.close();
                ps.close();
            } finally {
                conn.close();
                super.dispose();
            }
        }
    }
}
