package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * An external fingerprint, given as a string of 0/1 characters, to be stored in an index.
 */
public class InsertFpReqData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * One character per bit, each '0' or '1'.
     */
    public String fpAsBitString;
}
