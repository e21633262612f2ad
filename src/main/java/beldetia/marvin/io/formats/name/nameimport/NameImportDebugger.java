/*
 * Runs one fixed sample name through the name-to-structure steps and prints each stage to standard
 * output: the standardized and lexed token table, the parsed structure, and then its SMILES. An
 * error in either stage prints a stack trace instead of ending the program. If lexing fails,
 * tokens stays null and the parsing stage is skipped.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.marvin.io.formats.name.nameimport.lex.NameLexer;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 *
 * Only for testing. Prints information about the name.
 *
 */
public class NameImportDebugger {

    private static String[] getTokenInfo(Token token) {
        String[] result = new String[4];

        result[0] = token.getName();

        // The class string, such as "class a.b.BracketToken", is cut after its last dot to leave
        // just "BracketToken".
        result[1] = token.getClass().toString();
        int indexOfDot = result[1].lastIndexOf('.');
        result[1] = result[1].substring(indexOfDot + 1);

        result[2] = token.getValue();

        result[3] = token.getTypeInString();

        return result;
    }

    public static void main(String[] args) {
        boolean prefixMode = false;
        String name = "1,3-Butadiene, 1, 4-diphenyl-, (E,E)- (8CI)";
        System.out.println("Name: " + name);
        System.out.println();

        ArrayList<Token> tokens = null;
        try {
            // Standardize.get runs first, so the lexer gets the same normalized text that ordinary
            // import gives it.
            tokens = NameLexer.parse(Standardize.get(name), prefixMode);
            printTokens(tokens);
        } catch (Exception e) {
        	e.printStackTrace(System.out);
        }

        if (tokens != null) {
            try {

                Structure s = IUPACParserCore.parseTokens(tokens);
                s.print();
                    Molecule mol = s.getMolecule();
                    String smiles = mol.toFormat("smiles");
                    System.out.print(smiles);
            }  catch(Exception e){
            	e.printStackTrace(System.out);
            }
        }
    }

    private static void printTokens(ArrayList<Token> ts) {
        printTokens(ts, 0);
        System.out.println();
    }

    private static void printTokens(ArrayList<Token> ts, int tabs) {

        for (int i = 0; i < ts.size(); i++) {

            for (int t = 0; t < tabs; t++) {
                System.out.print('\t');
            }

            Token token = ts.get(i);

            String[] data = getTokenInfo(token);
            for (int n = 0; n < data.length; n++) {
                System.out.print(data[n] + "\t");
                // Values shorter than 8 characters get a second tab, so that with 8-wide tab stops
                // every column starts on the same stop.
                if (data[n].length() < 8) {
                    System.out.print("\t");
                }
            }
            System.out.println();
            
            // A bracket token holds its own token list, which is printed one tab deeper so the
            // output shows the nesting.
            if(token instanceof BracketToken){
            	printTokens(((BracketToken)token).getInside(), 1 + tabs);
            }
        }
    }
}
