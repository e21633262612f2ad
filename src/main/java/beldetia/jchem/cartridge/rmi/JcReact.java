/*
 * Remote interface that applies a reaction string to an array of reactant strings, under an
 * options string and UserInfo. react returns a ReactProducts object and also takes a result chunk
 * size and an output-separation flag. reactSimple returns a single string.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface JcReact extends Remote {

  ReactProducts react(String reaction,
                       String[] reactantArray,
                       String options,
                       boolean oldJcReact,
                       boolean separateOutMols,
                       UserInfo userInfo,
                       int resultChunkSize) throws RemoteException;

  String reactSimple(String reaction,
                      String[] reactantArray,
                      String options,
                      boolean oldJcReact,
                      UserInfo userInfo) throws RemoteException;
}
