package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;
import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * A scan over the rows of an index whose hits a client fetches in chunks. Like a remote task
 * it is exported on the server's service port when created and listed among the server's
 * tasks until disposed; subclasses may release resources that throw any exception on
 * dispose. Subclasses deliver the hits in {@link #getNextHits0()}.
 */
public abstract class TableScanBaseImpl extends Task implements TableScan {

    private final TableScanInfo scanInfo;
    /**
     * Volatile so a thread listing the tasks reads the latest count.
     */
    private volatile long hitsReturned;

    protected TableScanBaseImpl(TableScanInfo scanInfo) throws IOException {
        // A scan without user info is listed with a null user name.
        super(scanInfo.getUserInfo() == null ? null : scanInfo.getUserInfo().getUserName(),
            "Scan of " + scanInfo.getIndexTableQName() + " (" + scanInfo.getPredicateInfo() + ")");
        this.scanInfo = scanInfo;
        try {
            // If the export fails, the scan is removed with dispose0 before the exception leaves,
            // because no caller gets the object to dispose.
            UnicastRemoteObject.exportObject(this, JccConfig.getInstance().getExportPort());
        } catch (RemoteException e) {
            dispose0();
            throw e;
        }
    }

    /**
     * @return the next hits; an empty array once the scan is exhausted
     */
    public int[] getNextHits() throws RemoteException {
        int[] hits = getNextHits0();
        // A null from a subclass is passed on and adds nothing to the count.
        if (hits != null) {
            hitsReturned += hits.length;
        }
        return hits;
    }

    protected abstract int[] getNextHits0() throws RemoteException;

    public TableScanInfo getScanInfo() {
        return scanInfo;
    }

    /**
     * @return the count of hits handed out so far
     */
    public long getHitsReturned() {
        return hitsReturned;
    }

    /**
     * Unknown; subclasses that hold hits tell their size.
     */
    public Long getMemoryUsage() throws Exception {
        return null;
    }

    /**
     * Unexports the scan and removes it from the task table.
     */
    @Override
    public void dispose() throws Exception {
        try {
            // The forced unexport drops the object even while remote calls are running; a scan
            // that is no longer exported is ignored, and dispose0 runs in every case.
            UnicastRemoteObject.unexportObject(this, true);
        } catch (NoSuchObjectException e) {
            // already unexported
        } finally {
            dispose0();
        }
    }
}
