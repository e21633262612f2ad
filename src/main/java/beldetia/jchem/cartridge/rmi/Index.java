/*
 * Remote interface with two truncate operations, each driven only by an IndexingInfo argument and
 * failing with RemoteException.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.IndexingInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Index extends Remote {

  void truncateIndex(IndexingInfo indexingInfo) throws RemoteException;

  void truncateUpdateLogTable(IndexingInfo indexingInfo)
      throws RemoteException;

}
