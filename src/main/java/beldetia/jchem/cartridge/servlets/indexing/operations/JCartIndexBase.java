package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.util.LogUtil;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class for all other operation related classes. Especially defines a
 * constructor that will set the reference for IndexingInfo and contains the
 * implementation of the execute() method.
 */
abstract class JCartIndexBase {

    private static final Logger logger = Logger.getLogger(JCartIndexBase.class.getName());

    /**
     * IndexingInfo object sent from a client. It contains all the information
     * for further processing.
     */
    protected IndexingInfo ii;

    /**
     * This will be set via {@link ConnectionHandler} and will provide details
     * about the schema we are connecting to.
     */
    protected JcMetaDataFunctions metaData;

    /**
     * This will abstract the connection for the servlet. All implementation
     * have to get the {@link java.sql.Connection} from it!
     */
    protected ConnectionHandler ch;

    /**
     * In some cases the {@link ConnectionHandler} itself is not good enough so
     * yet another abstraction has been added which DbSession.
     */
    protected DbSession dbSession;

    protected JCartIndexDescriptor idxDesc;

    /**
     * Constructor that will initialize the server side {@link IndexingInfo}
     * object that containing all implementation details to perform the
     * operation.
     * 
     * @param ii
     */
    public JCartIndexBase(IndexingInfo ii) {
        this.ii = ii;
    }

    /**
     * Generic execute method. The method calls the {@link #_execute()} method to
     * perform all the necessary steps and it is responsible to close all
     * connections, rollback the transaction if necessary and such.
     */
    public void execute() throws Exception {

        // ConnectionHandler will abstract the connection. All implementation
        // has to get it through this
        ch = RmiTunnelImpl.getConnectionHandler(ii);
        try {

            // dbSession must exist before metaData, which is built from it.
            dbSession = new ClientSideSession(ch.getConnection());
            metaData = new JcMetaDataFunctions(dbSession);
            _execute();

        } catch (Throwable e) {

            // Rollback runs for any Throwable, Errors included. A failed rollback is only logged,
            // so the original failure is still the one thrown.
            try {

                ch.getConnection().rollback();

            } catch (SQLException e1) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe(e1.getMessage() + "\n" + LogUtil.stackTrace(e1));

                }
            }

            // Exceptions are rethrown unchanged; Errors and other Throwables are wrapped in a
            // RuntimeException because this method declares only Exception.
            if (e instanceof Exception) {
                throw (Exception) e;
            }
            throw new RuntimeException(e);

        } finally {
            // Closes the handler on success and on failure alike. Nothing here commits, so any
            // commit is left to _execute.
            ch.close();
        }
    }

    /**
     * Abstract method to execute all the necessary steps of the operation.
     * 
     * @throws Exception
     */
    protected abstract void _execute() throws Exception;

    /**
     * Loads the descriptor once and caches it. It needs dbSession, so call it only from within
     * _execute. A null result is looked up again on the next call.
     */
    protected JCartIndexDescriptor getIndexDescriptor() throws Exception {

        if (idxDesc == null) {
            idxDesc = JCartIndexDescriptor.get(dbSession, ii);
        }

        return idxDesc;
    }
}
