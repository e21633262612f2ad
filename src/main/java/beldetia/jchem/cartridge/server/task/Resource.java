package beldetia.jchem.cartridge.server.task;

/**
 * Something the cartridge server holds for a client between calls (a search cursor,
 * a reaction product stream, ...) and must release when the client is done with it.
 * Every method declares Exception so that remote interfaces may extend this one; it extends
 * Remote so that its methods can be called through the remote stubs of those interfaces.
 */
public interface Resource extends java.rmi.Remote {

    /**
     * Releases the resource.
     */
    void dispose() throws Exception;

    /**
     * A text for administrators telling what the resource is for.
     */
    String getDescription() throws Exception;

    /**
     * @return the estimated memory held in bytes, or null if unknown
     */
    Long getMemoryUsage() throws Exception;
}
