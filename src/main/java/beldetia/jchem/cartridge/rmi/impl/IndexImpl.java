/*
 * Server-side implementation of the Index calls: each method builds a JCartIndexTruncate from the
 * given IndexingInfo and runs one truncate operation, truncateIndex calling all() and
 * truncateUpdateLogTable calling updateLogTable().
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Index;
import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexTruncate;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;

import java.rmi.RemoteException;
import java.util.logging.Logger;

/**
 * implementation of the RMI call Index
 */
public class IndexImpl implements Index {
    /**
     * the logger
     */
    private static final Logger logger = Logger.getLogger(IndexImpl.class.getName());

    /**
     * @see Index#truncateIndex(IndexingInfo)
     */
    public void truncateIndex(IndexingInfo ii) throws RemoteException {
        try {
            JCartIndexTruncate truncate = new JCartIndexTruncate(ii);
            truncate.all();
        } catch (Throwable e) {
            // Catching Throwable sends errors as well as exceptions to RmiExceptionHandler with
            // this class's logger, so only what that handler throws can leave the method.
            RmiExceptionHandler.handleError(logger, e);
        }
    }

    /**
     * @see Index#truncateUpdateLogTable(IndexingInfo)
     */
    public void truncateUpdateLogTable(IndexingInfo ii) throws RemoteException {
        try {
            JCartIndexTruncate truncate = new JCartIndexTruncate(ii);
            truncate.updateLogTable();
        } catch (Throwable e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }
}
