package beldetia.jchem.cartridge.oresident.nonidxscan;

/**
 * An operator evaluated without the index failed.
 */
public class NonIdxScanException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The cause must not be null: its message is read here, so a null cause throws
     * NullPointerException.
     */
    public NonIdxScanException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
