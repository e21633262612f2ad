package beldetia.jchem.cartridge.rmi.impl;

import org.apache.commons.logging.Log;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns any error of a service call into the RemoteException the RMI client receives.
 * Remote exceptions (the cartridge's own, like StructureFormatException) pass unchanged;
 * anything else is logged with its stack trace and reported by its class and message
 * (with those of its causes), so that the client needs none of the server's classes.
 */
public final class RmiExceptionHandler {

    private RmiExceptionHandler() {
    }

    /**
     * Never returns normally, because every path throws.
     */
    public static void handleError(Logger logger, Throwable t) throws RemoteException {
        if (t instanceof RemoteException) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, t.getMessage(), t);
            }
            throw (RemoteException) t;
        }
        logger.log(Level.SEVERE, t.toString(), t);
        // Only this text reaches the client; the stack trace stays in the server log.
        throw new RemoteException(describe(t));
    }

    public static void handleError(Log log, Throwable t) throws RemoteException {
        if (t instanceof RemoteException) {
            if (log.isDebugEnabled()) {
                log.debug(t.getMessage(), t);
            }
            throw (RemoteException) t;
        }
        log.error(t.toString(), t);
        throw new RemoteException(describe(t));
    }

    private static String describe(Throwable t) {
        StringBuilder sb = new StringBuilder(t.toString());
        Throwable cause = t.getCause();
        // Stops at a throwable that names itself as its cause. Example: a RuntimeException with
        // message "a" wrapping an SQLException with message "b" gives "java.lang.RuntimeException:
        // a; caused by: java.sql.SQLException: b".
        while (cause != null && cause != t) {
            sb.append("; caused by: ").append(cause.toString());
            t = cause;
            cause = cause.getCause();
        }
        return sb.toString();
    }
}
