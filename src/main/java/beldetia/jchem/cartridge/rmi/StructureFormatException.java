/*
 * Message-only RemoteException subclass, so remote methods can raise it.
 */
package beldetia.jchem.cartridge.rmi;

import java.rmi.RemoteException;

public class StructureFormatException extends RemoteException {

  public StructureFormatException(String msg) {
    super(msg);
  }

}
