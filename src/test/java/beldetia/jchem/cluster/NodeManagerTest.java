/*
 * Starts a node manager on a free localhost port and checks both ways its traffic goes: a client
 * fetches the node's remote stub over that port, and a local UDP socket acting as the master
 * receives the node's heartbeat. A second test runs the node manager as a separate JVM on a port
 * that is already held and expects it to exit with code 1.
 */
package beldetia.jchem.cluster;

import beldetia.jchem.cluster.monitor.HeartBeatGenerator;
import org.junit.jupiter.api.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A node manager on a free localhost port hands its node's stub to a client, and the node
 * sends heartbeats to its master.
 */
class NodeManagerTest {

    @Test
    void clientGetsNodeStubOverSocketAndMasterGetsHeartbeat() throws Exception {
        // Binding port 0 picks a free port; the socket closes at the end of the try, so
        // NodeManager can bind the same number.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try (DatagramSocket master = new DatagramSocket(0)) {
            // Without this timeout a missing heartbeat would block receive forever; with it,
            // receive throws SocketTimeoutException after ten seconds.
            master.setSoTimeout(10000);
            // The stub lookup follows in this same thread, so this call has to return while the
            // node keeps running.
            NodeManager.startNoWait(port,
                new JChemNodeImpl(new HeartBeatGenerator("localhost", master.getLocalPort(), port)));
            JChemNode node = (JChemNode) NodeManager.getRemoteStub("localhost", port);
            try {
                assertTrue(node.getNodeInfo().contains("processors="));
                DatagramPacket p = new DatagramPacket(new byte[64], 64);
                master.receive(p);
                // The heartbeat payload is expected to be the node's own port followed by " 1",
                // decoded as ASCII from only the received length of the 64-byte buffer.
                assertEquals(port + " 1",
                    new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII));
            } finally {
                // Shutdown sits in finally so the node stops even when an assertion above fails.
                node.shutdown();
            }
        }
    }

    @Test
    void takenPortEndsTheNodeManagerWithExitCode1() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            // The child JVM reuses this JVM's java home and class path and takes its settings as
            // name/value argument pairs.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), NodeManager.class.getName(), "local_port",
                String.valueOf(taken.getLocalPort()), "master_host", "localhost", "master_port", "9")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // The wait is bounded and the process is then killed in any case; ended is asserted
            // before exitValue, which would throw on a process that had not finished.
            boolean ended = p.waitFor(20, TimeUnit.SECONDS);
            p.destroyForcibly();
            assertTrue(ended, "node manager still running");
            assertEquals(1, p.exitValue());
        }
    }
}
