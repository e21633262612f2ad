package beldetia.naming;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the name import the registered converters in priority order.
 */
public class Bridge {

    private Bridge() {}

    /**
     * Returns a snapshot of the registered converters, highest priority first, so converters may
     * be added or removed while a name is being converted.
     */
    public static List<NameConverter> getNameConverters() {
        // Copying under the list's own lock keeps the snapshot consistent with writers that lock
        // the same list.
        synchronized (NameConverters.converters) {
            return new ArrayList<NameConverter>(NameConverters.converters);
        }
    }
}
