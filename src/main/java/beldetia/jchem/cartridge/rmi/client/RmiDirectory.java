package beldetia.jchem.cartridge.rmi.client;

import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The client side of the cartridge server's directory: looks up {@code jcc/Directory} at
 * {@code jcserver.host}:{@code jcserver.rmi.port} of the configuration and caches the service
 * stubs. A stub whose server went away is looked up again on the next call.
 */
public class RmiDirectory {

    private static RmiDirectory instance;

    private Directory directory;
    private final Map<String, Remote> servers = new HashMap<String, Remote>();
    private NumberFormat numberFormat;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized RmiDirectory instance() {
        if (instance == null) {
            instance = new RmiDirectory();
        }
        return instance;
    }

    /**
     * Forgets the cached directory and stubs.
     */
    public synchronized void reset() {
        directory = null;
        servers.clear();
        numberFormat = null;
    }

    private Directory getDirectory() throws IOException, NotBoundException {
        if (directory == null) {
            JccConfig config = JccConfig.getInstance();
            directory = (Directory) LocateRegistry.getRegistry(config.getHost(),
                config.getRmiRegistryPort()).lookup(Directory.MY_RMI_REGISTRY_NAME);
        }
        return directory;
    }

    /**
     * The stub of a service (see the names in {@link Directory}).
     */
    public synchronized Remote getServer(String name) throws IOException, NotBoundException {
        Remote r = servers.get(name);
        if (r == null) {
            // Only one retry: the cached directory is dropped and looked up again, and a second
            // RemoteException propagates to the caller.
            try {
                r = getDirectory().get(name);
            } catch (RemoteException e) {
                // the server may have been restarted: look it up again once
                directory = null;
                r = getDirectory().get(name);
            }
            // Stubs stay cached until reset(); only a failure while fetching an uncached stub
            // triggers the directory lookup again.
            servers.put(name, r);
        }
        return r;
    }

    /**
     * The number format of the server's locale (numbers handed back as text use it).
     */
    public synchronized NumberFormat getNumberFormat() throws IOException, NotBoundException {
        if (numberFormat == null) {
            String[] l = getDirectory().getLocale();
            // l[0] is the language and l[1] the country of the server's locale, so the decimal
            // separator matches the server's.
            numberFormat = NumberFormat.getInstance(new Locale(l[0], l[1]));
            // Grouping is off so 1234.5 is not written as "1,234.5"; with 15 fraction digits a
            // value like 0.123456 keeps all its digits instead of the default 3 ("0.123").
            numberFormat.setGroupingUsed(false);
            numberFormat.setMaximumFractionDigits(15);
        }
        return numberFormat;
    }
}
