/*
 * Converts a name to a molecule by lexing it, parsing the tokens into a Structure, and building a
 * molecule that is then written as CXSMILES and imported again as a fresh copy. A null result
 * means the name is not handled, either because it is blacklisted or because the CXSMILES fails to
 * import. IUPACNameReader's converter loop treats null as a cue to try the next converter. Parser
 * errors are rethrown as NameFormatException.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameimport.lex.NameLexer;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class SystematicNameConverter implements NameConverter{


	/**
	 * Passed to the lexer on every convert call; IUPACNameReader sets it when switching data
	 * mining mode.
	 */
	private boolean prefixMode;

	@Override
	public Molecule convert(String name) throws NameFormatException {
		if(blackListed(name)){
			return null;
		}
		ArrayList<Token> ts = NameLexer.parse(name, prefixMode);
		Molecule molecule;
        try {
        	Structure s = IUPACParserCore.parseTokens(ts);
        	molecule = s.getMolecule();
        }catch(MolNameFormatException e){
        	throw new NameFormatException(e);
        }
        String cxsmiles = molecule.toFormat("cxsmiles");
        try {
        	return MolImporter.importMol(cxsmiles, "cxsmiles");
        } catch (MolFormatException e) {
        	return null;
		}
	}

	@Override
	public boolean setPrefixMode(boolean prefixMode) {
		this.prefixMode = prefixMode;
		return true;
	}

	private static boolean blackListed(String str) {
		// Names under four characters are rejected, except "tin" and "CoA".
		if(str.length() < 4 && ! str.equalsIgnoreCase("tin") && !str.equalsIgnoreCase("CoA")){
			return true;
		}
		final String lStr = str.toLowerCase();
		if(lStr.endsWith(" but")){ // Butadiene
			return true;
		}
		if(lStr.equals("tell")  // Telluride
		|| lStr.equals("formal")
		|| lStr.equals("germ")
		|| lStr.equals("voltage")
		 ){
			return true;
		}
		return false;
	}
}
