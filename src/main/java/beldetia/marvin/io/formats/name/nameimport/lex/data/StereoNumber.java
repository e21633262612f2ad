/*
 * A locant that carries a stereo descriptor: the inherited value field holds the descriptor code,
 * and a wrapped locant holds the position. getValue and setValue act on that wrapped locant, so
 * list and equality code see the position, while getStereoData reads the code. The constructors
 * map R/S/E/Z characters or cis/trans/endo/exo words to codes and mark E, Z, cis and trans as bond
 * stereo. Static helpers test raw locant text for such descriptors.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

public class StereoNumber extends Locant {

    public final static StereoNumber cis = new StereoNumber(1, "cis");
    public final static StereoNumber trans = new StereoNumber(1, "trans");
    public final static StereoNumber endo = new StereoNumber(1, "endo");
    public final static StereoNumber exo = new StereoNumber(1, "exo");
    public static final int STEREO_NOT_SET = -1;
    /**
     * R, S, E and Z use codes 0x08 to 0x80 and the word descriptors use 1 to 5, so all nine stay
     * distinct in one field.
     */
    public static final int STEREO_R = 0x08;
    public static final int STEREO_S = 0x10;
    public static final int STEREO_E = 0x40;
    public static final int STEREO_Z = 0x80;
    public static final int ENDO = 1;
    public static final int EXO = 2;
    public static final int STEREO_L = 3;
    public static final int STEREO_D = 4;
    public static final int STEREO_DL = 5;
    private Locant locant;
    private boolean bondstereo = false;
    private boolean cisTrans = false;

    public boolean isDLconfiguration() {
        switch (getStereoData()) {
            case (STEREO_L):
            case (STEREO_D):
            case (STEREO_DL):
                return true;
            default:
                return false;
        }
    }

    /**
     * stereo locant where everything is known (e.g., from name)
     *
     * @param value stereo data from result of MolAtom.getStereoLocalMod
     */
    public StereoNumber(int value) {
        // The position defaults to 1 when only a code is given.
        locant = new SimpleLocant(1);
        this.value = value;
    }

    /**
     * @param loc
     * @param value stereo data from result of MolAtom.getStereoLocalMod
     *
     */
    public StereoNumber(Locant loc, int value) {
        locant = loc;
        this.value = value;
    }

    public StereoNumber(int pos, char stereo) {
        this(new SimpleLocant(pos), stereo);
    }

    public StereoNumber(Locant loc, char stereo) {
        locant = loc;

        // Any other character leaves value at its default 0, which matches none of the codes.
        switch (stereo) {
            case 'R': {
                value = STEREO_R;
                break;
            }
            case 'S': {
                value = STEREO_S;
                break;
            }
            case 'E': {
                value = STEREO_E;
                bondstereo = true;
                break;
            }
            case 'Z': {
                value = STEREO_Z;
                bondstereo = true;
                break;
            }
        }
    }

    public StereoNumber(int pos, String stereo) {
        locant = new SimpleLocant(pos);

        // cis maps to Z and trans maps to E, and cisTrans records that a word was used, which
        // isCis and isTrans depend on.
        if ("cis".equals(stereo)) {
            bondstereo = true;
            value = STEREO_Z;
            cisTrans = true;
        } else if ("trans".equals(stereo)) {
            bondstereo = true;
            value = STEREO_E;
            cisTrans = true;
        } else if ("endo".equals(stereo)) {
            value = ENDO;
        } else if ("exo".equals(stereo)) {
            value = EXO;
        } else {
            // Unknown words fail at once instead of leaving an unset code.
            throw new RuntimeException("Unknown stereo qualifier: " + stereo);
        }
    }

    public Locant getLocant() {
        return locant;
    }

    public void setLocant(SimpleLocant loc) {
        locant = loc;
    }

    public void setParent(int p) {
        locant.setParent(p);
    }

    public int getStereoData() {
        return value;
    }

    public void setStereoData(int s) {
        // Only codes from STEREO_NOT_SET up to 3 are kept, and anything else is stored as
        // STEREO_NOT_SET.
        if (s < STEREO_NOT_SET || s > 3) {
            s = STEREO_NOT_SET;
        }
        value = s;
    }

    @Override
    public int getValue() {
        // Returns the position, not the stereo code, and -1 when there is no wrapped locant.
        if (locant == null) {
            return -1;
        }
        return locant.getValue();
    }

    @Override
    public void setValue(int v) {
        // Without a wrapped locant, a new unprimed SimpleLocant is created to hold the position.
        if (locant == null) {
            locant = new SimpleLocant(v, 0);
        } else {
            locant.setValue(v);
        }
    }

    public String toString() {
        String st = null;
        switch (value) {
            case STEREO_R: {
                st = "R";
                break;
            }
            case STEREO_S: {
                st = "S";
                break;
            }
            case STEREO_E: {
                st = "E";
                break;
            }
            case STEREO_L: {
                st = "L";
                break;
            }
            case STEREO_D: {
                st = "D";
                break;
            }
            case STEREO_DL: {
                st = "DL";
                break;
            }
            case STEREO_Z: {
                st = "Z";
                break;
            }
            case ENDO: {
                st = "endo";
                break;
            }
            case EXO: {
                st = "exo";
                break;
            }
        }
        String loc = (locant == null ? "" : locant.toString());
        // The descriptor follows the position text, so StereoNumber(2, 'R') prints 2R. A position
        // that prints as 0 yields the descriptor alone.
        return (loc.equals("0") ? st : loc + st);
    }

    public int getStereoType() {
        // Returns 1 when a constructor flagged bond stereo (E, Z, cis, trans), -1 for an unset
        // code, and 0 for anything else, such as R, S, endo or exo.
        if (bondstereo) {
            return 1;
        }
        if (value == -1) {
            return -1;
        } else {
            return 0;
        }

    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StereoNumber)) {
            return false;
        }
        StereoNumber sn = (StereoNumber) o;
        // cisTrans is not compared, so StereoNumber(1, "cis") equals StereoNumber(1, 'Z'): both
        // have the same locant, both are bond stereo and both are Z.
        return locant.equals(sn.locant) && bondstereo == sn.bondstereo
                && value == sn.value;
    }
    
    protected static boolean isStereoDescriptor(String loc) {
        // cis and trans are checked only as suffixes, so 2-cis qualifies, while L and D must be
        // the whole text.
        return isVonBaeyerDescriptor(loc) || isLDconfigDescriptor(loc) || 
                loc.endsWith("cis") || loc.endsWith("trans");
    }
    
    /**
     * static method to determine if a locant string represents a von Baeyer
     * stereo-descriptor (e.g., exo, endo)
     * 
     * @param loc
     */
    protected static boolean isVonBaeyerDescriptor(String loc) {
        // can come up with one trailing character
        if (")]}".indexOf( loc.charAt(loc.length()-1)) > -1) {
            // Dropping one closing bracket lets text such as 2-exo) match. loc must be non-empty,
            // because its last character was read just above.
            loc = loc.substring(0, loc.length()-1);
        }
        
        if (loc.endsWith("exo") || loc.endsWith("endo")) {
            return true;
        }
        return false;
    }

    /**
     * returns whether the given locant represents L or D-configs
     * 
     * @param loc locant text
     * @return true if it's and L or D configuration
     */
    protected static boolean isLDconfigDescriptor(String loc) {
        // The check is case-sensitive and exact: only L or D alone pass, and null, l or DL give
        // false.
        if (loc != null && loc.length() == 1) {
            if ( loc.equals("L") || loc.equals("D"))
                return true;
            return false;
        }
        return false;
    }

    @Override
    boolean isCis() {
        // True only for instances built from the word cis, not from the character Z.
        return cisTrans && value == STEREO_Z;
    }

    @Override
    boolean isTrans() {
        return cisTrans && value == STEREO_E;
    }

}
