package beldetia.util.hitfinder;

import beldetia.util.BlockingIntArrayQueue;
import beldetia.util.concurrent.worker.Worker;

/**
 * Worker of a {@link HitFinderController}: takes inputs from the producer until it has none left,
 * and adds the id of each input its hit finder accepts to the hit queue. It stops early when the
 * queue is cancelled or has an error.
 *
 * @param <I> the input type
 */
public class HitFinderWorker<I> extends Worker<Object> {
    private final HitFinderInputProducer<I> inputProducer;

    private final HitFinder<I> hitFinder;

    private final BlockingIntArrayQueue hits;

    /**
     * @param inputProducer the shared input producer (synchronized by the caller)
     * @param hitFinder this worker's own hit finder
     * @param hits the queue the hit ids go to
     */
    public HitFinderWorker(HitFinderInputProducer<I> inputProducer, HitFinder<I> hitFinder,
            BlockingIntArrayQueue hits) {
        this.inputProducer = inputProducer;
        this.hitFinder = hitFinder;
        this.hits = hits;
    }

    @Override
    protected Object work() throws Exception {
        HitFinderInput<I> input;
        // isFinished is checked before each fetch, so after cancellation a worker still finishes
        // the input it already holds. An exception from the producer or the hit finder leaves
        // work().
        while (!hits.isFinished() && (input = inputProducer.getNextInput()) != null) {
            if (hitFinder.yieldsHit(input.getInput())) {
                // Workers add concurrently, so ids arrive in completion order, not input order.
                hits.add(input.getId());
            }
        }
        return null;
    }
}
