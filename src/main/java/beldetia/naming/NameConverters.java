package beldetia.naming;

import java.util.ArrayList;

/**
 * Keeps track of all name converters that have been registered. The
 * converters are kept in sorted order (first converter has the highest
 * priority)
 */

public class NameConverters {
    static final ArrayList<NameConverter> converters = new ArrayList<NameConverter>();
    private static final ArrayList<Integer> priorities = new ArrayList<Integer>();
    
    private NameConverters() {}

    public static void add(NameConverter converter, int priority) {
	int i;
	// The new entry goes before the first one whose priority is less than or equal to it, so among
	// equal priorities the newest comes first.
	for (i = 0; i < converters.size() && priority < priorities.get(i); i++);
	// converters and priorities are parallel lists and must always be changed together at the same
	// index.
	converters.add(i, converter);
	priorities.add(i, priority);
    }

    public static boolean remove(NameConverter converter) {
	for (int i = 0; i < converters.size(); i++) {
	    // Matches by identity and removes only the first occurrence.
	    if (converter == converters.get(i)) {
		converters.remove(i);
		priorities.remove(i);
		return true;
	    }
	}
	return false;
    }
}
