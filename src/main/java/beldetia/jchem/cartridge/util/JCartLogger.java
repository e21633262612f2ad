package beldetia.jchem.cartridge.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The logger of the cartridge's in-database code: a thin layer over java.util.logging
 * (debug = FINE).
 */
public class JCartLogger {

    private final Logger logger;

    private JCartLogger(Logger logger) {
        this.logger = logger;
    }

    public static JCartLogger getLogger(Class<?> c) {
        // A new wrapper on every call; the underlying Logger is shared by name.
        return new JCartLogger(Logger.getLogger(c.getName()));
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String msg) {
        logger.fine(msg);
    }

    /**
     * Logs a message, or a throwable with its stack trace.
     */
    public void error(Object o) {
        if (o instanceof Throwable) {
            // The throwable's toString becomes the message, and the throwable itself is attached
            // for its stack trace.
            logger.log(Level.SEVERE, o.toString(), (Throwable) o);
        } else {
            // String.valueOf turns null into "null" instead of throwing.
            logger.severe(String.valueOf(o));
        }
    }

    /**
     * The stack trace of a throwable as text.
     */
    public static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
