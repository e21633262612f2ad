package beldetia.reaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The hits of a reaction component found in a target so far, cached on the target for the
 * graph invariant checksum it was found with. Complete when the search is exhausted.
 */
class SearchData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The checksum the hits belong to; it is fixed at construction, so a search under a different
     * checksum needs a new SearchData.
     */
    private final long grinvCC;
    private final List<HitData> hits = new ArrayList<HitData>();
    private boolean complete = false;

    SearchData(long grinvCC) {
        this.grinvCC = grinvCC;
    }

    long getGrinvCC() {
        return grinvCC;
    }

    void add(HitData h) {
        hits.add(h);
    }

    HitData get(int i) {
        return hits.get(i);
    }

    int size() {
        return hits.size();
    }

    /** Marks the hits as all found. */
    void close() {
        // Never reset. Adding hits after close is still allowed and is not rejected.
        complete = true;
    }

    boolean isComplete() {
        return complete;
    }
}
