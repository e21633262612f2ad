/*
 * Remote interface matching a query structure against a target structure, both as bytes. Flags
 * control standardization, generic tautomers, absolute stereo and tautomer chirality protection.
 */
package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MolSearch extends Remote {

  boolean search(int structureType, int searchType,
                 byte[] query, String stdrConfig,
                 boolean queryStdrNeeded, boolean calcQueryGenericTautomer,
                 String options,
                 boolean absStereo, byte[] target,
                 boolean targetStdrNeeded, boolean calcTargetGenericTautomer, boolean protectTautomerChirality)
      throws RemoteException;

  /**
   * Takes the same inputs as search except searchType, and returns an int count instead of a
   * boolean.
   */
  int matchCount(int structureType, byte[] query, String stdrConfig,
                 boolean queryStdrNeeded, boolean calcQueryGenericTautomer, String options,
                 boolean absStereo, byte[] target,
                 boolean targetStdrNeeded, boolean calcTargetGenericTautomer, boolean protectTautomerChirality)
      throws RemoteException;

}
