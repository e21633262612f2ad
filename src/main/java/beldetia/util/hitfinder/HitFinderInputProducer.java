package beldetia.util.hitfinder;

/**
 * Supplies the inputs of a hit search. {@link HitFinderController} calls it from several workers
 * and synchronizes the calls itself.
 *
 * @param <I> the input type
 */
public interface HitFinderInputProducer<I> {

    /**
     * @return the next input, or null when there are no more
     * @throws Exception if the next input cannot be read; this stops the whole search
     */
    HitFinderInput<I> getNextInput() throws Exception;
}
