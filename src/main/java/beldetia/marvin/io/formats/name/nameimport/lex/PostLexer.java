/*
 * Post-processes the token list from NameLexer and judges whether it can stand as a complete name.
 * fix drops [IGNORE] tokens, inserts a '-' between a locant list and a following bracket, replaces
 * "benz" with a "benzo" dictionary token four places before an [ANNULENE], and appends an ion
 * ending after trailing ion numbering. canBeValidName then rejects an empty list, a trailing
 * locant list or number, and a final word that the dictionary marks as a prefix.
 */
package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.naming.NamePrefixException;

import java.util.ArrayList;

public class PostLexer {

    static ArrayList<Token> fix(ArrayList<Token> tokens) {
        Token last = null;
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            // The index steps back so that the element shifted into slot i is visited next.
            if (token.getValue().equals("[IGNORE]")) {
                tokens.remove(i--);
            }
            if (token instanceof BracketToken && last instanceof LocantList) {
                // add minus, e.g., 1(2H)-benzene to 1-(2H)-benzene
                if (last.getType() != LocantList.FUSED_LOCANTS) {
                    // The i++ keeps i on the bracket token after the insert, e.g. [1][(2H)]
                    // becomes [1][-][(2H)]; fused locant lists get no separator.
                    tokens.add(i++, new Separator('-'));
                }
            }
            // [ANNULENE] fix benzo with blashko
            if (token.getValue().equals("[ANNULENE]") && i >= 4 && tokens.get(i - 4).getName().equals("benz")) {
                StructureToken replace = new StructureToken("benzo", StructureLexer.getDict().get("benzo"));
                tokens.set(i - 4, replace);
            }
            last = token;
        }

        final Token lastToken = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
        // A name ending in ion numbering, bare or inside brackets such as (+1), gets a space and
        // an "ion" EndingToken appended.
        if (isIonNumbering(lastToken)) {
            tokens.add(new Separator(' '));
            tokens.add(new EndingToken("ion", "[ION]"));
        }
        return tokens;
    }

    static boolean canBeValidName(ArrayList<Token> tokens, boolean dataMining) throws NamePrefixException {
        if (tokens.isEmpty()) return false;
        Token last = tokens.get(tokens.size() - 1);
        // In data-mining mode a trailing locant or number raises NamePrefixException carrying its
        // text, instead of returning false.
        if (last instanceof LocantList || last instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number) {
            if (dataMining) throw new NamePrefixException(last.toString());
            else return false;
        }
        String suffix = last.getName();
        // A dictionary entry for the last word plus "a" whose value ends in '*' marks that word as
        // a prefix, so the name is incomplete.
        String a = StructureLexer.getDict().get(suffix + "a");
        if (a != null && a.endsWith("*")) {
            return false; // prefix
        }
        return true;
    }

    private static boolean isIonNumbering(Token token) {
        LocantList locants = null;
        if (token instanceof LocantList) {
            locants = (LocantList)token;
        }
        if (token instanceof BracketToken) {
            locants = ((BracketToken)token).toNumbering();
        }
        return locants != null && locants.getType() == LocantList.ION_NUMBERING;
    }
}
