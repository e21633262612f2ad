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

    /** Sets the D/L/DL configuration; D inverts the dictionary's alpha centre, DL removes it. */
    public void setConfiguration(int configuration) {
        this.configuration = configuration;
        if (configuration == StereoNumber.STEREO_D) {
            value = invertAlpha(value);
        } else if (configuration == StereoNumber.STEREO_DL) {
            value = value.replaceFirst("\\[C@@?H\\]", "C");
        }
    }

    /** Swaps the first tetrahedral mark of the structure string (@ and @@). */
    private static String invertAlpha(String v) {
        int i = v.indexOf('@');
        if (i < 0) {
            return v;
        }
        if (i + 1 < v.length() && v.charAt(i + 1) == '@') {
            return v.substring(0, i) + v.substring(i + 1);
        }
        return v.substring(0, i) + "@" + v.substring(i);
    }

    public Structure cloneStructure() {
        AminoAcid result = new AminoAcid(value, name);
        cloneProperties(result);
        result.configuration = configuration;
        return result;
    }
}
