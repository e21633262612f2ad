package beldetia.util.cache;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Pools of reusable objects that are expensive to build, one pool per key.
 * A user takes an item with {@link #getCreatePoolItem(Object)}, which makes
 * a new one if the pool of the key is empty, and gives it back with
 * {@link #recyclePoolItem(Object, Object)} when done. An item is used by one
 * user at a time. Thread safe.
 */
public abstract class CachedPools {

    /**
     * Keys are matched by equals and hashCode. A key's pool stays even when empty, until clear.
     */
    private final Map<Object, Deque<Object>> pools = new HashMap<Object, Deque<Object>>();

    /**
     * Builds a new item for a key.
     *
     * @param key the key
     * @return the new item, may be <code>null</code> if the subclass builds
     *         items itself
     * @exception Exception if the item cannot be built
     */
    protected abstract Object createPoolItem(Object key) throws Exception;

    /**
     * Takes an item of a key from its pool, or builds one if the pool is
     * empty.
     *
     * @param key the key
     * @return the item, <code>null</code> if the pool is empty and
     *         {@link #createPoolItem(Object)} gives none
     * @exception Exception if building an item fails
     */
    public Object getCreatePoolItem(Object key) throws Exception {
	synchronized (pools) {
	    Deque<Object> pool = pools.get(key);
	    if (pool != null && !pool.isEmpty()) {
		// Last in, first out: the most recently returned item is reused first.
		return pool.pop();
	    }
	}
	// Building happens outside the lock, so a slow build does not block other keys. Several
	// threads may build items for the same key at once.
	return createPoolItem(key);
    }

    /**
     * Gives an item back to the pool of its key.
     *
     * @param key  the key it was taken (or built) with
     * @param item the item
     */
    public void recyclePoolItem(Object key, Object item) {
	// Null items are ignored, so the pool never hands out null.
	if (item == null) {
	    return;
	}
	synchronized (pools) {
	    Deque<Object> pool = pools.get(key);
	    if (pool == null) {
		pools.put(key, pool = new ArrayDeque<Object>());
	    }
	    pool.push(item);
	}
    }

    /**
     * Drops all pooled items.
     */
    public void clear() {
	synchronized (pools) {
	    // Items are only dropped; nothing is closed or released on them.
	    pools.clear();
	}
    }
}
