/*
 * Holds the options shared by non-index scan operations. setCxOptions stores them for subclasses
 * to read, and reset clears the field back to null.
 */
package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.util.CxOptions;

/**
 * Base class for non index scan operations.
 *
 */
public abstract class NisOperationBase implements NonIdxScanOperation {
  protected CxOptions cxOptions;

  public void setCxOptions(CxOptions cxOptions) {
    this.cxOptions = cxOptions;
  }

  public void reset() {
    cxOptions = null;
  }
}
