/*
 * Remote interface that evaluates a molecule, given as bytes along with a standardizer
 * configuration string. Depending on the method, results come back as one string or as a string
 * array.
 */
package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Evaluator extends Remote {

  String evaluateToNumeric(byte[] mol, String stdrConfig,
                           String chemTerms)
      throws RemoteException;

  String evaluate(byte[] mol, String stdrConfig, String options)
      throws RemoteException;

  String[] evaluateToArray(byte[] mol, String stdrConfig, String options)
      throws RemoteException;

}
