/*
 * Remote interface for table scans. scan takes a chunk size and returns a TableScan remote object
 * whose getNextHits supplies hits. getHitCount returns an int count.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface EvalTableScanner extends Remote {

  TableScan scan(TableScanInfo tableScanInfo, int resultChunkSize)
      throws RemoteException;

  int getHitCount(EvalChemTermInfo evalChemTermInfo) throws RemoteException;

}
