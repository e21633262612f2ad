/*
 * Adapts a plain Executor to the ExecutorService interface: AbstractExecutorService builds submit,
 * invokeAll and invokeAny on top of execute, which forwards to the wrapped executor. Lifecycle
 * queries and shutdown are passed through only when the wrapped object is itself an
 * ExecutorService; otherwise each throws UnsupportedOperationException.
 */
package beldetia.util.concurrent.workunitmgmt;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

class ExecutorWrapper extends AbstractExecutorService {

    private Executor executor;

    public ExecutorWrapper(Executor executor) {
        this.executor = executor;
    }

    /**
     * Every lifecycle method follows this pattern: cast and forward for an ExecutorService, refuse
     * for any other Executor, since a bare Executor has no lifecycle to query.
     */
    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit)
            throws InterruptedException {
        if (executor instanceof ExecutorService) {
            return ((ExecutorService) executor).awaitTermination(timeout, unit);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean isShutdown() {
        if (executor instanceof ExecutorService) {
            return ((ExecutorService) executor).isShutdown();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean isTerminated() {
        if (executor instanceof ExecutorService) {
            return ((ExecutorService) executor).isTerminated();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void shutdown() {
        if (executor instanceof ExecutorService) {
            ((ExecutorService) executor).shutdown();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public List shutdownNow() {
        if (executor instanceof ExecutorService) {
            return ((ExecutorService) executor).shutdownNow();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void execute(Runnable command) {
        // Tasks from the inherited submit methods arrive here already wrapped as FutureTask, so
        // blocking or rejection is whatever the wrapped executor does.
        executor.execute(command);        
    }
}
