package beldetia.jchem.cluster;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote entry point of a cluster node, handed out by {@link NodeManager}.
 */
public interface JChemNode extends Remote {

    /**
     * @return host name, processors and memory of the node
     */
    String getNodeInfo() throws RemoteException;

    /**
     * Stops the node's heartbeat and its node manager.
     */
    void shutdown() throws RemoteException;
}
