package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.DictionaryTable;
import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.UnknownTokenException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SpecialGroup;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.util.DotfileUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Splits names into structure tokens using the naming dictionaries.
 */
public class StructureLexer {
    private static final String path = "/beldetia/marvin/io/formats/name/nameimport/";
    static final String functionalgroupPath = "/beldetia/marvin/templates/functionalgroups";
    
    private static DictionaryTable dict = null;
    private static String PREFIX = "[PREFIX]";

    /**
     * Calculates structure tokens base on the given string.
     * @param s input userstring
     * @param tokens reference to the tokenlist produced by the caller
     * @throws NameFormatException if a structure cannot be assigned to the userstring
     */
    static void addStructures(String s, ArrayList<Token> tokens) throws NameFormatException {
        // keys and values are parallel lists: keys holds the structures and values holds the
        // naming commands, in name order.
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        if (!cutName(s,keys,values)) {
        	throw new UnknownTokenException(s);	
        }
        for (int i = 0; i < keys.size(); i++) {
        	tokens.addAll(dictformatToTokenList(keys.get(i),values.get(i)));
        }
    }

    //Load the dictionaries file
    private static void loadDictionary() {
    	// The dictionary is built lazily on first use and is not synchronised. If the user
    	// dictionary file cannot be read because of a security restriction, only the built-in
    	// dictionaries are used.
    	DictionaryTable table = new DictionaryTable(new String[]{functionalgroupPath, path + "fused_dict", path + "dictionary", path + "nonSmilesDict"});
    	//check the user defined dictionary
		try {
			table.addUserDictionaryFile(DotfileUtil.getDotFile("/name_dictionary_substitutable.smi"));
		} catch (SecurityException e) {
			System.err.println("Cannot access user dir");
		}
    	dict = table;
    }

    /**
     * Use new dictionaries file next time the dictionary get used
     */
    public static void reloadDictionary() {
        // Forces getDict to build the dictionary again on its next call.
        dict = null;
    }

    /**
     * Returns the structure dictionary
     * @return a hashtable which contains (naming command, structure) pairs
     */
    static DictionaryTable getDict() {
        if (dict == null) {
            loadDictionary();
        }
        return dict;
    }

    /**
     * Calculates the longest structure and rearrange keys and values in such a way that longest
     * structure is first. this function creates keys and values
     * as outputs, the function has no direct connection with the object.
     * 
     * @param s the string to cut
     * @param keys (structure)
     * @param values (naming command)
     * @return true if string is cutable false otherwise
     */
    private static boolean cutName(String s, ArrayList<String> keys, ArrayList<String> values) throws NamePrefixException, NameFormatException {
        boolean cutableString = cutName(s, keys, values, new ArrayList<String>());
        // A PREFIX key marks an unknown part of the name. If the last PREFIX is the final token,
        // the name is reported as a prefix error; anywhere else, it is a format error.
        int i = keys.lastIndexOf(PREFIX);	//check if any part of string is unknown (PREFIX)
        if (i != -1) {
        	if (i == keys.size()-1){
        		throw new NamePrefixException(values.get(i));        		
        	} else {
        		throw new NameFormatException(values.get(i));        		
        	}
        }
        return cutableString;
    }

