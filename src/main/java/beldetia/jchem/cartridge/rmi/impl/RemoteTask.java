package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * A task whose object the client calls remotely (search cursor, product stream).
 * It is exported on the server's service port when created and unexported when disposed.
 */
public abstract class RemoteTask extends Task implements Remote {

    protected RemoteTask(String userName, String description) throws IOException {
        super(userName, description);
        try {
            UnicastRemoteObject.exportObject(this, JccConfig.getInstance().getExportPort());
        } catch (RemoteException e) {
            // Removes the task again, as dispose does, so a task whose export failed is not left
            // registered.
            super.dispose0();
            throw e;
        }
    }

    /**
     * Unexports the object and removes the task from the task table.
     */
    public void dispose() throws RemoteException {
        try {
            // With force set to true, the object is unexported even while remote calls are still
            // running.
            UnicastRemoteObject.unexportObject(this, true);
        } catch (NoSuchObjectException e) {
            // already unexported
        } finally {
            // Runs even if unexporting fails with an exception.
            super.dispose0();
        }
    }

    public abstract Long getMemoryUsage() throws Exception;
}
