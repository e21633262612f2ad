/*
 * Checks lines against simple SMILES and SMARTS syntax rules and prunes the smiles, cxsmiles,
 * smarts and cxsmarts candidates in the shared RecognizerList. tryToRecognize skips empty and '#'
 * lines and keeps only cxsmiles when a line ends in '|'. Any other line goes to canBeSMILES or
 * canBeSMARTS, depending on the format this recognizer was made for. canBeSMILES builds on
 * canBeSMARTS, which removes bracket atoms and reaction arrows before checking each remaining
 * character against CAN_BE_IN_BRACKETLESS_SMARTS.
 */
package beldetia.formats.recognizer;

public class SMILESRecognizer extends Recognizer {

	private boolean needsMore 			= true;
    private int numCommentLines = 0;
    private String format;
	/**
	 * Indexed by character code; canBeSMARTS rejects any character of code 256 or above.
	 */
	private static final boolean[] CAN_BE_IN_BRACKETLESS_SMARTS = new boolean[256];
    static {
		for (int i=0; i<256; i++) {
			if ("aAbBrcClnNoOpPsSIF0123456789.%\\/-=#:~!@?;()*,&".indexOf(i)>=0) {
				CAN_BE_IN_BRACKETLESS_SMARTS[i] = true;
			}
			if (i == '\n'  ||  i == '\r') {
				CAN_BE_IN_BRACKETLESS_SMARTS[i] = true;
			}
		}
    }

	////////////////////////////////////////////////////////////////////////////

	public SMILESRecognizer(String format) {
        this.format = format;
	}

	public void tryToRecognize(String line, int linenum, RecognizerList l) {
		if (line.length() == 0) {
			return;
		}
		if (isComment(line)) {
			return;
		}

        if (isCxSMILESLine(line)) {
            l.removeAllExcept("cxsmiles");
            return;
        }

        if (isComment(line)) {
            numCommentLines = numCommentLines+1;
        }
        // A failed check removes both the plain and the cx variant, because both use the same line
        // test.
        if (format.equals("smiles")  ||  format.equals("cxsmiles")) {
            if (!canBeSMILES(line)) {
                l.remove("smiles");
                l.remove("cxsmiles");
                needsMore = false;
            }
        } else if (format.equals("smarts") || format.equals("cxsmarts")) {
			if (!canBeSMARTS(line)) {
                l.remove("smarts");
                l.remove("cxsmarts");
                needsMore = false;
			}
		}
		if (linenum-numCommentLines > 5) {
			needsMore = false;
		}
	}

	public boolean needsMore() {
		return needsMore;
	}

	////////////////////////////////////////////////////////////////////////////

    public static boolean canBeSMILES(String line) {
		if (isComment(line)) {
			return true;
		}
		// Beyond canBeSMARTS, this rejects any of "~,$&!;" before the first space or tab. It scans
		// the raw line, so bracket contents count too, and "[N;H2]C" fails.
		if(canBeSMARTS(line)){
			for (int i=0; i<line.length(); i++) {
				char ch = line.charAt(i);
				if (ch == ' '  ||  ch == '\t') {
					return true;
				}
				if ("~,$&!;".indexOf(ch)>=0) {
					return false;
				}
			}
			return true;
		}
        return false;
    }

    public static boolean canBeSMARTS(String line){
		if (isComment(line)) {
			return true;
		}
		// The scan starts at index 1, so a leading space does not cut the line; everything from
		// the first later space or tab is dropped.
		for (int i=1; i<line.length(); i++) {
			char ch = line.charAt(i);
			if (ch == ' '  ||  ch == '\t') {
				line = line.substring(0, i); // minden utána levágva.
                break;
			}
		}
		if(line.endsWith(",")){
			return false;
		}
		// Only the first '$' is checked, and the answer is given here without the later tests:
		// "$(C)" passes and "C$" fails.
		int dindex = line.indexOf('$');
		if(dindex>=0){
			if(dindex<line.length()-1 && line.charAt(dindex+1) == '('){
				return true;
			}
			return false;
		}
		if(isInteger(line)){
			return false;
		}
		for (int i=0; i<line.length(); i++) {
            char c = line.charAt(i);
			// Each bracket atom is cut out together with its brackets, and i-- re-checks the
			// character that moved into position i, so "C[NH3+]C" becomes "CC". A '[' with no ']'
			// before the next '[' fails, and so does a stray ']'.
			if (c == '[') {
				int ender = line.indexOf(']',i+1);
				int starter = line.indexOf('[',i+1);
				if (ender < 0  ||  (starter >= 0 && starter<ender)) {
					return false;
				}
				String news = line.substring(0, i) + line.substring(ender+1);
				line = news;
                i--;
			} else if (c == ']') {
				return false;
			}
		}
        // Exactly two '>' mark a reaction: the arrows are dropped and '+' becomes '.', so "CC>>CO"
        // is checked as "CCCO".
        int i1 = line.indexOf('>');
        int i2 = line.indexOf('>', i1+1);
        int i3 = line.indexOf('>', i2+1);
        if (i1>=0 && i2>=0 && i3<0) {
            // modifying the line because of reaction lines
            StringBuffer sb = new StringBuffer();
            for (int i=0; i<line.length(); i++) {
                char c = line.charAt(i);
                if (c =='>') {
                    continue;
                }
                if (c =='+') {
                    c = '.';
                }
                sb.append(c);
            }
            line = sb.toString();
        }

		for (int i=0; i<line.length(); i++) {
			char c = line.charAt(i);
			if (c>=CAN_BE_IN_BRACKETLESS_SMARTS.length
					|| !CAN_BE_IN_BRACKETLESS_SMARTS[c]) {
                if (c == 'H' && canBeSMILESWithBadHydrogenAt(line, i)) {
                	continue;
                }
				return false;
			}
			// 'r' and 'l' are allowed only as the second letter of Br and Cl: "CBr" passes and
			// "Cr" fails.
			if ("rl".indexOf(c) >= 0) {
				// testing r and l
				if (i==0) {
					return false;
				}
				char cbefore = line.charAt(i-1);
				if((cbefore!='B' && c=='r') || (cbefore!='C' && c=='l')) {
					return false;
				}
			}
		}
		return true;
    }

	public static boolean isComment(String line) {
		return line.startsWith("#");
	}

	////////////////////////////////////////////////////////////////////////////

	private static boolean canBeSMILESWithBadHydrogenAt(String line, int i) {
		// A bare H is accepted only as "(H)", as ")H.", or as ")H" at the end of the line.
		if (line.charAt(i) != 'H' || i==0) {
			return false;
		}
		if (i < line.length()-1) {
			if (line.charAt(i-1) == '('  &&  line.charAt(i+1) == ')') {
				return true;
			} else if (line.charAt(i-1) == ')'  &&
					line.charAt(i+1) == '.') {
				return true;
			}
		}
		if (i == line.length()-1  &&  line.charAt(i-1) == ')') {
			return true;
		}
		return false;
	}

	private static boolean isInteger(String line) {
		// An optional sign followed by one or more digits; "+" alone is not an integer.
		line = line.trim();
		if(line.startsWith("-")|| line.startsWith("+")){
			line = line.substring(1);
		}
		if (line.length() != 0) {
			for (int i=0; i<line.length(); i++) {
				char c = line.charAt(i);
				if (c<'0' || c>'9') {
					return false;
				}
			}
			return true;
		}
        return false;
	}

	////////////////////////////////////////////////////////////////////////////

    private static boolean isCxSMILESLine(String line) {
        return line.endsWith("|");
    }

}
