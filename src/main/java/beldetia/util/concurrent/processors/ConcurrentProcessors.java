package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.pooledwu.InputOrderedPooledWorkUnitProcessor;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;

/**
 * Creates concurrent processors that run the inputs of a producer through
 * work units made by a factory.
 */
public final class ConcurrentProcessors {

    /** Results come back as they are ready (worker threads with an output queue). */
    public static final int UNORDERED = 0;
    /** Results come back in the order of the inputs (pooled work units). */
    public static final int INPUT_ORDERED = 1;

    private ConcurrentProcessors() {
    }

    /**
     * Creates a processor; it still has to be started.
     *
     * @param order {@link #UNORDERED} or {@link #INPUT_ORDERED}
     * @param producer the inputs
     * @param factory creates a work unit for each thread
     * @return the processor
     */
    public static ConcurrentProcessor create(int order, InputProducer producer, WorkUnitFactory factory) {
        switch (order) {
        case UNORDERED:
            // Output order follows whichever worker finishes first.
            return new QueuedWorkUnitProcessor(new InOutQueuedWorkerFactory(producer, factory));
        case INPUT_ORDERED:
            InputOrderedPooledWorkUnitProcessor processor = new InputOrderedPooledWorkUnitProcessor();
            // Inputs are wrapped as callables that borrow pooled work units, so the processor
            // itself needs no factory.
            processor.setWorkUnitInputProducer(new WorkUnitCallProducer(producer, factory));
            return processor;
        default:
            throw new IllegalArgumentException("Result order: " + order);
        }
    }

    /**
     * The worker based processor, configurable through the processor's
     * setters, and ending its output also when canceled before it ran.
     */
    private static class QueuedWorkUnitProcessor extends WorkUnitProcessorBase {

        QueuedWorkUnitProcessor(InOutQueuedWorkerFactory workerFactory) {
            super(workerFactory);
        }

        @Override
        public void setWorkUnitFactory(WorkUnitFactory factory) {
            workerFactory.setWorkUnitFactory(factory);
        }

        @Override
        public void setWorkUnitInputProducer(InputProducer producer) {
            workerFactory.setInputProducer(producer);
        }

        @Override
        public void cancel() {
            super.cancel();
            // Only one of cancel and the controller wins claimRun. If cancel wins before the
            // controller ran, nothing else would put the end marker, and the reader would wait
            // forever.
            if (workerFactory.claimRun()) {
                workerFactory.endOutput(null);
            }
        }
    }

    /**
     * Turns each input into a callable that processes it with a work unit
     * from a pool: a work unit serves one call at a time, and new ones are
     * made only while all are busy.
     */
    private static class WorkUnitCallProducer implements InputProducer {

        private final InputProducer producer;
        private final WorkUnitFactory factory;
        /**
         * Holds work units not in use. Its size never exceeds the highest number of calls that ran
         * at once.
         */
        private final ConcurrentLinkedQueue<WorkUnit> idle = new ConcurrentLinkedQueue<WorkUnit>();

        WorkUnitCallProducer(InputProducer producer, WorkUnitFactory factory) {
            this.producer = producer;
            this.factory = factory;
        }

        /**
         * An input the producer failed to make becomes a call that fails
         * with the producer's error, so that it is reported in its place.
         */
        @Override
        public Object getNext() throws InterruptedException, ExecutionException {
            try {
                return new WorkUnitCall(producer.getNext());
            } catch (final ExecutionException e) {
                return new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // A cause that is an Error cannot be thrown from call() as an Exception,
                        // so the ExecutionException itself is thrown in that case.
                        Throwable cause = e.getCause() != null ? e.getCause() : e;
                        if (cause instanceof Exception) {
                            throw (Exception) cause;
                        }
                        throw e;
                    }
                };
            }
        }

        @Override
        public boolean hasNext() throws InterruptedException, ExecutionException {
            // Calls are made lazily, so hasNext is answered by the wrapped producer alone.
            return producer.hasNext();
        }

        private class WorkUnitCall implements Callable<Object> {

            private final Object input;

            WorkUnitCall(Object input) {
                this.input = input;
            }

            @Override
            public Object call() throws Exception {
                WorkUnit wu = idle.poll();
                if (wu == null) {
                    // If building fails, nothing is added to the pool and the call fails with that
                    // error.
                    wu = factory.createWorkUnit();
                }
                try {
                    return wu.process(input);
                } finally {
                    // The work unit goes back even after a failed process call, so it is reused
                    // for later inputs.
                    idle.offer(wu);
                }
            }
        }
    }
}
