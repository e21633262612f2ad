package beldetia.jchem.interop.core.search;

import beldetia.jchem.db.JChemSearch;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * Runs one structure search of a database integration in the background and hands its
 * results (cd_ids) to the caller. The handler owns the connection of the search and closes
 * it when the search is done or the handler is closed.
 */
public class QueryHandler {

    /**
     * Polling interval shared by waitForResults and the background closer, so a finished search is
     * noticed within about 10 ms.
     */
    private static final long POLL_MS = 10;

    private final ConnectionHandler conh;
    private final JChemSearch search;
    private volatile boolean started;
    private volatile boolean closed;

    /**
     * @param conh the connected handler the search reads with
     * @param search the search, with table, options and query set
     */
    public QueryHandler(ConnectionHandler conh, JChemSearch search) {
        this.conh = conh;
        this.search = search;
        // The search reads through this handler's connection, which is the one closeConnection
        // later commits and closes.
        search.setConnectionHandler(conh);
    }

    /**
     * Sets the license environment the atom-by-atom comparison is checked in.
     */
    public void setLicenseEnvironment(String env) {
        search.setLicenseEnvironment(env);
    }

    /**
     * Starts the search in its own thread.
     */
    public synchronized void start() throws Exception {
        // A handler runs one search only, so a second start fails instead of restarting it.
        if (started) {
            throw new IllegalStateException("The search has already been started");
        }
        started = true;
        search.setRunMode(JChemSearch.RUN_MODE_ASYNCH_COMPLETE);
        search.run();
    }

    /**
     * @return true while the search runs
     */
    public boolean isRunning() {
        return search.isRunning();
    }

    /**
     * Waits for the end of the search and returns its hits.
     * @return the cd_ids found, ascending
     * @throws Exception the error that stopped the search
     */
    public int[] waitForResults() throws Exception {
        if (!started) {
            throw new IllegalStateException("The search has not been started");
        }
        while (search.isRunning()) {
            // Once close has been called, a waiting caller gets an exception instead of waiting on
            // a search whose connection is about to be closed.
            if (closed) {
                throw new IllegalStateException("The search has been closed");
            }
            Thread.sleep(POLL_MS);
        }
        // An error recorded by the search is rethrown here instead of being returned as empty
        // results.
        if (search.getException() != null) {
            throw search.getException();
        }
        return search.getResults();
    }

    /**
     * Closes the connection once the search has stopped (a running search finishes in the
     * background first).
     */
    public void close() throws SQLException {
        closed = true;
        // With the search already stopped, the connection is closed at once on the caller's
        // thread, and any SQLException reaches the caller.
        if (!search.isRunning()) {
            closeConnection();
            return;
        }
        Thread t = new Thread(() -> {
            try {
                while (search.isRunning()) {
                    Thread.sleep(POLL_MS);
                }
                closeConnection();
            } catch (Exception e) {
                // nothing left to report to
            }
        }, "QueryHandler.close");
        // Daemon, so a long search left finishing in the background does not keep the JVM from
        // exiting.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Commit comes before close, and the finally closes the handler even if the commit fails. With
     * no connection there is nothing to commit or close.
     */
    private synchronized void closeConnection() throws SQLException {
        if (conh.getConnection() != null) {
            try {
                conh.getConnection().commit();
            } finally {
                conh.close();
            }
        }
    }

    @Override
    public String toString() {
        return "QueryHandler[" + search + "]";
    }
}
