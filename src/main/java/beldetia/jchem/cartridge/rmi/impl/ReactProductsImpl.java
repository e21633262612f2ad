/*
 * Serves reaction products to a remote client in chunks. A JCartReactor producer fills a blocking
 * queue, and each getNextProducts call takes items until it holds resultChunkSize of them or
 * reaches the end marker. The queue reference doubles as state: it is set to null once the POISON
 * marker is taken, after which calls return null. A Throwable taken from the queue is stored in
 * error and rethrown by every later call, and dispose releases the task before stopping the
 * reactor.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.ReactProducts;
import beldetia.jchem.cartridge.servlets.react.JCartReactor;
import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReactProductsImpl extends RemoteTask implements ReactProducts {

    private static Logger logger = Logger.getLogger(ReactProductsImpl.class.
            getName());
    private LinkedBlockingQueue<String> productQueue;
    private JCartReactor jCartReactor;
    private int resultChunkSize;
    /**
     * Set once a producer failure is taken from the queue; while it is non-null, every call fails
     * with it.
     */
    private Throwable error;

    public ReactProductsImpl(UserInfo userInfo, String taskDescription,
            LinkedBlockingQueue<String> productQueue, JCartReactor jCartReactor,
            int resultChunkSize)
            throws IOException {
        super(userInfo.getUserName(), taskDescription);
        this.productQueue = productQueue;
        this.jCartReactor = jCartReactor;
        this.resultChunkSize = resultChunkSize;
    }

    /**
     * Blocks on the queue until a chunk is full or the end marker arrives. With chunk size 3 and
     * seven products followed by POISON, calls return 3, 3 and 1 products, then null; with exactly
     * six products, the third call finds only the marker and returns null. A chunk size of zero or
     * less never equals the list size, so one call drains everything up to the marker.
     */
    public String[] getNextProducts() throws RemoteException {
        try {
            if (hasPreviousMarkerOrError()) {
                return null;
            }
            ArrayList<String> newProducts = new ArrayList<String>();
            String product = getNextProductFromQueue();
            StringBuffer debugBuffer = null;
            if (logger.isLoggable(Level.FINE)) {
                debugBuffer = new StringBuffer();
            }
            while (product != null) {
                if (debugBuffer != null) {
                    if (debugBuffer.length() > 0) {
                        debugBuffer.append(";");
                    }
                    debugBuffer.append(product);
                }
                newProducts.add(product);
                if (newProducts.size() == resultChunkSize) {
                    String[] prodArray = new String[newProducts.size()];
                    newProducts.toArray(prodArray);
                    if (debugBuffer != null) {
                        logger.fine("Returning " + debugBuffer.toString());
                    }
                    return prodArray;
                }
                product = getNextProductFromQueue();
            }
            return returnLeftOver(newProducts);
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
        return null;
    }

    /**
     * A stored producer error is rethrown before the end-of-stream check, so the error takes
     * precedence.
     */
    private boolean hasPreviousMarkerOrError() throws Throwable {
        if (error != null) {
            throw error;
        }
        return productQueue == null;
    }

    private String getNextProductFromQueue() throws Throwable {
        // take() blocks while the queue is empty, so a call waits for the producer instead of
        // returning a short chunk early.
        Object obj = productQueue.take();
        if (obj == JCartReactor.POISON) {
            productQueue = null;
            return null;
        }
        if (obj instanceof Throwable) {
            error = (Throwable) obj;
            throw error;
        }
        return (String) obj;
    }

    private String[] returnLeftOver(ArrayList<String> newProducts) {
        if (newProducts.size() > 0) {
            String[] prodArray = new String[newProducts.size()];
            newProducts.toArray(prodArray);
            if (logger.isLoggable(Level.FINE)) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < prodArray.length; i++) {
                    String prod = prodArray[i];
                    if (sb.length() > 0) {
                        sb.append(";");
                    }
                    sb.append(prod);
                }
                logger.fine("Returning " + sb.toString());
            }
            return prodArray;
        } else {
            return null;
        }
    }

    @Override
    public void dispose() throws RemoteException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("dispose called");
        }
        try {
            super.dispose();
        } catch (Throwable tbl) {
            RmiExceptionHandler.handleError(logger, tbl);
        } finally {
            // The reactor is stopped in finally, so it halts even if releasing the task fails.
            try {
                jCartReactor.stop();
            } catch (Throwable throwable) {
                RmiExceptionHandler.handleError(logger, throwable);
            }
        }
    }

    public Long getMemoryUsage() throws Exception {
        return null;
    }
}
