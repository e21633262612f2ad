package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A separator of the name: a hyphen or a space.
 */
public class Separator extends Token {

    public final static int HYPHEN = 1,
                            SPACE  = 2;

    private final char ch;

    public Separator(char ch) {
        this.ch = ch;
        // name is the character itself, so the token prints as it was written.
        name = String.valueOf(ch);
    }

    public char getChar() {
        return ch;
    }

    public boolean isSpace() {
        return ch == ' ';
    }

    public String getValue() {
        return name;
    }

    /** Hyphens and spaces have separate types so they can never be taken for a type-0 fragment. */
    public int getType() {
        // Any character other than a space, not only '-', counts as HYPHEN.
        return ch == ' ' ? SPACE : HYPHEN;
    }

    public String getTypeInString() {
        return ch == ' ' ? "SPACE" : "HYPHEN";
    }
}
