package beldetia.util.concurrent.workunitmgmt;

import beldetia.util.concurrent.util.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Textbook solution for concurrency degree nCores * Nt * (1 + W/C) where
 * Nt is the target utilization and W/C is a wait to compute ratio
 *
 * Ref: Brian Goetz: Java concurrency in practice 8.2 p.168
 */
class TextbookWorkUnitType extends WorkUnitType {

    private static final Logger logger = LogUtil.getLogger(TextbookWorkUnitType.class);

    public TextbookWorkUnitType(String threadPoolName, double Nt, double WtCRatio) {
        setName(threadPoolName);
        int threadCount = getRequiredThreadCount(Nt, WtCRatio);
        setConcurrencyDegree(threadCount);
        // The pool size equals the degree, so submitting blocks once that many tasks are in
        // progress.
        setExecutorService(new BlockingThreadPoolExecutor(threadCount));
    }

    private int getRequiredThreadCount(double Nt, double WtCRatio) {
        int nCores = Runtime.getRuntime().availableProcessors();
        // The whole product is rounded up, so a fractional result still yields a thread. With Nt
        // 0.8, a ratio of 0.5 and 4 cores: 4.8 becomes 5 threads.
        int estimate = (int) Math.ceil(nCores * Nt * (1.0 + WtCRatio));
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(getName() + " returning " + estimate + " number of threads");
        }
        return estimate;
    }
}
