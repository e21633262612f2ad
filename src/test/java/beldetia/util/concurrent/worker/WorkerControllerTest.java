/*
 * Runs a WorkerController as a job of WorkUnitManager. The controller starts a set number of
 * Workers made by a WorkerFactory and folds their results through processWorkerResult. One test
 * checks the sum of the results. The other checks that a failing worker cancels the others and
 * that its exception reaches the caller of the Future.
 */
package beldetia.util.concurrent.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class WorkerControllerTest {

    private static WorkerController<Integer, Integer> summing(int workers, WorkerFactory<Integer> factory) {
        // Timeout(60000L) is passed to the controller as is; neither test relies on it running
        // out.
        return new WorkerController<Integer, Integer>(workers, factory, new Timeout(60000L)) {
            @Override
            protected Integer processWorkerResult(Integer result, Integer grand) {
                // grand is null before the first result; with four workers returning 1 to 4 the
                // totals go 1, 3, 6, 10 in whatever order the workers finish.
                return grand == null ? result : grand + result;
            }
        };
    }

    @Test
    void sumsTheResultsOfAllWorkers() throws Exception {
        final AtomicInteger created = new AtomicInteger();
        WorkerController<Integer, Integer> c = summing(4, new WorkerFactory<Integer>() {
            public Worker<Integer> createWorker() {
                // Each worker captures its own creation number, so the results are 1 to 4 however
                // the threads are scheduled.
                final int n = created.incrementAndGet();
                return new Worker<Integer>() {
                    protected Integer work() {
                        return n;
                    }
                };
            }
        });
        Future<Integer> f = WorkUnitManager.getInstance().submit(c);
        assertEquals(1 + 2 + 3 + 4, f.get().intValue());
    }

    @Test
    void failingWorkerCancelsTheOthersAndReachesTheCaller() throws Exception {
        final AtomicInteger created = new AtomicInteger();
        final AtomicInteger stoppedByCancel = new AtomicInteger();
        WorkerController<Integer, Integer> c = summing(3, new WorkerFactory<Integer>() {
            public Worker<Integer> createWorker() {
                // Only the first worker made fails.
                final boolean fails = created.incrementAndGet() == 1;
                return new Worker<Integer>() {
                    protected Integer work() throws Exception {
                        if (fails) {
                            // The 50 ms pause lets the other workers enter their waiting loops
                            // before the failure.
                            Thread.sleep(50);
                            throw new IOException("worker failed");
                        }
                        // These workers end only once the controller cancels them.
                        while (!isCancelled()) {
                            Thread.sleep(5);
                        }
                        stoppedByCancel.incrementAndGet();
                        return 0;
                    }
                };
            }
        });
        // The expected nesting runs from the ExecutionException of get, through the
        // ExecutionException the controller rethrows, to the worker's IOException.
        ExecutionException e = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(
                ExecutionException.class, () -> WorkUnitManager.getInstance().submit(c).get()));
        // the controller rethrows what the worker's future reported
        assertTrue(e.getCause() instanceof ExecutionException);
        assertEquals("worker failed", e.getCause().getCause().getMessage());
        assertTrue(c.isCanceled());
        // The pause gives the cancelled workers time to leave their loops; both workers that did
        // not fail, 3 - 1 = 2, must have been stopped by the cancel.
        Thread.sleep(100);
        assertEquals(2, stoppedByCancel.get());
    }
}
