/*
 * Remote interface collecting assorted chemistry calls: standardization, fingerprint and
 * descriptor dissimilarity, format conversion, property lookup, index compatibility, descriptor
 * metadata and command execution. Every method reports failure as RemoteException.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Miscellanious extends Remote {

  /**
   * This overload takes a reaction as well as a molecule and a configuration, and returns the
   * standardized result as a string.
   */
  String standardize(String reaction, String mol, String config)
      throws RemoteException;

  String standardize(String mol, String configOptionList, boolean outputAromatic,
                     String outputOptionList, String config)
      throws RemoteException;

  double getChemFpDissimilarity(int structureType, int[] targetFpInts,
                                byte[] targetMol, boolean targetIsQuery,
                                byte[] queryMol, int[] fpProps,
                                String stdrConfig, String metric)
      throws RemoteException;

  /**
   * NisMdDissimilarity calls this with targetFp always null. Its mdSettings and mdScreenConfig
   * come from index metadata, and mdScreenConfig is null when no screen configuration option is
   * set.
   */
  double getMdDissimilarity(byte[] target, byte[] targetFp,
                            byte[] queryMol, String stdrConfig,
                            String mdSettings, String mdScreenConfig)
      throws RemoteException;

  byte[] molconvertb(byte[] mol, String inFormat, String outFormat)
      throws RemoteException;

  String getMolProperty(String mol, String name, String args)
      throws RemoteException;

  int idxCompatibility(TableOpInfo tableOpInfo, boolean strict)
    throws RemoteException;

  /**
   * Returns the descriptor metadata array that NisMdDissimilarity reads through the index
   * descriptor.
   */
  MdMetaData[] getMdMetaData(TableOpInfo tableOpInfo, boolean caseSensitive)
    throws RemoteException;

  String exec(String cmd, String[] args)
      throws RemoteException;
}
