package beldetia.util.hitfinder;

/**
 * Creates one {@link HitFinder} for each worker of a {@link HitFinderController}.
 *
 * @param <I> the input type
 */
public interface HitFinderFactory<I> {

    /**
     * @return a new hit finder
     * @throws Exception if it cannot be created
     */
    HitFinder<I> createHitFinder() throws Exception;
}
