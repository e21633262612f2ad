/*
 * Remote handle that is also a Resource. Each getNextHits call returns hits as an int array.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.server.task.Resource;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface TableScan extends Remote, Resource {

  int[] getNextHits() throws RemoteException;

}
