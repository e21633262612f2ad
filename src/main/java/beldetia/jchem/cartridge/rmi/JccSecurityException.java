/*
 * Message-only RemoteException subclass, so remote methods can raise it.
 */
package beldetia.jchem.cartridge.rmi;

import java.rmi.RemoteException;

public class JccSecurityException extends RemoteException {
  public JccSecurityException(String msg) {
    super(msg);
  }
}
