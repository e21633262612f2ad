package beldetia.marvin.modelling.util;

/**
 * Mutable holder for a single int value.
 */

public class IntegerBuffer
{
    /**
     * Public and unsynchronized; forkPM uses it as the loop counter whose value each fork copies
     * at construction.
     */
    public int v;
}
