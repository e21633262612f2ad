package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.server.task.Resource;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The products of a running reaction, handed to the client chunk by chunk.
 */
public interface ReactProducts extends Remote, Resource {

    /**
     * @return the next chunk of products, or null when there are no more
     */
    String[] getNextProducts() throws RemoteException;
}
