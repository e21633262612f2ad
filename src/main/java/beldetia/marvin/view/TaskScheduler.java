package beldetia.marvin.view;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs tasks in a background thread in the order of their priority
 * (lower values first). Implemented by {@link SequentialScheduler}.
 */
public interface TaskScheduler {

    /** Enqueues a task with the given priority. */
    void invokeLater(Runnable runnable, int priority);

    /** Enqueues a task with the given priority and a description for debugging. */
    void invokeLater(Runnable runnable, int priority, String description);

    /**
     * Runs a task ahead of the queued ones and waits for it.
     *
     * @throws InvocationTargetException wrapping the exception thrown by the task
     */
    void invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException;

    /** Waits until every queued task has run. */
    void waitForAll() throws InterruptedException;

    /** Returns whether the task is waiting in the queue. */
    boolean isEnqueued(Runnable r);

    /** Returns whether the calling thread is the task thread. */
    boolean isTaskThread();

    /** Returns the number of queued tasks. */
    int getTaskCount();
}
