package beldetia.jchem.file;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Progress of a long operation (import, regeneration, upgrade): a value
 * between a minimum and a maximum, a note and a text for the user, a cancel
 * request that the operation polls, and loggers for its messages. This base
 * class shows nothing; subclasses (e.g. the Swing progress dialog) display
 * it.
 */
public class ProgressWriter {

    /** Receives the messages logged through a progress writer. */
    public interface Logger {

        /**
         * @param severity {@link ProgressWriter#ERROR}, {@link ProgressWriter#WARNING}
         *        or {@link ProgressWriter#INFO}
         * @param message the message
         * @param t the cause, or null
         */
        void addMessage(int severity, String message, Throwable t);
    }

    /** Severity of errors. */
    public static final int ERROR = 0;
    /** Severity of warnings. */
    public static final int WARNING = 1;
    /** Severity of information. */
    public static final int INFO = 2;

    protected String note;
    protected String text;
    protected long min;
    protected long max;
    /**
     * Volatile, so a value set on one thread is seen on another.
     */
    protected volatile long progress;
    /** Time of creation or of the last reset, in ms. */
    protected long startTime;

    /**
     * Volatile because cancel and close may be called on a thread other than the one that polls
     * them.
     */
    private volatile boolean canceled;
    private volatile boolean closed;
    /**
     * A copy-on-write list lets loggers be added or removed while log is iterating; each log call
     * goes over a snapshot.
     */
    private final List<Logger> loggers = new CopyOnWriteArrayList<Logger>();

    /**
     * @param note the note shown with the progress
     * @param min the value at the start
     * @param max the value at the end
     */
    public ProgressWriter(String note, long min, long max) {
        this.note = note;
        this.min = min;
        this.max = max;
        // Starting at min keeps getExpTimeString empty until the first step.
        this.progress = min;
        this.startTime = System.currentTimeMillis();
    }

    public void setProgress(long value) {
        this.progress = value;
    }

    public long getProgress() {
        return progress;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setMaximum(long max) {
        this.max = max;
    }

    public long getMaximum() {
        return max;
    }

    public long getMinimum() {
        return min;
    }

    /**
     * Starts counting again from the minimum, e.g. for the next table; a
     * cancel request stays.
     */
    public void reset() {
        progress = min;
        // After a reset, the estimate uses only the time since the reset.
        startTime = System.currentTimeMillis();
    }

    /**
     * Asks the operation to stop; it sees this through {@link #isCanceled()}.
     */
    public void cancel() {
        canceled = true;
    }

    /**
     * @return true if the operation was asked to stop
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Ends the progress; the operation calls it when it has finished.
     */
    public void close() {
        closed = true;
    }

    /**
     * @return true after {@link #close()}
     */
    public boolean isClosed() {
        return closed;
    }

    public void addLogger(Logger logger) {
        loggers.add(logger);
    }

    public void removeLogger(Logger logger) {
        loggers.remove(logger);
    }

    /**
     * Passes a message to the loggers; with no logger, errors and warnings
     * go to the standard error.
     *
     * @param severity {@link #ERROR}, {@link #WARNING} or {@link #INFO}
     * @param message the message
     * @param t the cause, or null
     */
    public void log(int severity, String message, Throwable t) {
        if (loggers.isEmpty()) {
            // INFO messages are dropped when no logger is attached.
            if (severity != INFO) {
                System.err.println(message);
                if (t != null) {
                    t.printStackTrace();
                }
            }
            return;
        }
        for (Logger logger : loggers) {
            logger.addMessage(severity, message, t);
        }
    }

    /**
     * Estimates the time left from the speed so far.
     *
     * @return e.g. "Remaining time: 3 minute 12 seconds"; empty while no
     *         progress was made
     */
    public String getExpTimeString() {
        long done = progress - min;
        long left = max - progress;
        // done <= 0 avoids a division by zero; left < 0 means progress went past max.
        if (done <= 0 || left < 0) {
            return "";
        }
        long elapsed = System.currentTimeMillis() - startTime;
        // Computed in double, so elapsed * left cannot overflow a long; adding 0.5 rounds. E.g.
        // min 0, max 100, progress 25 after 60000 ms: 60000 * 75 / 25 / 1000 = 180 s, shown as "3
        // minute 0 seconds".
        long seconds = (long) ((double) elapsed * left / done / 1000.0 + 0.5);
        return "Remaining time: " + (seconds / 60) + " minute " + (seconds % 60) + " seconds";
    }
}
