package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;

/**
 * An amino acid from the dictionary (flag AminoAcid). A D or L descriptor sets the configuration
 * of the alpha carbon: L is the dictionary form (S for all but cysteine), D its mirror image.
 */
public class AminoAcid extends SimpleStructure {

    private int configuration = StereoNumber.STEREO_L;

    public AminoAcid(String value, String name) {
        super(value, name);
        setType(AMINO_ACID);
    }

    public int getConfiguration() {
        return configuration;
    }

    /** Sets the D/L/DL configuration; D inverts the dictionary's centres, DL removes the alpha centre. */
    public void setConfiguration(int configuration) {
        this.configuration = configuration;
        if (configuration == StereoNumber.STEREO_D) {
            value = invertAlpha(value);
        } else if (configuration == StereoNumber.STEREO_DL) {
            value = value.replaceFirst("\\[C@@?H\\]", "C");
        }
    }

    /** Swaps every tetrahedral mark of the structure string (@ and @@), giving the mirror image. */
    private static String invertAlpha(String v) {
        StringBuilder sb = new StringBuilder(v.length() + 4);
        int i = 0;
        while (i < v.length()) {
            char c = v.charAt(i);
            if (c == '@' && i + 1 < v.length() && v.charAt(i + 1) == '@') {
                sb.append('@');
                i += 2;
            } else {
                sb.append(c == '@' ? "@@" : String.valueOf(c));
                i++;
            }
        }
        return sb.toString();
    }

    public Structure cloneStructure() {
        AminoAcid result = new AminoAcid(value, name);
        cloneProperties(result);
        result.configuration = configuration;
        return result;
    }
}
