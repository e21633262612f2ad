package beldetia.descriptors;

/**
 * Utility class for retrieving the integer array of any ChemicalFingerprint,
 * and for providing string representations from it in different formats. 
 *
 */

public class FPRetriever {
    public static int[] getFP(ChemicalFingerprint cfp) {
        // Returns the fingerprint's own array field, so writing to the result changes that
        // fingerprint.
        return cfp.fp;
    }
    
    public static String toDecimalString(int[] fp) {
        // Values are tab-separated with no trailing tab. An empty array gives "".
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<fp.length; i++) {
            if (sb.length() > 0) {
                sb.append('\t');
            }
            sb.append(fp[i]);
        }
        return sb.toString();
    }
    
    public static String toBinaryString(int[] fp) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<fp.length; i++) {
            for (int j=0; j<32; j++) {
                // Bits are written high bit first, with '|' after each byte. One int gives 36
                // characters.
                sb.append(((fp[i] & (1<<(31-j))) == 0) ? 0 : 1);
                if (((j+1)%8) == 0) {
                    sb.append('|');
                }
            }
        }
        return sb.toString();
    }
}
