/*
 * Each start runs one daemon thread that sends numbered UDP heartbeats until stop clears the
 * running flag and interrupts it. start, stop and the beats counter share the instance lock, and
 * beats keeps counting across restarts. If the thread ends by itself, for example because the
 * socket cannot be opened or the master host does not resolve, its finally block resets the state
 * so a later start can launch a new thread.
 */
package beldetia.jchem.cluster.monitor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells the master node that this node is alive: while started, sends a UDP datagram holding
 * {@code "<local port> <sequence number>"} to the master's host and port every
 * {@link #INTERVAL_MS} milliseconds. Without a master (port -1, or host "-1") nothing is sent.
 */
public class HeartBeatGenerator {

    private static final Logger logger = Logger.getLogger(HeartBeatGenerator.class.getName());

    public static final long INTERVAL_MS = 5000;

    private final String masterHost;
    private final int masterPort;
    private final int localPort;
    private volatile boolean running;
    private Thread thread;
    private long beats;

    public HeartBeatGenerator(String masterHost, int masterPort, int localPort) {
        this.masterHost = masterHost;
        this.masterPort = masterPort;
        this.localPort = localPort;
    }

    /**
     * Whether a master is configured.
     */
    public boolean hasMaster() {
        // Example: port 0 or host "-1" gives false, so start returns without creating a thread.
        return masterPort > 0 && masterHost != null && !masterHost.equals("-1");
    }

    public synchronized void start() {
        if (running || !hasMaster()) {
            return;
        }
        running = true;
        thread = new Thread("HeartBeatGenerator") {
            public void run() {
                beat();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        if (thread != null) {
            // The interrupt cuts Thread.sleep short, so the loop ends at once instead of waiting
            // up to INTERVAL_MS.
            thread.interrupt();
            thread = null;
        }
    }

    public synchronized long getBeatCount() {
        return beats;
    }

    private void beat() {
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress master = InetAddress.getByName(masterHost);
            while (running) {
                long n;
                // Incremented under the lock so getBeatCount reads a consistent value; the first
                // datagram from local port 4000 carries "4000 1".
                synchronized (this) {
                    n = ++beats;
                }
                byte[] msg = (localPort + " " + n).getBytes(StandardCharsets.US_ASCII);
                try {
                    socket.send(new DatagramPacket(msg, msg.length, master, masterPort));
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Heartbeat to " + masterHost + ":" + masterPort + " failed", e);
                }
                Thread.sleep(INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (IOException e) {
            logger.log(Level.WARNING, "Heartbeat to " + masterHost + ":" + masterPort + " failed", e);
        } finally {
            synchronized (this) {
                // Only the thread that is still registered clears the state, so an old thread that
                // ends after stop and a new start cannot reset the newer thread's flag.
                if (thread == Thread.currentThread()) {
                    running = false;
                    thread = null;
                }
            }
        }
    }
}
