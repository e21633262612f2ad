package beldetia.marvin.io.formats.peptide;

/**
 * The amino acids known to the peptide formats: the 20 standard amino acids, selenocysteine,
 * pyrrolysine, the ambiguity codes Asx, Glx and Xaa, and the terminal groups H and OH.
 */
public class AminoAcidSource {
    /**
     * The single shared instance is built eagerly. The constructor is private, so getInstance is
     * the only way to obtain it.
     */
    private static final AminoAcidSource INSTANCE = new AminoAcidSource();

    /** Three-letter codes with their one-letter codes. */
    private static final String[][] AMINO_ACIDS = {
        {"Ala", "A"}, {"Arg", "R"}, {"Asn", "N"}, {"Asp", "D"}, {"Cys", "C"},
        {"Gln", "Q"}, {"Glu", "E"}, {"Gly", "G"}, {"His", "H"}, {"Ile", "I"},
        {"Leu", "L"}, {"Lys", "K"}, {"Met", "M"}, {"Phe", "F"}, {"Pro", "P"},
        {"Ser", "S"}, {"Thr", "T"}, {"Trp", "W"}, {"Tyr", "Y"}, {"Val", "V"},
        {"Sec", "U"}, {"Pyl", "O"}, {"Asx", "B"}, {"Glx", "Z"}, {"Xaa", "X"}
    };

    /** Terminal groups written with the three-letter sequences. */
    private static final String[] TERMINALS = {"H", "OH"};

    private AminoAcidSource() {
    }

    public static AminoAcidSource getInstance() {
        return INSTANCE;
    }

    /**
     * Gets the names accepted in three-letter peptide sequences: the three-letter codes and the
     * terminal groups.
     */
    public String[] getImportNamesWithThreeLetters() {
        // Sized for every name: the 25 three-letter codes in table order, then "H" and "OH", 27
        // entries in all.
        String[] s = new String[AMINO_ACIDS.length + TERMINALS.length];
        for (int i = 0; i < AMINO_ACIDS.length; i++) {
            s[i] = AMINO_ACIDS[i][0];
        }
        System.arraycopy(TERMINALS, 0, s, AMINO_ACIDS.length, TERMINALS.length);
        return s;
    }

    /**
     * Gets the one-letter code of a three-letter code, or null if it is unknown.
     */
    public String getOneLetterCode(String threeLetter) {
        for (int i = 0; i < AMINO_ACIDS.length; i++) {
            // Matching ignores case, so "ALA" and "ala" both give "A". A null argument matches no
            // entry and yields null.
            if (AMINO_ACIDS[i][0].equalsIgnoreCase(threeLetter)) {
                return AMINO_ACIDS[i][1];
            }
        }
        return null;
    }
}
