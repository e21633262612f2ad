package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface JcReact extends Remote {

  ReactProducts react(String standardizerConfig,
                       String[] reactants,
                       String rns,
                       boolean takeFirst,
                       boolean sk2,
                       UserInfo clientId,
                       int maxProducts) throws RemoteException;

  String reactSimple(String standardizerConfig,
                      String[] reactants,
                      String rns,
                      boolean sk2,
                      UserInfo ignore) throws RemoteException;
}
