/*
 * Message-only RemoteException subclass, so remote methods can raise it.
 */
package beldetia.jchem.cartridge.rmi;

import java.rmi.RemoteException;

public class DuplicateStructureException extends RemoteException {

  public DuplicateStructureException(String message) {
    super(message);
  }

}
