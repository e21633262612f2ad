package beldetia.marvin.io.formats.name.nameimport.lex.data;

import java.util.ArrayList;

/**
 * A bracketed part of the name with the tokens inside it.
 */
public class BracketToken extends Token {

    private final char open;
    private final char close;
    private final ArrayList<Token> children;

    public BracketToken(char open, char close, ArrayList<Token> children) {
        this.open = open;
        this.close = close;
        this.children = children;
        StringBuffer sb = new StringBuffer();
        sb.append(open);
        for (Token t : children) {
            // Children without a name are written with toString. The text is built once, so later
            // changes to the list do not update name.
            sb.append(t.getName() != null ? t.getName() : t.toString());
        }
        sb.append(close);
        name = sb.toString();
    }

    public ArrayList<Token> getInside() {
        return children;
    }

    public char getOpen() {
        return open;
    }

    public char getClose() {
        return close;
    }

    /**
     * The locant list the bracket holds when its only content is one locant list, e.g. "(+1)";
     * otherwise null.
     */
    public LocantList toNumbering() {
        // A bracket holding anything besides the locant list gives null, as does an empty bracket.
        if (children.size() == 1 && children.get(0) instanceof LocantList) {
            return (LocantList)children.get(0);
        }
        return null;
    }

    public String getValue() {
        return name;
    }

    public String getTypeInString() {
        return "BRACKET";
    }
}
