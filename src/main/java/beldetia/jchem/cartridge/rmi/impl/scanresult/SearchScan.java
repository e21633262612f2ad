package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.interop.core.search.QueryHandler;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The hits of a structure search over an index, fetched by the client in chunks. The search
 * runs in its query handler; the first call waits for its end and returns all hits (the
 * search completes before it reports), later calls return an empty array.
 */
public class SearchScan extends TableScanBaseImpl {

    private static final Logger logger = Logger.getLogger(SearchScan.class.getName());

    private final QueryHandler queryHandler;
    /**
     * delivered and lastHits are written only under the lock of getNextHits0.
     */
    private boolean delivered;
    private int[] lastHits;

    /**
     * @param queryHandler a started query handler; the scan closes it when disposed
     */
    public SearchScan(QueryHandler queryHandler, SearchInfo searchInfo) throws IOException {
        super(searchInfo);
        this.queryHandler = queryHandler;
    }

    protected synchronized int[] getNextHits0() throws RemoteException {
        // After the single full delivery every call returns an empty array, which the client reads
        // as the end.
        if (delivered) {
            return new int[0];
        }
        try {
            lastHits = queryHandler.waitForResults();
            // Set only after waitForResults returns, so a failed wait lets the next call try
            // again.
            delivered = true;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(lastHits.length + " hit(s) of " + queryHandler);
            }
            return lastHits;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
    }

    @Override
    public Long getMemoryUsage() throws Exception {
        // Read once into a local because another thread may set the field meanwhile; 4 bytes per
        // int hit, e.g. 1000 hits report 4000.
        int[] h = lastHits;
        return Long.valueOf(h == null ? 0 : 4L * h.length);
    }

    /**
     * Closes the search's connection and unexports the scan.
     */
    @Override
    public void dispose() throws Exception {
        try {
            // A close failure is logged at WARNING and does not prevent the unexport.
            queryHandler.close();
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Closing the search failed", e);
            }
        } finally {
            super.dispose();
        }
    }
}
