/*
 * Supplies JChem service end points read from database master properties, caching them and
 * rereading them at most once every ten minutes. getEndPoint returns the first cached end point
 * whose status is true, or null when none is, while fallback returns the first one regardless of
 * status. getInstance keeps one shared locator, built from the DbSession of the first call;
 * sessions passed later are ignored.
 */
package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;

import java.util.ArrayList;

public class ServiceEndPointLocator {
    /**
     * Database master property of JChem DB Service end points.
     * End point URLs are numbered from 1.
     * For example: jchem.service.endPoint.url.1, jchem.service.endPoint.url.2, ...
     */
    public static final String MASTER_PROPERTY_KEY = "jchem.service.endPoint.url";
    private static ServiceEndPointLocator instance = null;

    private DbSession dbSession;

    private String jcartOwnerSchema;
    /**
     * Holds ServiceEndPoint objects in property order 1..n and is rebuilt on each refresh.
     */
    private ArrayList srvEndPointCache = new ArrayList();
    /**
     * [milisec]
     */
    private long endPointsRefreshIval = 10 * 60 * 1000;
    /**
     * Starting at 0 makes the first getEndPoint call read the properties.
     */
    private long lastCall = 0;

    public ServiceEndPointLocator(DbSession dbSession) throws Exception {
        this.dbSession = dbSession;
        jcartOwnerSchema = dbSession.getCartOwnerSchema();
    }

    /**
     * Keys are read from .1 upward until the first missing one, so a gap ends the list; with .1,
     * .2 and .4 set, only two end points are loaded.
     */
    private void readServiceEndPoints() throws Exception {
        srvEndPointCache.clear();
        for (int ix = 1; ix < Integer.MAX_VALUE; ix++) {
            String endPoint = readServiceEndPoint(ix);
            if (endPoint == null)
                return;
            srvEndPointCache.add(new ServiceEndPoint(endPoint));
        }
    }

    private String readServiceEndPoint(int ix) throws Exception {
        return (new JcMetaDataFunctions(dbSession)).getMasterProperty(jcartOwnerSchema, MASTER_PROPERTY_KEY + "." + ix);
    }

    public ServiceEndPoint getEndPoint() throws Exception {
        long now = System.currentTimeMillis();
        // Reloads when ten minutes (600000 ms) have passed since the last read.
        if (now - lastCall >= endPointsRefreshIval) {
            readServiceEndPoints();
            lastCall = now;
        }

        ServiceEndPoint endPoint = null;
        for (int ix = 0; ix < srvEndPointCache.size(); ix++) {
            endPoint = (ServiceEndPoint)srvEndPointCache.get(ix);
            if (endPoint.isStatus())
                return endPoint;
        }
        return null;
    }

    /**
     * Returns the first endpoint even though it might be down.
     * @return In any case the first endpoint.
     */
    public ServiceEndPoint fallback() {
        // With an empty cache, before any refresh or with no properties set, ArrayList.get throws
        // IndexOutOfBoundsException.
        return (ServiceEndPoint)srvEndPointCache.get(0);
    }

    /**
     * A constructor failure is printed and rethrown as a RuntimeException that carries only the
     * message.
     */
    public static ServiceEndPointLocator getInstance(DbSession dbSession) {
        if (instance == null)
            try {
                instance = new ServiceEndPointLocator(dbSession);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        return instance;
    }
}
