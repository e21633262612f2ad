/*
 * Publishes a remote object's stub over plain TCP and lets clients fetch it. A listener thread
 * binds the port, releases a latch that the static start methods wait on, then hands each accepted
 * socket to its own thread, which serializes the stub and closes the connection. getRemoteStub is
 * the client side, reading one stub back through a class filter. Settings come from command-line
 * options, then a properties file in the working directory, then defaults, and main wires them
 * into a heartbeat generator and the node implementation before starting the listener.
 */
package beldetia.jchem.cluster;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cluster.monitor.HeartBeatGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RemoteObject;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodeManager extends Thread {

    private static Logger logger =
        Logger.getLogger(NodeManager.class.getName());
    public static final int DEFAULT_PORT = 1099;

    /**
     * Set by each call to start and used by shutdownInstance, so a second start replaces the
     * earlier reference.
     */
    private static NodeManager instance;

    private Remote entryPoint;
    private int port;

    /**
     * Volatile because shutdown clears it from another thread; run reads it both to keep looping
     * and to tell a requested close from a real failure.
     */
    private volatile boolean accept = true;
    private ServerSocket serverSocket;

    /**
     * Bind or accept failure recorded by run for start to report; it stays null when the socket
     * was closed by shutdown.
     */
    private Throwable error;

    private CountDownLatch startSignal = new CountDownLatch(1);

    public NodeManager(int port, Remote entryPoint) throws RemoteException {
        this.entryPoint = entryPoint;
        // -1 marks a port that was not given, so main's default "-1" ends up listening on 1099.
        if (port == -1) {
            this.port = DEFAULT_PORT;
        } else {
            this.port = port;
        }
    }

    public void run() {
        try {
            this.serverSocket = new ServerSocket(this.port);
            if (logger.isLoggable(Level.INFO)) {
                logger.info(
                    JFunctions.sdf.format(new Date()) +
                        ": Listening on network interface " +
                        this.serverSocket.getInetAddress() +
                        " at port " +
                        this.port + "...");
            }
            // The latch is released once the socket is bound, so start() returns once the port is
            // open; if binding throws, it is released below after the error is recorded.
            this.startSignal.countDown();
            while (this.accept) {
                Socket clientSocket = this.serverSocket.accept();
                new RemoteRefDispenser(clientSocket).start();
            }
        } catch (Throwable failure) {
            // After shutdown closes the socket, accept throws; with accept already false that
            // exception is not stored as an error.
            if (this.accept) {
                this.error = failure;
            }
            // Releases the latch on every exit path, so a caller of start blocked on await is
            // freed even when binding failed.
            this.startSignal.countDown();
        }
    }

    public void shutdown() {
        // Cleared before the close so run treats the resulting accept exception as a normal stop;
        // the close runs on its own thread, so shutdown returns without waiting for it.
        this.accept = false;
        Thread t = new Thread() {
            public void run() {
                try {
                    serverSocket.close();
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "error", e);
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Serves one client by writing the entry point's stub once and then closing the stream, which
     * ends the connection.
     */
    private class RemoteRefDispenser extends Thread {

        private Socket s;

        public RemoteRefDispenser(Socket s) {
            this.s = s;
        }

        public void run() {
            ObjectOutputStream oos = null;
            try {
                // Locking the shared entry point makes concurrent dispensers write their stubs one
                // at a time; toStub needs the object to be already exported.
                synchronized(NodeManager.this.entryPoint) {
                    oos = new ObjectOutputStream(this.s.getOutputStream());
                    oos.writeObject(RemoteObject.toStub(NodeManager.this.entryPoint));
                }
            } catch (Throwable failure) {
                failure.printStackTrace();
            } finally {
                try {
                    if (oos != null) {
                        oos.close();
                    }
                } catch (Throwable failure) {
                    failure.printStackTrace();
                }
            }
        }

    }

    public static void startNoWait(int port, Remote entryPoint) throws Exception {
        start(port, entryPoint, true);
    }

    public static void start(int port, Remote entryPoint) throws Exception {
        start(port, entryPoint, false);
    }

    public static void start(int port, Remote entryPoint, boolean noWait)
            throws Exception {
        instance = new NodeManager(port, entryPoint);
        instance.start();
        // With noWait true, this returns once the bind succeeds or fails and the error check below
        // only sees failures recorded so far; with noWait false, it also waits for the accept loop
        // to end.
        instance.startSignal.await();
        if (!noWait) {
            instance.join();
        }
        // On a recorded failure the message goes to standard error and the JVM exits with status
        // 1, so callers never see the exception itself.
        if (instance.error != null) {
            Throwable error = instance.error;
            System.err.println(error.getMessage());
            logger.log(Level.FINE, "error", error);
            System.exit(1);
        }
    }

    /**
     * Needs an earlier start call, since instance is only assigned there.
     */
    public static void shutdownInstance() {
        instance.shutdown();
    }

    /**
     * Reads exactly one object from the node manager at host and port and closes the socket
     * whether or not the read succeeds.
     */
    public static Object getRemoteStub(String host, int port)
            throws Exception {
    	Socket s = new Socket(host, port);
        try {
            ObjectInputStream ois = new ObjectInputStream(s.getInputStream()) {
                // Called for each class descriptor before anything is instantiated; any class that
                // fails isStubClass aborts the read with InvalidClassException.
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    Class<?> cls = super.resolveClass(desc);
                    if (!isStubClass(cls)) {
                        throw new InvalidClassException(desc.getName(),
                                "Unexpected class in remote stub stream");
                    }
                    return cls;
                }
            };
            return ois.readObject();
        } finally {
            s.close();
        }
    }

    /**
     * Admits Remote types such as stubs and their invocation handlers, the Proxy base class of
     * dynamic-proxy stubs, and client socket factories a stub may carry.
     */
    private static boolean isStubClass(Class<?> cls) {
        return Remote.class.isAssignableFrom(cls)
                || Proxy.class.equals(cls)
                || RMIClientSocketFactory.class.isAssignableFrom(cls);
    }

    /**
     * Lookup order is command-line option, then node_manager.properties, then the default; e.g.
     * args {"local_port", "2000"} yields "2000" whatever the file holds.
     */
    public static String getProperty(String[] args, String cmdLineOpt,
            String propKey, String dfltValue) throws Exception {
        String propValue = NodeManager.getPropertyFromArgs(args, cmdLineOpt);
        if (propValue == null) {
            propValue = NodeManager.getPropertyFromFile(propKey);
        }
        if (propValue == null) {
            propValue = dfltValue;
        }
        return propValue;
    }

    public static String getProperty(String propKey, String dfltValue)
            throws Exception {
        String propValue = NodeManager.getPropertyFromFile(propKey);
        if (propValue == null) {
            propValue = dfltValue;
        }
        return propValue;
    }

    /**
     * Returns the argument following the first exact match of the option name, or null when the
     * option does not appear.
     */
    private static String getPropertyFromArgs(String[] args, String cmdLineOpt) {
        for (int i=0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals(cmdLineOpt)) {
                return args[i+1];
            }
        }
        return null;
    }

    /**
     * Reloads the file from the working directory on every call; null when the file does not exist
     * or lacks the key.
     */
    private static String getPropertyFromFile(String propKey)
            throws Exception {
        String propValue = null;
        File f = new File("node_manager.properties");
        if (f.exists()) {
            Properties props = new Properties();
            InputStream istream = new FileInputStream(f);
            try {
                props.load(istream);
            } finally {
                istream.close();
            }
            return props.getProperty(propKey);
        }
        return propValue;
    }

    public static void main(String[] args) throws Exception {
        // Each setting falls back to "-1"; for the local port the constructor turns that into
        // DEFAULT_PORT.
        String port = getProperty(args, "local_port", "local.port", "-1");
        String masterHost = getProperty(args, "master_host", "master.host", "-1");
        String masterPort = getProperty(args, "master_port", "master.port", "-1");
        try {
            HeartBeatGenerator heartBeatGenerator = new HeartBeatGenerator(masterHost,
                                            Integer.parseInt(masterPort), Integer.parseInt(port));
            // start waits for the listener thread to finish, which keeps main alive while the node
            // serves clients.
            start(
                    Integer.parseInt(port),
                    new JChemNodeImpl(heartBeatGenerator)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
