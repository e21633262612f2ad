/*
 * A remote cluster node whose lifetime is tied to a heartbeat. The UnicastRemoteObject constructor
 * exports it, and then it starts the given generator. shutdown stops the generator, shuts down the
 * NodeManager instance and unexports the node.
 */
package beldetia.jchem.cluster;

import beldetia.jchem.cluster.monitor.HeartBeatGenerator;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * A cluster node: exported on an anonymous port when created, and sending heartbeats to its
 * master while it lives.
 */
public class JChemNodeImpl extends UnicastRemoteObject implements JChemNode {
    private static final long serialVersionUID = 1L;

    private final transient HeartBeatGenerator heartBeatGenerator;

    public JChemNodeImpl(HeartBeatGenerator heartBeatGenerator) throws RemoteException {
        this.heartBeatGenerator = heartBeatGenerator;
        heartBeatGenerator.start();
    }

    public String getNodeInfo() throws RemoteException {
        String host;
        try {
            // Any failure of the host lookup falls back to "unknown", so getNodeInfo still
            // answers.
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "unknown";
        }
        Runtime rt = Runtime.getRuntime();
        return "host=" + host + ", processors=" + rt.availableProcessors()
            + ", maxMemory=" + rt.maxMemory();
    }

    public void shutdown() throws RemoteException {
        heartBeatGenerator.stop();
        NodeManager.shutdownInstance();
        // With force set to true, the node is unexported even while remote calls are pending,
        // including this shutdown call itself.
        unexportObject(this, true);
    }
}
