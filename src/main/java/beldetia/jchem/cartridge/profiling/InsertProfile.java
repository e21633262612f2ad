package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

/**
 * The timestamps (ms) of one profiled insert, in the order they are recorded.
 */
public class InsertProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Every field is a millisecond timestamp, so the difference between two consecutive fields is
     * the time spent in that stage.
     */
    public long plsqlEntered;
    public long jspEntered;
    public long leaveJspForServlet;
    public long backFromServlet;
    public long insertPsReady;
    public long startUpdateTracking;
    public long leaveJspForPlsql;
    public long backInPlsql;
}
