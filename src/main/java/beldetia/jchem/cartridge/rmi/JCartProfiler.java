/*
 * Remote profiling interface. startProfiling returns a long session id, which is passed back boxed
 * as a Long to stopProfiling along with a byte payload. The other two methods create host
 * descriptions remotely.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.profiling.HostEnv;
import beldetia.jchem.cartridge.profiling.JcsrvHost;
import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface JCartProfiler extends Remote {
  long startProfiling(UserInfo userInfo) throws RemoteException;

  byte[] stopProfiling(Long sessionId, byte[] data) throws RemoteException;

  HostEnv createHostEnv() throws RemoteException ;

  JcsrvHost createJcsrvHost() throws RemoteException;
}
