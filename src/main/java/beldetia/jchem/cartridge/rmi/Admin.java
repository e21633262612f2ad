package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.GlobalMemoryInfo;
import beldetia.jchem.cartridge.tunnel.TaskInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface that is credential-aware i.e. some functions are restricted
 * Oracle-user-specific. A WrongPassword remote-exception is thrown
 * in case of wrong credential.
 */
public interface Admin extends Remote {

  /**
   * Only this call takes a password. A wrong one is reported as WrongPassword.
   */
  void execute(char[] password, String command)
      throws RemoteException, WrongPassword;

  GlobalMemoryInfo getGlobalMemoryInfo() throws RemoteException;

  /**
   * Declares plain Exception, so callers must handle more than RemoteException.
   */
  TaskInfo[] getTaskInfos(String oraUserId) throws Exception;

  void registerCacheIds(UserInfo clientId, String cacheIds)
      throws RemoteException;

  String[] getAllJccCacheIds(UserInfo clientId)
      throws RemoteException;

  String getMyCacheId() throws RemoteException;

}
