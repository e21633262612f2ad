/*
 * Drives ConcurrentProcessors in unordered and input-ordered mode. An InputProducer of integers
 * feeds Square work units made by a WorkUnitFactory, and the caller reads with hasNext and
 * getNext. The calls follow the order create, setWorkerThreadCount, start, read, and then cancel
 * and cleanup. Failures of single inputs, whether in the producer or in a work unit, come back as
 * ExecutionException for that input only, while an error in hasNext of the producer ends the
 * output. Square keeps static counters that each test resets first. The last test loads work unit
 * types for WorkUnitManager from an XML file named by a system property.
 */
package beldetia.util.concurrent.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ConcurrentProcessorsTest {

    /**
     * Each concurrent test runs under a preemptive limit, so a hang in the processor fails the
     * test instead of blocking the run.
     */
    private static final Duration LIMIT = Duration.ofSeconds(20);

    /** Integers 0..count-1; count &lt; 0: endless. */
    private static InputProducer numbers(final int count) {
        // -1 never matches, because next starts at 0 and only grows.
        return numbers(count, -1);
    }

    /** Integers 0..count-1, failing to make unreadable. */
    private static InputProducer numbers(final int count, final int unreadable) {
        return new InputProducer() {
            private int next;

            public Object getNext() throws ExecutionException {
                // The counter moves on before the throw, so only this number fails and the next
                // call returns the following integer.
                if (next == unreadable) {
                    next++;
                    throw new ExecutionException(new java.io.IOException("unreadable " + unreadable));
                }
                return next++;
            }

            public boolean hasNext() {
                // A negative count makes hasNext always true, so the input never ends.
                return count < 0 || next < count;
            }
        };
    }

    /** Squares its input after a short, input dependent sleep; fails on failOn. */
    private static class Square implements WorkUnit {
        /**
         * Static and shared by all instances and worker threads, so it uses a concurrent set;
         * tests must clear it before use.
         */
        static final Set<Square> used = ConcurrentHashMap.newKeySet();
        /**
         * Counts process calls across all instances; the cancel test uses it to see that work has
         * stopped.
         */
        static final AtomicInteger calls = new AtomicInteger();
        private final int failOn;

        Square(int failOn) {
            this.failOn = failOn;
        }

        public Object process(Object input) throws Exception {
            used.add(this);
            calls.incrementAndGet();
            int i = (Integer) input;
            // (7*i)%5 gives sleeps of 0 to 4 ms that differ between neighbouring inputs (i=1: 2
            // ms, i=2: 4 ms, i=3: 1 ms), so results finish out of input order.
            Thread.sleep((7 * i) % 5);
            if (i == failOn) {
                // The message is fixed; it matches the expected text only because SQUARES fails on
                // input 5.
                throw new IllegalStateException("bad input 5");
            }
            return i * i;
        }
    }

    /**
     * SAFE_SQUARES passes -1, which no input from numbers ever equals.
     */
    private static final WorkUnitFactory SQUARES = () -> new Square(5);
    private static final WorkUnitFactory SAFE_SQUARES = () -> new Square(-1);

    /** Reads all results; a failed input gives the cause class name. */
    private static List<Object> readAll(ConcurrentProcessor p) throws Exception {
        List<Object> out = new ArrayList<Object>();
        while (p.hasNext()) {
            try {
                // A failed input does not end the output: getNext throws for that input and
                // reading goes on.
                out.add(p.getNext());
            } catch (ExecutionException e) {
                // Stores the failure as "SimpleName:message" so it can be compared with the
                // expected list.
                out.add(e.getCause().getClass().getSimpleName() + ":" + e.getCause().getMessage());
            }
        }
        return out;
    }

    @ParameterizedTest
    @ValueSource(ints = {ConcurrentProcessors.UNORDERED, ConcurrentProcessors.INPUT_ORDERED})
    void processesAllInputsOnSeveralWorkUnitsAndReportsTheFailedOnes(int order) throws Exception {
        // The set is static, so it still holds the Square objects of the previous parameter run.
        Square.used.clear();
        List<Object> results = assertTimeoutPreemptively(LIMIT, () -> {
            ConcurrentProcessor p = ConcurrentProcessors.create(order, numbers(40, 7), SQUARES);
            p.setWorkerThreadCount(4);
            p.start();
            try {
                return readAll(p);
            } finally {
                // finally runs cleanup even when reading throws.
                p.cleanup();
            }
        });
        List<Object> expected = new ArrayList<Object>();
        for (int i = 0; i < 40; i++) {
            // Input 5 fails in the work unit and input 7 in the producer; in ordered mode both
            // keep their place in the list.
            expected.add(i == 5 ? "IllegalStateException:bad input 5" : i == 7 ? "IOException:unreadable 7" : (Object) (i * i));
        }
        if (order == ConcurrentProcessors.INPUT_ORDERED) {
            assertEquals(expected, results);
        } else {
            // The sets have 40 distinct values, so equal sets together with a size of 40 mean that
            // each result arrived exactly once.
            assertEquals(new java.util.HashSet<Object>(expected), new java.util.HashSet<Object>(results));
            assertEquals(40, results.size());
        }
        // More than one unit shows the work was spread out, and at most four matches the four
        // worker threads.
        assertTrue(Square.used.size() > 1, "work units used: " + Square.used.size());
        assertTrue(Square.used.size() <= 4, "work units used: " + Square.used.size());
    }

    @ParameterizedTest
    @ValueSource(ints = {ConcurrentProcessors.UNORDERED, ConcurrentProcessors.INPUT_ORDERED})
    void cleanupStopsEndlessProcessing(int order) throws Exception {
        assertTimeoutPreemptively(LIMIT, () -> {
            Square.calls.set(0);
            // Endless input, so only cancel and cleanup can end this run.
            ConcurrentProcessor p = ConcurrentProcessors.create(order, numbers(-1), SAFE_SQUARES);
            p.setWorkerThreadCount(3);
            p.start();
            for (int i = 0; i < 5; i++) {
                assertTrue(p.hasNext());
                Object square = p.getNext();
                // In unordered mode the first five results may be any squares.
                if (order == ConcurrentProcessors.INPUT_ORDERED) {
                    assertEquals(i * i, square);
                }
            }
            p.cancel();
            p.cleanup(5000);
            // The pause lets work already running finish. After it the call count must not change
            // for 200 ms, which shows that no work unit runs after cleanup.
            Thread.sleep(100);
            int after = Square.calls.get();
            Thread.sleep(200);
            assertEquals(after, Square.calls.get());
        });
    }

    @Test
    void errorOfTheInputProducerEndsTheOutput() throws Exception {
        // hasNext throws on its first call, so getNext is never reached.
        InputProducer broken = new InputProducer() {
            public Object getNext() {
                return 1;
            }

            public boolean hasNext() {
                throw new IllegalArgumentException("unreadable input");
            }
        };
        assertTimeoutPreemptively(LIMIT, () -> {
            ConcurrentProcessor p = ConcurrentProcessors.create(ConcurrentProcessors.UNORDERED, broken, SQUARES);
            p.setWorkerThreadCount(2);
            p.start();
            // The producer's failure still counts as one more output: getNext throws with the
            // producer's exception as cause, and after that the output ends.
            assertTrue(p.hasNext());
            ExecutionException e = assertThrows(ExecutionException.class, p::getNext);
            assertInstanceOf(IllegalArgumentException.class, e.getCause());
            assertFalse(p.hasNext());
            try {
                p.cleanup();
            } catch (ExecutionException again) {
                // reported again only if the controller ended before cleanup canceled it
            }
        });
    }

    @Test
    void cancelRightAfterStartEndsTheOutput() throws Exception {
        assertTimeoutPreemptively(LIMIT, () -> {
            // Twenty repeats make a race between startup and an early cancel more likely to show
            // up.
            for (int i = 0; i < 20; i++) {
                // No worker count is set here, so the processor's default count is used.
                ConcurrentProcessor p = ConcurrentProcessors.create(ConcurrentProcessors.UNORDERED, numbers(-1), SAFE_SQUARES);
                p.start();
                p.cancel();
                p.cleanup();
                assertTrue(p.isCanceled());
            }
        });
    }

    @Test
    void cleanupEndsWithinItsTimeLimitWhileAWorkUnitIsStillBeingMade() throws Exception {
        final CountDownLatch making = new CountDownLatch(1);
        // Counts the latch down as soon as creation starts, then blocks for about 3 s.
        WorkUnitFactory slow = () -> {
            making.countDown();
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                try {
                    // Math.max keeps the argument positive, since Thread.sleep throws on a
                    // negative value once end has passed.
                    Thread.sleep(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    // a set-up that does not stop when interrupted
                }
            }
            return new Square(-1);
        };
        ConcurrentProcessor p = ConcurrentProcessors.create(ConcurrentProcessors.UNORDERED, numbers(10), slow);
        p.setWorkerThreadCount(1);
        p.start();
        // Waits until the factory is inside its slow creation, so cleanup runs while a work unit
        // is still being made.
        making.await();
        // cleanup(200) must give up with TimeoutException long before the 3 s creation ends; the
        // outer 1500 ms limit enforces this.
        assertTimeoutPreemptively(Duration.ofMillis(1500), () -> assertThrows(TimeoutException.class, () -> p.cleanup(200)));
    }

    /** A job run on the work unit type of the configuration file. */
    static class ConfiguredJob implements Callable<Object> {
        public Object call() {
            return "done";
        }
    }

    @Test
    void workUnitTypesOfTheConfigurationFileAreUsed() throws Exception {
        File config = File.createTempFile("workunits", ".xml");
        config.deleteOnExit();
        // Defines a work unit type "jobs" with threadCount 3 and assigns ConfiguredJob to it.
        Files.write(config.toPath(), ("<threadman><workunittype name=\"jobs\" threadCount=\"3\"/>"
                + "<assignment class=\"" + ConfiguredJob.class.getName() + "\" workunittype=\"jobs\"/></threadman>").getBytes("UTF-8"));
        System.setProperty("beldetia.threadman.configfile", config.getPath());
        try {
            // initDefault is expected to read the file named by the property set just before.
            WorkUnitManager.initDefault();
            assertEquals(3, WorkUnitManager.getConcurrDegree(new ConfiguredJob()));
            assertEquals("done", WorkUnitManager.getInstance().submit(new ConfiguredJob()).get());
        } finally {
            System.clearProperty("beldetia.threadman.configfile");
            // Clearing the property and initializing again in finally restores the default setup
            // for later tests, even when an assertion fails.
            WorkUnitManager.initDefault();
        }
    }
}
