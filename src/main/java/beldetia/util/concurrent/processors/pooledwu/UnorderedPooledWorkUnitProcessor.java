/*
 * Returns results in completion order, not input order. submit hands each callable to an
 * ExecutorCompletionService created on the first call, and removeNext takes whichever future
 * finishes first. Each future is also kept in submittedList until its result is taken, so
 * internalCleanup can cancel those still pending.
 */
package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.concurrent.util.Timeout;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnorderedPooledWorkUnitProcessor extends PooledWorkUnitProcessorBase {

    Logger logger = LogUtil.getLogger(UnorderedPooledWorkUnitProcessor.class);
    private volatile ExecutorCompletionService ecs;
    private volatile ConcurrentLinkedQueue submittedList;
    private final Object ecsLock = new Object();

    @Override
    protected Object removeNext() throws InterruptedException, ExecutionException {
        ExecutorCompletionService c;
        synchronized (ecsLock) {
            // removeNext may run before the first submit; it waits on ecsLock until submit
            // publishes the service.
            while ((c = ecs) == null) {
                ecsLock.wait();
            }
        }
        Future f = c.take();
        Object ret = f.get();
        // A future whose get throws stays in the list.
        submittedList.remove(f);
        return ret;
    }

    @Override
    protected void submit(Callable wu) throws InterruptedException {

        // In the base class, submit is called only from the reader task, so this unlocked check
        // runs on one thread; the lock serves the waiters in removeNext.
        if (ecs == null) {
            ExecutorService exec = getExecutorService(wu);
            synchronized (ecsLock) {
                ecs = new ExecutorCompletionService(exec);

                // Assigned before notifyAll, so a woken removeNext finds the list in place when it
                // removes the future.
                submittedList = new ConcurrentLinkedQueue();
                ecsLock.notifyAll();
            }
        }

        submittedList.add(ecs.submit(wu));
    }

    @Override
    public void internalCleanup(Timeout t) throws InterruptedException, ExecutionException, TimeoutException {
        int count = 0;

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("cancelTasks BEGIN");
        }

        for (Future f : (ConcurrentLinkedQueue<Future>) submittedList) {

            if (f.cancel(true)) {
                count++;
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("cancelTasks: " + count + " task(s) cancelled");
        }
    }

    @Override
    public void setMaxOutputQueueSize(int size) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setWorkUnitFactory(WorkUnitFactory factory) {
        // do nothing
    }

    @Override
    public void setWorkUnitInputProducer(InputProducer producer) {
        // do nothing
    }

    @Override
    public void cancel() {
        // do nothing
    }

    @Override
    public boolean isCanceled() {
        return false;
    }
}
