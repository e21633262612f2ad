package beldetia.util.hitfinder;

/**
 * One input of a hit search: the input itself and the id that is reported when it is a hit.
 *
 * @param <I> the input type
 */
public class HitFinderInput<I> {
    /**
     * Both fields are final, so an instance built by the producer can be read by any worker thread
     * without further synchronization.
     */
    private final int id;

    private final I input;

    /**
     * @param id the id reported for a hit
     * @param input the input passed to {@link HitFinder#yieldsHit(Object)}
     */
    public HitFinderInput(int id, I input) {
        this.id = id;
        this.input = input;
    }

    public int getId() {
        return id;
    }

    public I getInput() {
        return input;
    }
}
