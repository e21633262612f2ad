/*
 * Remote search interface driven by SearchInfo. It can return a TableScan, a hit count, or
 * hit-coloring strings.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.SearchInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface JchemSearch extends Remote {

  TableScan search(SearchInfo searchInfo) throws RemoteException;

  int getHitCount(SearchInfo searchInfo) throws RemoteException;

  /**
   * The long id returned here is what getNextHits and disposeSearch take.
   */
  long searchReturnSearchId(SearchInfo searchInfo) throws RemoteException;
  void disposeSearch(long searchId) throws RemoteException;
  int [] getNextHits(long searchId) throws RemoteException;

  String[] hitColorAndAlign(SearchInfo searchInfo, String rowids, String hitColorAndAlignOptionList)
      throws RemoteException;

}
