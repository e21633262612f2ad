package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.jchem.cartridge.tunnel.UserInfo;
import java.rmi.RemoteException;
import org.junit.jupiter.api.Test;

/**
 * A reaction through the cartridge's reaction service: the reactor runs under the cartridge's
 * licence environment, and with no licence installed it is refused (no built-in grant reaches it).
 */
class JcReactImplTest {

    @Test
    void reactionIsRefusedWithoutLicence() {
        // The implementation is called directly, not over RMI, yet the refusal is still a
        // RemoteException.
        JcReactImpl impl = new JcReactImpl();
        String[] reactants = {"ClC(=O)CC", "CC(N)C"};
        // The user has no password; the licence check refuses the call before the reaction runs.
        RemoteException e = assertThrows(RemoteException.class, () -> impl.reactSimple(
            "[Cl:2][C:1]=O.[#7:3][H:4]>>[#7:3][C:1]=O.[Cl:2][H:4]", reactants, null, false,
            new UserInfo("test", null)));
        assertTrue(String.valueOf(e.getMessage()).toLowerCase().contains("licen"), e.getMessage());
    }
}
