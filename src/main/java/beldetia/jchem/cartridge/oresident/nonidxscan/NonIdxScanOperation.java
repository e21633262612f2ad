package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.util.CxOptions;

/**
 * An operator evaluated row by row without the index; it can be set up once and reused.
 */
public interface NonIdxScanOperation {

    /**
     * Sets the options the operator is evaluated with; reset() makes the instance reusable.
     */
    void setCxOptions(CxOptions cxOptions);

    /**
     * Sets the initial values for reuse.
     */
    void reset();
}