    //Cut the given string recursively into smaller ones and look up the longest existing fragment of s by using the naming dictionaries 
    //keys stores the structures and 
    //values stores the naming commands found for them
    //seenStrings stores the index pairs of those substrings which were already tried
    private static boolean cutName(String s, ArrayList<String> keys, ArrayList<String> values, ArrayList<String> seenStrings) throws NamePrefixException {
        // Finds the longest dictionary suffix, then recursively cuts the prefix in front of it. If
        // the prefix cannot be cut, the next shorter suffix is tried. seenStrings records "begin
        // len" and "0 end" pairs so that a split is not explored twice, which would otherwise make
        // the search blow up exponentially.
        int len = s.length();
        int i = 0;
        int begin = 0;
        ArrayList<String> tmpValues = new ArrayList<String>();
        ArrayList<String> tmpKeys = new ArrayList<String>();

        while (begin < len) {
            while (begin < len && !isValidFragment(s.substring(begin, len))) {//skip to the longest known suffix
                begin++;
            }
            if (begin >= len) {
                return false;
            }
            addToList(s.substring(begin, len), tmpValues, tmpKeys);
            boolean nocut = begin != 0 && (seenStrings.contains(begin+" "+s.length()) || seenStrings.contains("0 "+(begin-1)));
            if (!nocut && begin > 0) {//remember this split so it is not tried again
            	seenStrings.add(begin+" "+s.length());
                seenStrings.add("0 "+(begin-1));
            }
            //if the structure is cuttable at begin (longest suffix is) find the prefix
            if (!nocut && cutName(s.substring(0, begin), tmpKeys, tmpValues, seenStrings)) {
                break;
            } else if (begin < len - 1) {
                begin += 1;
                tmpValues.clear();
                tmpKeys.clear();
            } else {
                return false;
            }
        }
        // Results are only added to the caller's lists once the whole string has been cut, because
        // a failed branch clears its own temporary lists.
        values.addAll(0, tmpValues);
        keys.addAll(0, tmpKeys);
        validateStructures(values,keys);
        return true;
    }

    //Check if the word which start at index "index" is a chain type
    //In that case, if there are no right side type spaces then consider this word as a whole chain
    //For example, benzyl looks a good slice for the high level function "cutName", but here we know that benzyl is a prefix, 
    //hence we want to cut the whole structure
    private static void validateStructures(ArrayList<String> tmpValues, ArrayList<String> tmpKeys) {
    	// Compares each token with the one after it, so the last token is never the "forward"
    	// token.
    	for (int index = 0; index < tmpKeys.size()-1; index++) {//process each tokens one by one
    		String forward = tmpKeys.get(index);				//the current token
    		String backward = tmpKeys.get(index+1);			//the __next__ token after current token
    		String backwardKey = tmpValues.get(index)+"a";		//the naming token of the current structure extended by "a"
    		if (Util.isCharbonChain(forward) && backward.endsWith(".")) {//if current token is a carbon chain and the next token is ending with a "separator" parenth
    			if (!isChainEnding(backward) 							//if the next token isn't a chain ending token (eg. syl, alkyl)
    				&& getDict().containsKey(backwardKey)) {			//and the extended naming token is in the dictionary
    				tmpKeys.remove(index);							//then replace the chain by the structure of the extended naming token
    				tmpKeys.add(index,getDict().get(backwardKey));
    			} 
    		}
    	}
    }

    //Checks whether the fragment is known from the dictionary
    private static boolean isValidFragment(String sep) {
    	if (!getDict().containsKey(sep) && !sep.equals(" ")) {
    		// Lets an elided final vowel match. For example "xxxxe" matches the entry "xxxx", as
    		// long as that entry is not an ending structure.
    		if (sep.length() >= 5 && (sep.endsWith("e") || sep.endsWith("o"))) {//fragments of length 5 or more ending with e or o are also tried without that last letter
    			String beheaded = getDict().get(sep.substring(0, sep.length()-1));//the shortened fragment must not be an ending token
    			return beheaded != null && beheaded.indexOf(".") < 0;
    		} else {
    			return false;
    		}
    	}
		return true;
	}
    
    //Checks whether it is a chain ending type namingtoken
    private static boolean isChainEnding(String tvalue) {
    	return tvalue.equals(".") || tvalue.equals("=.") || tvalue.equals("#.") || tvalue.equals("|.") || tvalue.equals("|=.") || tvalue.equals("|#."); 
	}
    
