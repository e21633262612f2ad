package beldetia.jchem.cartridge.extfp;

import beldetia.jchem.db.UpdateHandler;

/**
 * Row data of an external fingerprint: a fingerprint given as a string of '0' and '1'
 * characters (bit i is character i) becomes the int words stored in the cd_fp columns
 * (bit i is bit i % 32 of word i / 32).
 */
public class ExtFpRowDataGenerator {

    /**
     * @throws IllegalArgumentException on a character other than '0' and '1'
     */
    public UpdateHandler.RowData getRowData(String fpAsBitString) {
        String bits = fpAsBitString == null ? "" : fpAsBitString.trim();
        int[] fp = new int[(bits.length() + 31) / 32];
        for (int i = 0; i < bits.length(); i++) {
            char c = bits.charAt(i);
            if (c == '1') {
                fp[i / 32] |= 1 << (i % 32);
            } else if (c != '0') {
                throw new IllegalArgumentException("Not a bit string: " + fpAsBitString);
            }
        }
        UpdateHandler.RowData rd = new UpdateHandler.RowData();
        rd.fingerprint = fp;
        return rd;
    }
}
