/*
 * Sends messages at three cumulative verbosity levels to an optional commons-logging Log and to an
 * optional PrintStream, so one message can reach both. The Log gets a message only at debug level
 * and only while debug is enabled there. The level number given at construction switches the
 * levels on: 1 enables verbose, 2 adds vverbose, and 3 or more adds vvverbose.
 */
package beldetia.clustering.scaffolding.logging;

import java.io.PrintStream;

import org.apache.commons.logging.Log;

public class SimpleVLog implements VLog {

    private boolean verboseOn = false;
    private boolean vverboseOn = false;
    private boolean vvverboseOn = false;
    Log log = null;
    PrintStream ps = null;

    /**
     * Either sink may be null, and each output method tests it before use. Example: vLevel 2 makes
     * verbose and vverbose print while vvverbose stays silent; 0 or a negative level silences all
     * three.
     */
    public SimpleVLog(Log log, PrintStream ps, int vLevel) {
        this.log = log;
        this.ps = ps;
        verboseOn = vLevel > 0;
        vverboseOn = vLevel > 1;
        vvverboseOn = vLevel > 2;
    }

    public boolean isVerboseEnabled() {
        return verboseOn;
    }

    public void verbose(Object message) {
        if (verboseOn) {
            if (log != null && log.isDebugEnabled()) {
                log.debug(message);
            }
            if (ps != null) {
                ps.println(message);
            }
        }
    }

    public void verbose(Object message, Throwable throwable) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isVVerboseEnabled() {
        return vverboseOn;
    }

    public void vverbose(Object message) {
        if (vverboseOn) {
            if (log != null && log.isDebugEnabled()) {
                log.debug(message);
            }
            if (ps != null) {
                ps.println(message);
            }
        }
    }

    public void vverbose(Object message, Throwable throwable) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isVVVerboseEnabled() {
        return vvverboseOn;
    }

    public void vvverbose(Object message) {
        if (vvverboseOn) {
            if (log != null && log.isDebugEnabled()) {
                log.debug(message);
            }
            if (ps != null) {
                ps.println(message);
            }
        }
    }

    public void vvverbose(Object message, Throwable throwable) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
