/*
 * Serializable record of the host: its name, operating system, and CPU count, vendor and speed,
 * set directly through public fields.
 */
package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

/**
 * The host the cartridge server runs on.
 */
public class HostEnv implements Serializable {
    private static final long serialVersionUID = 1L;

    public String hostName;
    public String osName;
    public String osVersion;
    public int nrOfCpus;
    public String cpuVendor;
    public int cpuSpeed;
}
