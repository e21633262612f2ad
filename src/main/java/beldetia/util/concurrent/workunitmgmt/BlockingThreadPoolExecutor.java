package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool executor that prevents excessive task submission: a fair semaphore
 * with maximumPoolSize permits is acquired on every execute call and released
 * after the task has run, so callers block while maximumPoolSize tasks are
 * in progress.
 */
public class BlockingThreadPoolExecutor extends ThreadPoolExecutor{
    
    private final Semaphore semaphore;

    public BlockingThreadPoolExecutor(int corePoolSize, int maximumPoolSize, 
            long keepAliveTime, TimeUnit unit, 
            BlockingQueue<Runnable> workQueue,
            ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, 
                new AbortPolicy());
        
        // A fair semaphore gives out permits in arrival order, so callers blocked here are
        // admitted first come, first served.
        semaphore = new Semaphore(maximumPoolSize, true);
    }

    public BlockingThreadPoolExecutor(int poolSize, ThreadFactory threadFactory) {
        this(poolSize, poolSize, 120, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);        
    }

    public BlockingThreadPoolExecutor(int corePoolSize, int maximumPoolSize) {
        this(corePoolSize, maximumPoolSize, 120, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                Executors.defaultThreadFactory());
    }

    public BlockingThreadPoolExecutor(int poolSize) {
        this(poolSize, poolSize, 120, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                Executors.defaultThreadFactory());
    }
    
    @Override
    public void execute(Runnable command){
        try {
            // Blocks while maximumPoolSize tasks hold permits. With 4 permits, a fifth execute
            // waits until one task has finished.
            semaphore.acquire();
        } catch (InterruptedException ex) {
            // On interrupt the task is submitted anyway, without a permit, and the interrupt flag
            // is restored for the caller.
            Thread.currentThread().interrupt();
        }
        try {
            super.execute(command);
        } catch (RejectedExecutionException ex) {
            semaphore.release();
            throw ex;
        }
    }
    
    @Override
    protected void afterExecute(Runnable r, Throwable t){
        // One release per task that has run. A task rejected before it runs never reaches this;
        // execute returns its permit instead.
        semaphore.release();
    }  
}
