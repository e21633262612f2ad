package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Dispatch method call to the stub object of the current session
 */
public interface RmiTunnel extends Remote {

  /**
   * Argument and result are untyped Objects, so both must be serializable to pass through RMI.
   */
  Object process(Object val) throws RemoteException;

  /**
   * Purging the cache that is associated with the current jcc-connection.
   * @param oraUserId the name of the oracle user
   * @throws RemoteException
   */
  void purgeConnectionCache(String oraUserId) throws RemoteException;

}
