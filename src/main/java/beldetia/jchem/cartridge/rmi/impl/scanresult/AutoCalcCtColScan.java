/*
 * Scans an index table on a background reader and hands matching cd_id values to the caller in
 * chunks. The reader is submitted to the work unit manager at construction. It opens its own
 * connection, selects cd_id and the chemical-term column, and adds each id whose non-null value
 * parses to a number satisfying the cardinal predicate to a shared IntArray. getNextHits0 blocks
 * on that array until a chunk is full or the reader is done, then drains it. Failure reaches the
 * consumer through error and completion through done. dispose closes the result set, statement and
 * connection under the scan's lock.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.jctable.ColumnTypeHandler;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.util.CardinalPredicat;
import beldetia.util.IntArray;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoCalcCtColScan extends TableScanBaseImpl {
    private static Logger logger =
            Logger.getLogger(AutoCalcCtColScan.class.getName());

    private Connection conn;

    private PreparedStatement pstmt;

    private ResultSet rs;
    
    private int chunkSize;

    private EvalChemTermInfo evalCtInfo;

    private String ctColName;
    
    private CardinalPredicat cardinalPredicat;

    /**
     * Shared buffer of matching ids; its own monitor guards it and done, and is what the reader
     * notifies and the consumer waits on.
     */
    private IntArray results = new IntArray();

    /**
     * Written by the reader thread and read by checkError on the caller's thread.
     */
    private volatile Throwable error;

    /**
     * Set only inside the reader's finally block while holding the results lock, so it becomes
     * true on success and failure alike and wakes a waiting consumer.
     */
    private boolean done;

    /**
     * Read and written only while holding the lock on this scan.
     */
    private boolean disposed;


    public AutoCalcCtColScan(int chunkSize,
                            EvalChemTermInfo evalCtInfo, String ctColName)
        throws Exception
    {
        super (evalCtInfo);
        this.chunkSize = chunkSize;
        this.evalCtInfo = evalCtInfo;
        this.ctColName = ctColName;

        init(evalCtInfo.getIndexTableQName());
    }
    

    private void init(String idxTableQName)
        throws Exception
    {
        this.cardinalPredicat = new CardinalPredicat(evalCtInfo.getPredicateInfo());
        
        // The constructor returns before any row is read, so the first getNextHits0 call may block
        // until the reader fills a chunk.
        WorkUnitManager.getInstance().submit(new AutoCalcCtColReader());    
    }
    
    public synchronized void dispose()
        throws Exception
    {
        // Set first so that a reader which has not yet opened its connection sees it and returns
        // without opening one; the nested finally blocks still close conn if closing rs or pstmt
        // throws.
        disposed = true;
        try {
            super.dispose();
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            }
            finally {
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }
            }
        }
        finally {
            if (conn != null) {
                conn.close();
                conn = null;
            }
        }
    }

    
    protected int[] getNextHits0()
       throws RemoteException
    {
        int[] nextHits = null;

        synchronized (results) {
            // For example, with chunkSize 100 and a reader that adds 40 ids and finishes, done
            // ends the wait and 40 ids are returned; later calls return empty arrays because done
            // stays true.
            while (results.size() < chunkSize && !done) {
                try {
                    results.wait();
                }
                catch (InterruptedException ignore) {
                   if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Interrupted", ignore);
                    }
                }
            }

            // Runs before draining, so ids gathered before a reader failure are not returned.
            checkError();

            nextHits = results.toArray();
            results.clear();
        }
        
        return nextHits;
    }
    
    
    private void checkError()
        throws RemoteException
    {
        if (error != null) {
            try {
                dispose();
            }               
            catch (Throwable disposeFailure) {                    
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error", disposeFailure);
                }
            }
        
            // only the message of the reader's error is passed to the caller
            throw new RemoteException(error.getMessage());
        }
    }  


    private class AutoCalcCtColReader implements Callable<Object> {
        private DbSession dbSession;

        public Object call()
            throws Exception
        {
            try {
                // Holding the scan's lock makes the disposed check and the assignment of conn and
                // pstmt atomic with respect to dispose, which either sees them and closes them or
                // makes this reader return.
                synchronized (AutoCalcCtColScan.this) {
                    if (disposed) {
                        return null;
                    }
                    conn = JCartConnectionManager.getInstance()
                        .getConnection(evalCtInfo.getUserInfo());
                    dbSession = new ClientSideSession(conn);
                
                    pstmt = conn.prepareStatement("select cd_id, " + ctColName
                                        + " from " + evalCtInfo.getIndexTableQName());
                }

                rs = pstmt.executeQuery();
                
                int cdId = getNextHit();
                while (cdId > -1) {
                    synchronized (results) {
                        results.add(cdId);
                        if (results.size() >= chunkSize) {
                            // Notifies once the chunk size is reached and again on each later add
                            // while the buffer is still that full.
                            results.notify();
                        }
                    }
    
                    cdId = getNextHit();
                }
            }
            catch (Throwable throwable) {
                // Catches any Throwable, including a NumberFormatException from isHit, so the
                // consumer sees it as a RemoteException.
                error = throwable;
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error", throwable);
                }
            }
            finally {
                synchronized (results) {
                    done = true;
                    results.notify();
                }
            }
            return null;
        }

        private int getNextHit()
            throws Exception
        {
            // Skips rows whose value is null or fails the predicate; -1 means the result set is
            // exhausted and ends the reader loop.
            int cdId = -1;
            while (rs.next()) {
                int cid = rs.getInt(1);
                String idxTableQName = evalCtInfo.getIndexTableQName();
                String value = ColumnTypeHandler.getValue(dbSession,
                                        idxTableQName,
                                        evalCtInfo.getJcpropTableName(),
                                        evalCtInfo.isJChemTable(),
                                        ctColName,
                                        rs, 2);
                if (value != null && isHit(value)) {
                    cdId = cid;
                    break;
                }
            }

            return cdId;
        }

        private boolean isHit(String value)
        {
            // Non-numeric text makes parseDouble throw, which ends the whole scan through the
            // reader's catch.
            return cardinalPredicat.isMatching(Double.parseDouble(value));
        }
    }

}
