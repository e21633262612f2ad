package beldetia.marvin.util;

/**
 * Small 3D float vector arithmetic without object allocation. A vector is
 * an int handle made by {@link #newVector(float, float, float)}; the
 * vectors of a thread live in a ring of slots, so a handle stays valid until
 * {@value #SLOTS} newer vectors have been made in the same thread.
 */
public final class GeomCalc {

    /** Number of vector slots per thread. */
    public static final int SLOTS = 1024;

    private static final class Store {
	final float[] v = new float[3 * SLOTS];
	int next = 0;
    }

    private static final ThreadLocal<Store> STORE = new ThreadLocal<Store>() {
	@Override
	protected Store initialValue() {
	    return new Store();
	}
    };

    private GeomCalc() {
    }

    /**
     * Makes a vector.
     *
     * @return its handle
     */
    public static int newVector(float x, float y, float z) {
	Store s = STORE.get();
	int h = s.next;
	// The handle wraps modulo SLOTS, so in one thread the 1025th vector takes slot 0 and
	// overwrites the first vector made there.
	s.next = (h + 1) % SLOTS;
	float[] v = s.v;
	v[3 * h] = x;
	v[3 * h + 1] = y;
	v[3 * h + 2] = z;
	return h;
    }

    /**
     * @return the dot product of two vectors
     */
    public static float dot(int a, int b) {
	// Handles index only the calling thread's store, so a handle used in another thread reads that
	// thread's slot.
	float[] v = STORE.get().v;
	return v[3 * a] * v[3 * b] + v[3 * a + 1] * v[3 * b + 1]
	    + v[3 * a + 2] * v[3 * b + 2];
    }

    /**
     * Multiplies a vector by a number, in place.
     */
    public static void scale(int a, float f) {
	float[] v = STORE.get().v;
	v[3 * a] *= f;
	v[3 * a + 1] *= f;
	v[3 * a + 2] *= f;
    }

    /**
     * @return a new vector a - b
     */
    public static int sub(int a, int b) {
	float[] v = STORE.get().v;
	// All operands are read before newVector claims a slot, so the result is right even when that
	// slot was a or b.
	return newVector(v[3 * a] - v[3 * b], v[3 * a + 1] - v[3 * b + 1],
			 v[3 * a + 2] - v[3 * b + 2]);
    }

    /**
     * Adds b to a, in place.
     */
    public static void increase(int a, int b) {
	float[] v = STORE.get().v;
	v[3 * a] += v[3 * b];
	v[3 * a + 1] += v[3 * b + 1];
	v[3 * a + 2] += v[3 * b + 2];
    }

    /**
     * @return the length of a vector
     */
    public static double length(int a) {
	return Math.sqrt(dot(a, a));
    }
}
