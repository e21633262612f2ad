package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A token of a lexed name: a part of the name text with the value the dictionaries or the lexer
 * gave it. The meaning of {@link #getType()} is defined by each subclass.
 */
public abstract class Token {

    /** The text of the name this token stands for. */
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The value of the token, e.g. the structure string of a dictionary fragment. */
    public abstract String getValue();

    /** The subclass specific type code; 0 when the subclass has no types. */
    public int getType() {
        return 0;
    }

    public String getTypeInString() {
        // Subclasses with named types override this; otherwise the number is printed, which is "0"
        // by default.
        return Integer.toString(getType());
    }

    public String toString() {
        // Returns name, which can be null for a subclass that never sets it.
        return name;
    }
}
