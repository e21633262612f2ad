package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.RmiTunnel;
import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexAlter;
import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexCreate;
import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexRebuild;
import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexTruncate;
import beldetia.jchem.cartridge.servlets.indexing.operations.MdDescManager;
import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexUpdate;
import beldetia.jchem.cartridge.tunnel.AlterIndexInfo;
import beldetia.jchem.cartridge.tunnel.CreateMolDescInfo;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.IndexCreateInfo;
import beldetia.jchem.cartridge.tunnel.IndexRebuildInfo;
import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.cartridge.tunnel.MdInfo;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.tunnel.TaskInfo;
import beldetia.jchem.interop.core.InteropOptions;
import beldetia.util.ConnectionHandler;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service the in-database code sends index operations to: {@link #process(Object)} runs
 * the operation an info object describes, on a connection of the info's user.
 * <ul>
 * <li>{@link IndexCreateInfo}: creates and fills the index table; returns its name.</li>
 * <li>{@link IndexRebuildInfo}: rebuilds the index table; returns its name.</li>
 * <li>{@link IndexUpdateInfo}: indexes the rows logged for the session.</li>
 * <li>{@link AlterIndexInfo}: adds or drops Chemical Terms columns.</li>
 * <li>{@link FetchIndexStats}: returns the statistics text of the index table.</li>
 * <li>{@link CreateMolDescInfo}, {@link MdInfo}: adds molecular descriptors, drops them or
 * changes their screening configurations.</li>
 * <li>another {@link IndexingInfo}: truncates the index.</li>
 * </ul>
 */
public class RmiTunnelImpl implements RmiTunnel {

    private static final Logger logger = Logger.getLogger(RmiTunnelImpl.class.getName());

    protected RmiTunnelImpl() {
    }

    public Object process(Object val) throws RemoteException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("process " + val);
        }
        try {
            // Branches are tried in order, so a type must be tested before any type it extends.
            // The plain IndexingInfo branch comes last and truncates whatever the earlier branches
            // did not claim.
            if (val instanceof IndexRebuildInfo) {
                IndexRebuildInfo ri = (IndexRebuildInfo) val;
                new JCartIndexRebuild(ri).execute();
                // The name is returned only after the rebuild has completed; a failure reaches the
                // client as a RemoteException instead.
                return ri.getIndexTableQName();
            } else if (val instanceof IndexCreateInfo) {
                IndexCreateInfo ci = (IndexCreateInfo) val;
                new JCartIndexCreate(ci).execute();
                return ci.getIndexTableQName();
            } else if (val instanceof IndexUpdateInfo) {
                new JCartIndexUpdate((IndexUpdateInfo) val).execute();
                return null;
            } else if (val instanceof AlterIndexInfo) {
                new JCartIndexAlter((AlterIndexInfo) val).execute();
                return null;
            } else if (val instanceof FetchIndexStats) {
                // Apart from create and rebuild, this is the only branch that returns a value.
                return JCartIndexCreate.getIndexStatistics((FetchIndexStats) val);
            } else if (val instanceof CreateMolDescInfo) {
                MdDescManager.addMdDesc((CreateMolDescInfo) val);
                return null;
            } else if (val instanceof MdInfo) {
                MdInfo mi = (MdInfo) val;
                switch (mi.getOperation()) {
                case MdInfo.DEL_MD_DESC:
                    MdDescManager.delMdDesc(mi);
                    break;
                case MdInfo.DEL_ALL_MD_DESC:
                    MdDescManager.delAllMdDesc(mi);
                    break;
                case MdInfo.ADD_MD_CONF:
                    MdDescManager.addMdConf(mi);
                    break;
                // Any other operation code, known or not, drops the screening configuration.
                default:
                    MdDescManager.delMdConf(mi);
                }
                return null;
            } else if (val instanceof IndexingInfo) {
                new JCartIndexTruncate((IndexingInfo) val).all();
                return null;
            }
            // Also reached for null, since instanceof is false for null.
            throw new IllegalArgumentException("Unknown operation: "
                + (val == null ? "null" : val.getClass().getName()));
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            // Not reached, because handleError always throws.
            return null;
        }
    }

    /**
     * Disposes the resources (search cursors, product streams) the server holds for the user.
     */
    public void purgeConnectionCache(String oraUserId) throws RemoteException {
        try {
            for (TaskInfo ti : Task.getTaskInfos(oraUserId)) {
                // A listed task may already be gone by the time it is looked up; such ids are
                // skipped.
                Task t = Task.get(ti.id);
                if (t != null) {
                    // A failing dispose ends the loop, so the user's remaining tasks stay open.
                    t.dispose();
                }
            }
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
        }
    }

    /**
     * A connected handler of the operation's user, with the operation's JChem property table.
     */
    public static ConnectionHandler getConnectionHandler(TableOpInfo info) throws Exception {
        return JCartConnectionManager.getInstance().createConnectionHandler(info.getUserInfo(),
            info.getJcpropTableName(), true);
    }

    /**
     * @see InteropOptions#tableTypeStringToInt(String)
     */
    public static int tableTypeStringToInt(String tableType) {
        return InteropOptions.tableTypeStringToInt(tableType);
    }
}
