package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.rmi.WrongPassword;
import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.cartridge.tunnel.GlobalMemoryInfo;
import beldetia.jchem.cartridge.tunnel.TaskInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.MaskingCmdLinePasswdReader;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The cartridge RMI server and its administration service.
 * <p>
 * {@code main([--no-pwprompt] start|stop)} is the server process that Bootstrapper launches:
 * {@code start} creates the RMI registry on {@code jcserver.rmi.port} of the configuration
 * ({@link JccConfig}), exports the services through a {@link DirectoryImpl} bound as
 * {@link Directory#MY_RMI_REGISTRY_NAME} and runs until stopped; {@code stop} asks the running
 * server (at {@code jcserver.host}:{@code jcserver.rmi.port}) to stop. The administrator
 * password is {@code jcserver.admin.password} of the configuration; when it is not set and
 * --no-pwprompt is not given, it is read from the console.
 */
public class AdminImpl implements Admin {

    private static final Logger logger = Logger.getLogger(AdminImpl.class.getName());

    private final char[] password;
    private Registry registry;
    private boolean ownRegistry;
    private DirectoryImpl directory;
    private final CountDownLatch stopped = new CountDownLatch(1);

    private AdminImpl(char[] password) {
        // A null password is stored as an empty array; then only an empty, non-null array passes
        // checkPassword.
        this.password = password == null ? new char[0] : password;
    }

    /**
     * Starts a server in this JVM with the current configuration.
     */
    public static AdminImpl startServer(char[] password) throws IOException {
        JccConfig config = JccConfig.getInstance();
        AdminImpl admin = new AdminImpl(password);
        int registryPort = config.getRmiRegistryPort();
        try {
            // createRegistry throws RemoteException when the port is already taken. In that case
            // ownRegistry stays false, so stopServer leaves that registry exported.
            admin.registry = LocateRegistry.createRegistry(registryPort);
            admin.ownRegistry = true;
        } catch (RemoteException e) {
            // a registry already runs on the port: use it
            admin.registry = LocateRegistry.getRegistry(registryPort);
        }
        admin.directory = new DirectoryImpl(admin, config.getExportPort());
        // rebind replaces any earlier binding of the name instead of failing.
        admin.registry.rebind(Directory.MY_RMI_REGISTRY_NAME, admin.directory);
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Cartridge server started on RMI port " + registryPort + ", services: "
                + java.util.Arrays.asList(admin.directory.getServiceNames()));
        }
        return admin;
    }

    /**
     * Unbinds the directory, disposes the tasks, unexports every service and the registry
     * this server created.
     */
    public synchronized void stopServer() {
        // A null directory means the server is already stopped or was never started, so a second
        // call returns here and the latch is counted down only once.
        if (directory == null) {
            return;
        }
        try {
            // The directory is unbound first, so no new client can look up services that are about
            // to be torn down.
            registry.unbind(Directory.MY_RMI_REGISTRY_NAME);
        } catch (NotBoundException e) {
            // already unbound
        } catch (RemoteException e) {
            logger.log(Level.WARNING, "unbind failed", e);
        }
        Task.disposeAll();
        directory.unexportAll();
        directory = null;
        if (ownRegistry) {
            try {
                // force is true: the registry is unexported even while calls are in progress.
                UnicastRemoteObject.unexportObject(registry, true);
            } catch (NoSuchObjectException e) {
                // not exported
            }
        }
        logger.info("Cartridge server stopped");
        // Counted down last: awaitStop returns only after the whole shutdown is done, and main
        // then exits the process.
        stopped.countDown();
    }

    /**
     * Blocks until the server is stopped.
     */
    public void awaitStop() throws InterruptedException {
        stopped.await();
    }

    public DirectoryImpl getDirectory() {
        return directory;
    }

    private void checkPassword(char[] pw) throws WrongPassword {
        if (pw == null || !java.util.Arrays.equals(pw, password)) {
            throw new WrongPassword("Wrong password");
        }
    }

    /**
     * Administration commands: {@code stop} stops the server (after the call returns),
     * {@code gc} runs the garbage collector.
     */
    public void execute(char[] pw, String command) throws RemoteException, WrongPassword {
        // Checked before the command is looked at, so an unknown command with a wrong password
        // gets WrongPassword.
        checkPassword(pw);
        if ("stop".equals(command)) {
            // Stopping on its own thread lets this remote call send its reply before the services
            // are unexported and main exits.
            Thread t = new Thread("jcc-stop") {
                public void run() {
                    stopServer();
                }
            };
            t.start();
        } else if ("gc".equals(command)) {
            System.gc();
        } else {
            throw new RemoteException("Unknown command: " + command);
        }
    }

    public GlobalMemoryInfo getGlobalMemoryInfo() throws RemoteException {
        Runtime rt = Runtime.getRuntime();
        GlobalMemoryInfo gmi = new GlobalMemoryInfo();
        gmi.maxMemory = rt.maxMemory();
        // All three values are in bytes; freeMemory is measured against totalMemory, not
        // maxMemory.
        gmi.totalMemory = rt.totalMemory();
        gmi.freeMemory = rt.freeMemory();
        return gmi;
    }

    public TaskInfo[] getTaskInfos(String oraUserId) throws Exception {
        return Task.getTaskInfos(oraUserId);
    }

    /**
     * Adds each id of the ';' separated list to the cache ids of the cartridge (the master
     * property structure.cache.id of the cartridge owner).
     */
    public void registerCacheIds(UserInfo clientId, String cacheIds) throws RemoteException {
        try {
            CacheIdManagement cim = new CacheIdManagement();
            java.sql.Connection con = beldetia.jchem.cartridge.servlets.JCartConnectionManager
                .getInstance().getConnection(clientId);
            try {
                // StringTokenizer skips empty tokens, and each id is trimmed. Every id is
                // committed separately, so ids before a failing one stay registered.
                StringTokenizer st = new StringTokenizer(cacheIds, ";");
                while (st.hasMoreTokens()) {
                    cim.registerCacheIdForJcc(con, st.nextToken().trim(), null);
                }
            } finally {
                con.close();
            }
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
        }
    }

    public String[] getAllJccCacheIds(UserInfo clientId) throws RemoteException {
        try {
            ArrayList<String> ids = new CacheIdManagement().getAllJccCacheIds(clientId);
            return ids.toArray(new String[ids.size()]);
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            // Reached only if handleError returns without throwing.
            return null;
        }
    }

    public String getMyCacheId() throws RemoteException {
        try {
            return new CacheIdManagement().getMyCacheId();
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }

    /**
     * Looks up the admin service of the server named by the configuration.
     */
    public static Admin lookupAdmin() throws IOException, NotBoundException {
        JccConfig config = JccConfig.getInstance();
        // Uses the configured host, while startServer always works with a registry on the local
        // machine.
        Registry r = LocateRegistry.getRegistry(config.getHost(), config.getRmiRegistryPort());
        Directory d = (Directory) r.lookup(Directory.MY_RMI_REGISTRY_NAME);
        return (Admin) d.get(Directory.ADMIN_SERVER);
    }

    private static char[] getConfiguredPassword(boolean prompt) throws IOException {
        String pw = JccConfig.getInstance().getProperty("jcserver.admin.password");
        // A configured password takes precedence; the console prompt is used only when none is
        // configured.
        if (pw != null) {
            return pw.toCharArray();
        }
        if (prompt) {
            return MaskingCmdLinePasswdReader.getPassword(System.in, "Administrator password: ");
        }
        // With no configured password and --no-pwprompt, the empty password is used.
        return new char[0];
    }

    /**
     * {@code [--no-pwprompt] start|stop}
     */
    public static void main(String[] args) {
        boolean prompt = true;
        String cmd = "start";
        // Any argument other than the flag replaces the command, so the last one wins; with no
        // arguments the command is "start".
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--no-pwprompt")) {
                prompt = false;
            } else {
                cmd = args[i];
            }
        }
        try {
            if (cmd.equals("start")) {
                AdminImpl admin = startServer(getConfiguredPassword(prompt));
                System.out.println("Cartridge server started.");
                admin.awaitStop();
                // Exit codes: 0 after a normal stop, 2 for an unknown command, 1 when the command
                // throws.
                System.exit(0);
            } else if (cmd.equals("stop")) {
                lookupAdmin().execute(getConfiguredPassword(prompt), "stop");
                System.out.println("Cartridge server stopping.");
            } else {
                System.err.println("Unknown command: " + cmd + " (start or stop)");
                System.exit(2);
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Server command " + cmd + " failed", t);
            System.exit(1);
        }
    }
}
