/*
 * A serializable result holder with only public fields and no logic of its own.
 */
package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The precalculated index values of one structure, returned by the Dml service.
 */
public class InsertRespData implements Serializable {
    private static final long serialVersionUID = 1L;

    public int[] fps;
    public String flags;
    public String formula;
    public int hashCode;
    public byte[] markushData;
    public double mass;
    public byte[][] mdFps;
    public String smilesOrSmarts;
    public String structure;
    public String genericTautomer;
    public String[][] xColNamesAndValues;
    public String[][] ctColNamesAndValues;

    @Override
    public String toString() {
        // Prints formula, mass, hashCode, flags, smilesOrSmarts and fps only, leaving out
        // structure, markushData, mdFps, genericTautomer and both name/value tables;
        // Arrays.toString prints the fps elements, or null for a null array.
        return getClass().getName() + "[formula=" + formula + ", mass=" + mass
            + ", hashCode=" + hashCode + ", flags=" + flags + ", smilesOrSmarts=" + smilesOrSmarts
            + ", fps=" + Arrays.toString(fps) + "]";
    }
}
