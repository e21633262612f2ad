package beldetia.marvin.io.formats.name.nameimport;

public class Standardize {
	
	public static String get(String S) {
		
		// Prime and tick characters are mapped to ASCII quotes before lowercasing and greek
		// replacement.
		String result = S.trim()
		// 0092: right single tick, 0094: right double tick
		.replace('\u0092', '\'')
		.replace('\u0094', '"')
		// 2032: single prime, 2033: double prime, 2034: triple prime, 2057: quadruple prime
		.replace('\u2032', '\'')
		.replace('\u2033', '"')
		.replace("\u2034", "\'\'\'")
		.replace("\u2057", "\"\"")
		;
		result = toLowerCase(result);
		result = result
		// used for .alpha. e.g. [4H][D]4alpha
		.replace(".alpha.", "\u03B1")
		.replace(".beta.", "\u03B2")
		.replace(".omega.", "\u03C9")
		// used for alpha. e.g. alpha-(3,6-Dimethyl-2-pyridyl)-N-methylnitrous amide
		.replaceAll("alpha([^a-z]|$)", "\u03B1$1")
		.replaceAll("beta([^a-z]|$)", "\u03B2$1")
		.replaceAll("omega([^a-z]|$)", "\u03C9$1")
		;
		// Runs after lowercasing, so the upper-case checks apply only when lowercasing was
		// skipped.
		if (result.startsWith("a-") || (result.startsWith("A-"))) {
			result = "\u03B1" + result.substring(1);
		}
		if (result.startsWith("b-") || (result.startsWith("B-"))) {
			result = "\u03B2" + result.substring(1);
		}
			        
		return result;
	}
	

	// This is useful in importing:
	// We don't translate to lower case all upper case letters in connection with lowercase letters.
	// This heuristics is needed for titles with upper case letters in it: "... Op.1111 ..."
	// WARNING: This method is lossy if return value is lower case.
	//          i.e. toLowerCase(toLowerCase(x)) may be different than toLowerCase(x).
	private static String toLowerCase(String S) {		
		int length = S.length();
		// Strings of 4 characters or fewer, or with an upper-case letter after a lower-case one,
		// are returned unchanged.
		if (length <= 4) {
			// do not modify certain short strings like Co
			return S;
		}

		if (hasUpperAfterLower(S)) {
			// do not apply toLowerCase()
			return S;
		}
		
		// The buffer is created lazily; if nothing is lowered the original string is returned.
		StringBuffer sbr = null;
		for (int i = 0; i < length; i++) {			
			char c = S.charAt(i);
			int keepUnchanged = keepCharsUnchanged(c, i, length, S);
			if (keepUnchanged > 0){
				if(sbr != null){
					sbr.append(S.substring(i, i+keepUnchanged));
				}
				// Skips the rest of a run that is kept unchanged, e.g. 3 characters for "CI)".
				i += keepUnchanged - 1;
			}else{
				if(sbr == null){
					sbr = new StringBuffer(S.substring(0, i));
				}
				sbr.append(Character.toLowerCase(c));
			}
		}
		if(sbr == null){
			// S is already lower case or ambigious
			return S;
		}
		return sbr.toString();
	}
	
	private static boolean hasUpperAfterLower(String str){
		int length = str.length();
		if(length == 0){
			return false;
		}
		char c1 = str.charAt(0);
		char c2;
		for (int i = 1; i < length; i++) {
			c2 = str.charAt(i);
			if(Character.isLowerCase(c1) && Character.isUpperCase(c2)){
				return true;
			}
			c1 = c2;
		}
		return false;
	}
	

	static int keepCharsUnchanged(char c, int i, int length, String S){
		// Returns how many characters starting at i keep their case, or 0 to lowercase this
		// character.
		if (!Character.isUpperCase(c)) return 1;
		if(isSingle(c, i, length, S)) return 1;
		if(isDoubleUpper(c, i, length, S)) return 2;
		if(isRomanNumeral(c, i, length, S)) return 1;
		if(isCasNameVersion(c, i, length, S)) return 3;
		
		int countUpperThenNumber = countUpperThenNumber(i, length, S);
		if(countUpperThenNumber != 0){
			return countUpperThenNumber;
		}
		return 0;
	}
	
	static boolean isSingle(char c, int i, int length, String S){
		// True when the upper-case letter has no letter on either side.
		return !(i != 0        && Character.isLetter(S.charAt(i-1)))
		&& !(i + 1 != length && Character.isLetter(S.charAt(i+1)))
		;
	}
	
	static boolean isDoubleUpper(char c, int i, int length, String S){
		boolean doubleUpper = i + 1 < length
				&&  !(i != 0        && Character.isLetter(S.charAt(i-1)))
				&&  Character.isUpperCase(S.charAt(i+1))
				&&  !(i + 2 != length && Character.isLetter(S.charAt(i+2)))
				;
		if(doubleUpper){
			return true;
		}
		return false;
	}
	
	/**
	 * Part of a roman numeral, such as II
	 */
	static boolean isRomanNumeral(char c, int i, int length, String S){
		if(!isRomanNumeral(c)) return false;
		// Every character back to a space or '(' and forward to a space or ')' must be I, V or X.
		for(int j = i; --j >= 0; ){
			char prev = S.charAt(j);
			if(prev == ' ' || prev == '('){
				break;
			}
			if(!isRomanNumeral(prev)){
				return false;
			}
		}
		for(int j = i; ++j < length; ){
			char next = S.charAt(j);
			if(next == ' ' || next == ')'){
				break;
			}
			if(!isRomanNumeral(next)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Is a roman numeral letter (I, V or X)
	 */
	static boolean isRomanNumeral(char c){
		return c == 'I' || c == 'V' || c == 'X';
	}
	
	/**
	 * CAS name version, such as (8CI)
	 */
	static boolean isCasNameVersion(char c, int i, int length, String S){
		if(c != 'C'){
			return false;
		}
		// Requires a digit before and "I" followed by ')' or ',' after, as in "(8CI)".
		if(i == 0 || i >= length-2){
			return false;
		}
		if(Character.isDigit(S.charAt(i-1))
		&& S.charAt(i + 1) == 'I'
		&& (S.charAt(i + 2) == ')' || S.charAt(i + 2) == ',')
		){
			return true;
		}
		return false;
	}
	
	/**
	 * such as CO2
	 */
	static int countUpperThenNumber(int i, int length, String S){
		// Counts the upper-case run up to the first digit, e.g. "CO2" at C gives 2. Returns 0 if a
		// non-upper-case character or the end comes first.
		for(int j = 1, k = i + j; k < length; j++, k++){
			char next = S.charAt(k);
			if(Character.isDigit(next)){
				return j;
			}
			if(!Character.isUpperCase(next)){
				return 0;
			}
		}
		return 0;
	}

}
