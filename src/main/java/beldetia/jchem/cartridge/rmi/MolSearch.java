package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MolSearch extends Remote {

  boolean search(int searchType, int resultFormat,
                 byte[] targetOrFpSignature, String oracleForm,
                 boolean markush, boolean noStereo,
                 String configString,
                 boolean isTargetFp, byte[] queryOrFpSignature,
                 boolean queryFp, boolean querySSD, boolean queryEnc)
      throws RemoteException;

  int matchCount(int searchType, byte[] queryOrFpSignature, String config,
                 boolean titled, boolean doStandardize, String inputFormat,
                 boolean isQueryFp, byte[] targetOrFpSignature,
                 boolean targetFp, boolean targetSSD, boolean targetEnc)
      throws RemoteException;

}
