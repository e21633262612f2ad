package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A numerical term of the name. The dictionary value is the number followed by '*' ("2*" for
 * "di", "6*" for "hexa"). When e is 1 the term is a multiplier (di, tri, bis, ...); when e is 0 the
 * term ended in "a" and may also be the stem of a chain ("penta" in "pentane").
 */
public class Number extends Token {

    public final static int CHAIN_OR_MULTIPLIER = 0,
                            MULTIPLIER          = 1;

    private final String value;
    private final int e;
    private final int number;

    public Number(String name, String value, int e) {
        this.name = name;
        this.value = value;
        this.e = e;
        // A trailing '*' is dropped, so "6*" gives 6; a value that is not an integer counts as 1.
        String digits = value.endsWith("*") ? value.substring(0, value.length() - 1) : value;
        int n;
        try {
            n = Integer.parseInt(digits.trim());
        } catch (NumberFormatException ex) {
            n = 1;
        }
        number = n;
    }

    /** The count this term stands for. */
    public int getNumber() {
        return number;
    }

    /** True for the multipliers of compound substituents: bis, tris, tetrakis, ... */
    public boolean isComplexMultiplier() {
        // Tested on the name text, so a null name is never complex.
        return name != null && name.endsWith("is");
    }

    public String getValue() {
        return value;
    }

    public int getType() {
        return e;
    }

    public String getTypeInString() {
        // Any e other than 1 reports CHAIN_OR_MULTIPLIER.
        return e == MULTIPLIER ? "MULTIPLIER" : "CHAIN_OR_MULTIPLIER";
    }
}
