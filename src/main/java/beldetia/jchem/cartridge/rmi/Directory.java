package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Callers pass the constant names below to get(). Renaming one breaks code that uses the literal
 * string.
 */
public interface Directory extends Remote {

  /**
   * The name in which this is registered in the RMI registry.
   */
  String MY_RMI_REGISTRY_NAME = "jcc/Directory";

  /**
   * The names under which the server objects are registered in the Directory.
   */
  String
      ADMIN_SERVER = "AdminServer",
      INDEX_SERVER = "IndexServer",
      DML_SERVER = "DmlServer",
      MOLSEARCH_SERVER = "MolSearchServer",
      EVALUATOR_SERVER = "EvaluatorServer",
      MISCELLANIOUS_SERVER = "MiscellaniousServer",
      JCHEMSEARCH_SERVER = "JchemSearchServer",
      EVALTABLESCANNER_SERVER = "EvalTableScanner",
      REACTOR_SERVER = "Reactor",
      TUNNEL = "Tunnel",
      PROFILER = "Profiler",
      USERDEFFUNC_SERVER = "UserDefFuncServer";

  String[] getLocale() throws RemoteException;

  /**
   * The service name must be one of the registered names listed above.
   */
  Remote get(java.lang.String serviceName) throws RemoteException;

  Object getLocal(java.lang.String serviceName) throws RemoteException;

  void checkVersion(java.lang.String id) throws RemoteException;

  String getEnvironment(UserInfo ui) throws RemoteException;

}
