package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A fragment of the name found in the dictionaries: the name is the dictionary key and the value
 * is the dictionary's structure string.
 */
public class StructureToken extends Token {

    private String value;

    public StructureToken(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Replaces the structure string only; the name, which is the dictionary key, stays.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getTypeInString() {
        return "STRUCTURE";
    }
}
