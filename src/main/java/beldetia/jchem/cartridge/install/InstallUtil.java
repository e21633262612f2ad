package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.version.VersionInfo;

import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Checks of the installer against the cartridge server and the database.
 */
public final class InstallUtil {

    /** No server answers at the locator. */
    public static final String RUNNING_JCSRV_NONE = "NONE";
    /** Something else than a cartridge server answers at the locator. */
    public static final String RUNNING_JCSRV_UNKNOWN_SERVICE = "UNKNOWN_SERVICE";

    private InstallUtil() {
    }

    /**
     * Looks for a cartridge server of this version.
     * @param rmiLocator host:port of the server's RMI registry
     * @return "" if a server of this version runs there, {@link #RUNNING_JCSRV_NONE} (the same
     *         instance) if none does, {@link #RUNNING_JCSRV_UNKNOWN_SERVICE} if something else
     *         answers, else the version mismatch reported by the server
     */
    public static String checkJChemServer(String rmiLocator) {
        // The string is split at the last colon, so the host part may contain colons. A locator
        // without a colon makes substring throw StringIndexOutOfBoundsException.
        int colon = rmiLocator.lastIndexOf(':');
        String host = rmiLocator.substring(0, colon);
        int port;
        try {
            port = Integer.parseInt(rmiLocator.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad port in " + rmiLocator);
        }
        Directory d;
        try {
            d = (Directory) LocateRegistry.getRegistry(host, port).lookup(Directory.MY_RMI_REGISTRY_NAME);
        } catch (ConnectException e) {
            return RUNNING_JCSRV_NONE;
        } catch (NotBoundException e) {
            return RUNNING_JCSRV_UNKNOWN_SERVICE;
        } catch (RemoteException e) {
            return RUNNING_JCSRV_UNKNOWN_SERVICE;
        } catch (ClassCastException e) {
            return RUNNING_JCSRV_UNKNOWN_SERVICE;
        }
        try {
            d.checkVersion(VersionInfo.JCHEM_VERSION);
            return "";
        } catch (RemoteException e) {
            // A wrapped RemoteException from the server carries the mismatch message.
            Throwable c = e.getCause() instanceof RemoteException ? e.getCause() : e;
            String msg = c.getMessage();
            // An empty message is replaced, because "" would mean the versions match.
            return msg == null || msg.length() == 0 ? "unknown version" : msg;
        }
    }

    /**
     * @return whether the database user of the login exists (looked up as DBA)
     */
    public static boolean userExists(InstallParameters ip, ParamProperties login) throws SQLException {
        String user = login.getUserInput();
        // Only the user name is kept, e.g. "sys as sysdba" gives "sys".
        int sp = user.indexOf(' ');
        if (sp > 0) {
            user = user.substring(0, sp);
        }
        Connection c = ip.connect(ip.dbaLogin, ip.dbaPassword);
        try {
            PreparedStatement ps = c.prepareStatement("select 1 from all_users where username = upper(?)");
            try {
                ps.setString(1, user);
                ResultSet rs = ps.executeQuery();
                return rs.next();
            } finally {
                ps.close();
            }
        } finally {
            c.close();
        }
    }
}