    //Add naming command and structure pair to valuelist and keylist respectly
    private static void addToList(String s, ArrayList<String> valueList, ArrayList<String> keyList) throws NamePrefixException, MolNameFormatException {
        if (s.equals(" ")) {
            valueList.add(0, s);
            keyList.add(0, s);
        } else {
            String substitutedValue = getDict().get(s);			//try to get the structure for the naming command s
            if (substitutedValue == null) {						//no structure found
            	// Mirrors isValidFragment: if the full name misses, the name without its last
            	// character is used as the naming command.
            	s = s.substring(0, s.length()-1);				//try without the last character
            	substitutedValue = getDict().get(s);			//look again in the dictionary
            }
            
            valueList.add(0, s);//add the naming command as the first element
            keyList.add(0, substitutedValue);//add the structure as the first element            
        }
    }

    //Generates a token list based on a structure - naming command pair
    private static ArrayList<Token> dictformatToTokenList(String keyB, String valueA) {
        ArrayList<Token> list = new ArrayList<Token>();
        // The naming command "o" produces no token.
        if (valueA.equals("o")) {//if there is no structure return with an empty tokenlist
        	return list;
        }
        Token token = null;
        // The structure suffix decides the token type. A trailing "." means an ending token, and a
        // trailing "*" means a multiplier. The multiplier's third argument is 0 when the command
        // ends in "a" and 1 otherwise.
        if (keyB.endsWith(".")) {
            token = new EndingToken(valueA, keyB);
        } else if (keyB.endsWith("*") && keyB.length() > 1) {
        	int e = 1;
        	if (valueA.endsWith("a")) {//e must be determined since names for -en*- are numbers, not multi/bis prefixes
        		e = 0;
        	}
            token = new beldetia.marvin.io.formats.name.nameimport.lex.data.Number(valueA, keyB, e);
        } else if ((keyB.equalsIgnoreCase("H") || keyB.equalsIgnoreCase("-H")) && !valueA.equals("hydrogen")) {//remove ambiguity between naming command for structure containing an Hydrogen atom 
        																								//and actual hydrogen atoms
        	token = new Hydro(valueA, keyB);//without this, an actual hydrogen atoms whould have a token hydro
        } else if (keyB.equals(" ")) {
            token = new Separator(' ');
        } else if (valueA.equalsIgnoreCase("spiro") || valueA.equalsIgnoreCase("cyclo")) {
        	token = new SpecialGroup(valueA);
        } else {
        	token = new StructureToken(valueA, keyB);
        }
        if (token != null) {
            list.add(token);
        }
        return list;
    }
    
    public static boolean refineUnknownToken = false;
    
    /**
     * Returns s unchanged unless refinement is switched on. Otherwise it repeatedly strips the
     * longest dictionary command found at the start, then cuts the string before the earliest
     * ending token, or before a command that finishes the string. This reads dict directly, so the
     * dictionary must already be loaded.
     */
    static String findUnknownToken(String s) {
		if (!refineUnknownToken) {
			return s;
		}
		int prefix = 0;
		int suffix = s.length();
		Set<Map.Entry<String,String>> toks = dict.entrySet();
    	for (Map.Entry<String,String> e : toks) {
    		String namingcommand = e.getKey();
    		String structure = e.getValue();
    		int ind = (s.indexOf(namingcommand));
    		boolean isEndingToken = (structure.endsWith(".") || structure.equals("[PREFIX]"));
    		if (ind != -1) {
    			if (ind == 0) {//start of the given string
    				if (!structure.equals("[PREFIX]")) {
    					if (namingcommand.length() > prefix) {
    						prefix = namingcommand.length();
    					}
    				}
    			} else if ((isEndingToken || ((ind + namingcommand.length()) == s.length())) && ind < suffix){
    				suffix = ind;
    			}
    		}
    	}
    	
    	if (prefix > 0) {
    		//we found a prefix eg: 8-OH from 8-OH-pentane...
			 return findUnknownToken(s.substring(prefix));
		}
		return s.substring(0,suffix);
	}
}
