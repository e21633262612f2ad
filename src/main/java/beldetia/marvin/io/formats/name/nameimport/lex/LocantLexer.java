/*
 * Exposes static entry points that reuse NameLexer's locant parsing on standalone strings: a
 * space-separated locant list, whose spaces are turned into commas before lexing, or a single
 * simple locant.
 */
package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;

public class LocantLexer {

    /**
     * Parses a locant list where the locants are separated by spaces. Spaces are handled same way as commas.
     */
    public static LocantList parseSpaceSeparatedLocants(String s) {
        String commaSeparated = s.replace(' ', ',');
        ArrayList<Token> tokens = new ArrayList<Token>();
        // Passing (char)0 as the bracket means no closing character ends the list; exactly one
        // LocantList token must result, otherwise the input is rejected.
        new NameLexer(commaSeparated).parseLocantList(tokens, (char)0);
        if (tokens.size() == 1) {
            Token token = tokens.get(0);
            if (token instanceof LocantList) return (LocantList)token;
        }
        throw new RuntimeException("Wrong locant list format: " + s);
    }

    public static SimpleLocant parseSimpleLocant(String s) {
        NameLexer lexer = new NameLexer(s);
        // The cast requires a SimpleLocant, so input that parses as a stereo, ion or other locant
        // kind raises ClassCastException.
        return (SimpleLocant)lexer.parseLocant();
    }
}
