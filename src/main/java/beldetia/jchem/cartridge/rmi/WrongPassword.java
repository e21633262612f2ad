package beldetia.jchem.cartridge.rmi;

import java.rmi.RemoteException;

/**
 * Thrown by the Admin service when the administrator password does not match.
 */
public class WrongPassword extends RemoteException {
    private static final long serialVersionUID = 1L;

    /**
     * Being a RemoteException, it fits the throws clause of every remote method.
     */
    public WrongPassword(String message) {
        super(message);
    }
}
