/*
 * Message-only RemoteException subclass, so remote methods can raise it.
 */
package beldetia.jchem.cartridge.rmi;

import java.rmi.RemoteException;

public class IllegalOptionException extends RemoteException {

  public IllegalOptionException(String message) {
    super(message);
  }

}
