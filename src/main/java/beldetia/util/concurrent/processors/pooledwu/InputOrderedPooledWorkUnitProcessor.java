package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pooled work unit processor that returns results in the order the inputs were submitted.
 */
public class InputOrderedPooledWorkUnitProcessor extends PooledWorkUnitProcessorBase {
    
    public static Logger logger = LogUtil.getLogger(InputOrderedPooledWorkUnitProcessor.class);
    private BlockingQueue waitingFuturesQueue;
    private long totalQueueSize;
    private long maxQueueSize;
    private long sampleSize;

    public InputOrderedPooledWorkUnitProcessor() {
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // Holds at most 100 futures per available processor, so submit waits once that many
        // results are still untaken.
        waitingFuturesQueue = new LinkedBlockingQueue(availableProcessors * 100);
    }

    @Override
    protected void submit(Callable wu) throws InterruptedException {
        // Futures are queued in submission order, so results are returned in input order even when
        // tasks finish out of order. offer comes first: it also queues with the interrupt flag set
        // (the end marker after the reader was interrupted), where put would throw at once.
        Object f = WorkUnitManager.getInstance().submit(wu);
        if (!waitingFuturesQueue.offer(f)) {
            waitingFuturesQueue.put(f);
        }
    }

    @Override
    protected Object removeNext() throws InterruptedException, ExecutionException {
        Future f = (Future) waitingFuturesQueue.take();
        long qsize = getQueueSize();
        maxQueueSize = Math.max(qsize, maxQueueSize);
        totalQueueSize = totalQueueSize + qsize;
        sampleSize++;
        // Waits for the oldest task even if later tasks are already done.
        return f.get();
    }

    @Override
    public void internalCleanup(Timeout t) throws InterruptedException, ExecutionException, TimeoutException {
        int count = 0;

        if (InputOrderedPooledWorkUnitProcessor.logger.isLoggable(Level.FINE)) {
            // Guards against division by zero when no result was ever taken.
            long avgSize = sampleSize == 0 ? 0 : totalQueueSize / sampleSize;
            InputOrderedPooledWorkUnitProcessor.logger.fine(
                    "waitingFuturesQueue: sampleSize=" + sampleSize + ", avgQueueSize=" + avgSize + ", maxQueueSize=" + maxQueueSize);
        }

        // Cancels only the futures still queued; futures already taken by removeNext are left
        // alone.
        for (Future f : (BlockingQueue<Future>) waitingFuturesQueue) {
            if (f.cancel(true)) {
                count++;
            }
        }

        if (InputOrderedPooledWorkUnitProcessor.logger.isLoggable(Level.FINE)) {
            InputOrderedPooledWorkUnitProcessor.logger.fine(
                    count + " task(s) cancelled");
        }
    }

    private int getQueueSize() {
        return waitingFuturesQueue.size();
    }

    @Override
    public void setMaxOutputQueueSize(int size) {
        throw new UnsupportedOperationException();
    }
}
