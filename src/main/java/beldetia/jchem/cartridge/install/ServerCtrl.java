package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.util.JccConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts and stops a local cartridge server for the installer: a child JVM running the
 * server ({@code AdminImpl start}) with this JVM's class path and the configuration written
 * by the installer ({@code conf/jcart.properties}).
 */
public class ServerCtrl {

    /**
     * Upper bound on how long start polls for an answer from the new server.
     */
    private static final long START_TIMEOUT_MS = 60000;

    private final InstallParameters ip;
    private Process process;

    public ServerCtrl(InstallParameters ip) {
        this.ip = ip;
    }

    /**
     * Starts the server and waits until it answers (at most a minute).
     */
    public void start() throws IOException, InterruptedException {
        if (isRunning()) {
            return;
        }
        // The child runs on the same Java installation as the installer itself.
        String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        ProcessBuilder pb = new ProcessBuilder(java,
            "-D" + JccConfig.CONFIG_FILE_PROPERTY + "=" + new File("conf/jcart.properties").getAbsolutePath(),
            "-cp", System.getProperty("java.class.path"),
            "beldetia.jchem.cartridge.rmi.impl.AdminImpl", "--no-pwprompt", "start");
        // Output and errors go to one file in the working directory, replaced on every start.
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File("jcserver.log"));
        process = pb.start();
        long end = System.currentTimeMillis() + START_TIMEOUT_MS;
        // The wait also ends if the child exits. start then returns normally even without an
        // answer, so callers should check isRunning.
        while (System.currentTimeMillis() < end && process.isAlive()) {
            if ("".equals(InstallUtil.checkJChemServer(ip.getRmiLocator()))) {
                return;
            }
            // Polls every half second, so at most about 120 checks within the minute.
            Thread.sleep(500);
        }
    }

    /**
     * Starts the server after checking that its registry port is free.
     * @throws IllegalStateException if another program listens on the port
     */
    public void startCheckPort() throws IOException, InterruptedException {
        // A non-numeric port entry fails here with NumberFormatException, before any connection
        // attempt.
        int port = Integer.parseInt(ip.jchemServerPort.getUserInput());
        Socket s = new Socket();
        try {
            // A connection accepted within one second means something already listens. A refusal
            // or timeout counts as a free port.
            s.connect(new InetSocketAddress("localhost", port), 1000);
            throw new IllegalStateException("Port " + port + " is in use by another program");
        } catch (IOException free) {
            // nothing listens: the port can be used
        } finally {
            s.close();
        }
        start();
    }

    /**
     * @return whether the server started here runs and answers
     */
    public boolean isRunning() {
        return process != null && process.isAlive()
            && "".equals(InstallUtil.checkJChemServer(ip.getRmiLocator()));
    }

    /**
     * Stops the server started here (if any).
     */
    public void stop() throws IOException, InterruptedException {
        if (process != null) {
            // waitFor makes sure the child has exited before stop returns. Clearing the field lets
            // a later start launch a new one.
            process.destroy();
            process.waitFor();
            process = null;
        }
    }
}
