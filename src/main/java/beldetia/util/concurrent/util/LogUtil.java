package beldetia.util.concurrent.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * Logging helpers of the concurrency framework (java.util.logging).
 */
public class LogUtil {

    private LogUtil() {
    }

    /**
     * @param clazz the class that logs
     * @return the logger named after the class
     */
    public static Logger getLogger(Class<?> clazz) {
        // The same name gives the same logger, so all calls for one class share its level and
        // handlers.
        return Logger.getLogger(clazz.getName());
    }

    /**
     * @param t a throwable
     * @return its stack trace (with causes) as text
     */
    public static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // Flushed before reading, so all printed text has reached the StringWriter.
        pw.flush();
        return sw.toString();
    }
}
