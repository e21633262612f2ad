package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A word that changes how the following parts are read: "spiro" or "cyclo".
 */
public class SpecialGroup extends Token {

    public SpecialGroup(String name) {
        // Lowercased so that "Spiro" or "CYCLO" still match isSpiro and isCyclo.
        this.name = name.toLowerCase();
    }

    public String getValue() {
        return name;
    }

    public boolean isSpiro() {
        return "spiro".equals(name);
    }

    public boolean isCyclo() {
        return "cyclo".equals(name);
    }

    public String getTypeInString() {
        return "SPECIAL";
    }
}
