/*
 * A serializable carrier whose three public long fields are set directly by whoever builds it.
 */
package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * Memory figures of the cartridge server JVM, in bytes.
 */
public class GlobalMemoryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public long maxMemory;
    public long totalMemory;
    public long freeMemory;

    @Override
    public String toString() {
        // Prints all three fields together with the runtime class name.
        return getClass().getName() + "[maxMemory=" + maxMemory
            + ", totalMemory=" + totalMemory + ", freeMemory=" + freeMemory + "]";
    }
}
