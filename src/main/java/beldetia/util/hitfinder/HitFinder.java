package beldetia.util.hitfinder;

/**
 * Decides whether one input is a hit. One instance serves one worker thread at a time.
 *
 * @param <I> the input type
 */
public interface HitFinder<I> {

    /**
     * @param input the input to test
     * @return true if the input is a hit
     * @throws Exception if the test fails; this stops the whole search
     */
    boolean yieldsHit(I input) throws Exception;
}
