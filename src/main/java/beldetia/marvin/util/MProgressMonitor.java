package beldetia.marvin.util;

/**
 * Progress of a long task, possibly in several levels (a child monitor per
 * sub task).
 */
public interface MProgressMonitor {

    /**
     * @return a new monitor of the same kind, not yet started
     */
    MProgressMonitor newInstance();

    /**
     * @return the monitor of the next level, or <code>null</code>
     */
    MProgressMonitor getChild();

    /**
     * @return the level of this monitor, 0 for the top
     */
    int getLevel();

    /**
     * Starts the monitor.
     *
     * @param message the task name
     * @param min     the start value
     * @param max     the end value
     */
    void initProgressMonitor(String message, int min, int max);

    /**
     * Sets the current value.
     *
     * @param value the new value
     * @return <code>false</code> if the task was cancelled
     */
    boolean setProgressValue(int value);

    /**
     * @return the end value
     */
    int getMaximum();

    /**
     * @param max the new end value
     */
    void setMaximum(int max);

    /**
     * @return <code>true</code> if the user cancelled the task
     */
    boolean isCanceled();

    /**
     * @return <code>true</code> if a progress dialog is on the screen
     */
    boolean isDialogVisible();
}
