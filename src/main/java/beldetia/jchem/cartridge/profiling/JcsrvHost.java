/*
 * Serializable record of a cartridge server process: its host record, container, JVM and JChem
 * versions and threads per operator, set through public fields.
 */
package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

/**
 * The cartridge server process on its host.
 */
public class JcsrvHost implements Serializable {
    private static final long serialVersionUID = 1L;

    public HostEnv hostEnv;
    public String jcsrvContainer;
    public String jvmVersion;
    public String jchemVersion;
    public int nrOfThreadsPerOp;

    public JcsrvHost(HostEnv hostEnv) {
        this.hostEnv = hostEnv;
    }
}
