package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.version.VersionInfo;

import java.lang.reflect.Constructor;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The entry point of the cartridge server, registered in the RMI registry as
 * {@link Directory#MY_RMI_REGISTRY_NAME}. It creates and exports one object for each service
 * and hands out their stubs by service name.
 * <p>
 * The service objects are created by class name, so a service whose implementation class is
 * not present in this server's class path is left out (logged) and the others still run.
 */
public class DirectoryImpl implements Directory {

    private static final Logger logger = Logger.getLogger(DirectoryImpl.class.getName());

    private static final String IMPL_PACKAGE = "beldetia.jchem.cartridge.rmi.impl.";

    /**
     * Service name to implementation class (in this package). The admin service is the
     * AdminImpl that created this directory.
     */
    private static final String[][] SERVICE_CLASSES = {
        { INDEX_SERVER, "IndexImpl" },
        { DML_SERVER, "DmlImpl" },
        { MOLSEARCH_SERVER, "MolSearchImpl" },
        { EVALUATOR_SERVER, "EvaluatorImpl" },
        { MISCELLANIOUS_SERVER, "MiscellaniousImpl" },
        { JCHEMSEARCH_SERVER, "JchemSearchImpl" },
        { EVALTABLESCANNER_SERVER, "EvalTableScannerImpl" },
        { REACTOR_SERVER, "JcReactImpl" },
        { TUNNEL, "RmiTunnelImpl" },
        { PROFILER, "JCartProfilerImpl" },
        { USERDEFFUNC_SERVER, "UserDefFuncImpl" },
    };

    private final int port;
    private final Map<String, Remote> services = new LinkedHashMap<String, Remote>();

    /**
     * @param admin the admin service object, exported together with the others
     * @param port the port the service objects are exported on (0 = any free port)
     */
    public DirectoryImpl(Remote admin, int port) throws RemoteException {
        this.port = port;
        // The admin service is exported first, so it comes first in the LinkedHashMap and
        // therefore first in getServiceNames and getEnvironment.
        export(ADMIN_SERVER, admin);
        for (int i = 0; i < SERVICE_CLASSES.length; i++) {
            // A null result means the class is missing or could not be built; that name is left
            // out of the map, so get for it throws RemoteException.
            Remote service = createService(SERVICE_CLASSES[i][1]);
            if (service != null) {
                export(SERVICE_CLASSES[i][0], service);
            }
        }
        // The directory is exported last, after every service that could be built is already in
        // the map.
        UnicastRemoteObject.exportObject(this, port);
    }

    private static Remote createService(String simpleName) {
        try {
            Class<?> c = Class.forName(IMPL_PACKAGE + simpleName);
            Constructor<?> ctor = c.getDeclaredConstructor();
            // Lets a service class keep a non-public no-argument constructor.
            ctor.setAccessible(true);
            // A class that does not implement Remote fails this cast, and the general catch below
            // logs it like any other construction failure.
            return (Remote) ctor.newInstance();
        } catch (ClassNotFoundException e) {
            logger.warning("Service implementation not available: " + simpleName);
            return null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Service " + simpleName + " could not be created", e);
            return null;
        }
    }

    private void export(String name, Remote service) throws RemoteException {
        UnicastRemoteObject.exportObject(service, port);
        services.put(name, service);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Exported " + name + ": " + service.getClass().getName());
        }
    }

    /**
     * @return the names of the services this directory serves
     */
    public String[] getServiceNames() {
        // Names come out in export order: admin first, then the SERVICE_CLASSES order, skipping
        // any that could not be created.
        return services.keySet().toArray(new String[0]);
    }

    /**
     * Unexports the services and the directory itself.
     */
    public void unexportAll() {
        for (Remote r : services.values()) {
            unexport(r);
        }
        // The directory is unexported after its services, so it stays reachable until they are
        // gone.
        unexport(this);
    }

    private static void unexport(Remote r) {
        try {
            // With force set to true, the object is unexported even while calls to it are still in
            // progress.
            UnicastRemoteObject.unexportObject(r, true);
        } catch (NoSuchObjectException e) {
            // not exported
        }
    }

    /**
     * The server's default locale as {language, country}.
     */
    public String[] getLocale() throws RemoteException {
        Locale l = Locale.getDefault();
        return new String[] { l.getLanguage(), l.getCountry() };
    }

    /**
     * @return the service, which the RMI runtime hands to a remote caller as its stub
     * @throws RemoteException if no service is registered under the name
     */
    public Remote get(String serviceName) throws RemoteException {
        Remote r = services.get(serviceName);
        if (r == null) {
            throw new RemoteException("No such service: " + serviceName);
        }
        return r;
    }

    /**
     * Like {@link #get}, for callers in the server's own JVM: the service object itself.
     */
    public Object getLocal(String serviceName) throws RemoteException {
        // A direct call in the same JVM does not go through RMI marshalling, so the caller
        // receives the implementation object itself.
        return get(serviceName);
    }

    /**
     * @throws RemoteException if the client's version differs from the server's
     */
    public void checkVersion(String id) throws RemoteException {
        // The match is an exact string comparison, and a null id always counts as a mismatch.
        if (!VersionInfo.JCHEM_VERSION.equals(id)) {
            throw new RemoteException("Version mismatch: client " + id
                + ", server " + VersionInfo.JCHEM_VERSION);
        }
    }

    public String getEnvironment(UserInfo ui) throws RemoteException {
        Runtime rt = Runtime.getRuntime();
        // maxMemory is in bytes. The service list is in export order.
        return "version=" + VersionInfo.JCHEM_VERSION
            + ", java=" + System.getProperty("java.version")
            + ", os=" + System.getProperty("os.name") + " " + System.getProperty("os.version")
            + ", processors=" + rt.availableProcessors()
            + ", maxMemory=" + rt.maxMemory()
            + ", services=" + services.keySet();
    }
}
