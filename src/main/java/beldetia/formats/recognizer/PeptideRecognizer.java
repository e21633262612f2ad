package beldetia.formats.recognizer;

import beldetia.marvin.io.formats.peptide.AminoAcidSource;
import beldetia.util.StringUtil;

import java.util.StringTokenizer;

/**
 * To recognize a peptide file
 * The following rules are used:
 * 1st rule:
 * If the line contains a character that is not the translation sign of a custom
 * AA (or it is a correct custom AA sign, but in wrong pattern, for example: U-C
 * with a hyphen is wrong because U is the 1-letter AA sign of selenocystein.)
 * If we don't know the format yet, the line is not necessarily a correct peptide
 * - it still can be a SMILES. After reading the last line, if all the lines are
 * empty, then we say that it is not a peptide.
 *
 * 2nd rule:
 * If all letters are lowercase letters, but the custom AA numbers are not in
 * the appropriate pattern (not between brackets), then we decide that the line
 * cannot be a peptide
 *
 * 3rd rule:
 * If all signs are correct and one or more lowercase letters (except X) are present
 * in the line, but there are no brackets for incorrect custom AA patterns, the line is 1-letter peptide:1.
 * Because we already checked in the 1st rule, that 1, 2, 3, ..., 0 cannot be the
 * translation sign, of any custom AA, except X.
 *
 * 4th rule:
 * If all signs are correct and one or more lowercase letters (except X) are present
 * in the line and if X letter is present, but there are brackets for incorrect
 * custom AA patterns and then we check if these custom AAs are correct for
 * further extraction - are numbers between brackets 1 and 2 etc.
 * If the custom AAs are correct in length in each case, the line is 1-letter peptide:1
 *
 *
 * When the lines are given tgether, then the decision is not necessarily decided
 * instantly, because there may be some correct 3-letter peptides in the file
 * (like this if all lines are 1-letter peptides - then a line can be a correct
 * SMILES as well) so we cannot decide that the line cannot be 3-lettter peptide:
 * if we found an uppercase letter between lowercase letters, because SMILES can
 * give such errors. But if the length is not correct (not a multiple of 3), then
 * we can be sure that it is not a 3-letter peptide, since its lengths must be
 * multiples of 3 to come from 1-letter peptides. (uppercase letters corresponds
 * lines with smiles).
 * for example None-Hse-Asp-Leu (only for 3-letter SMILES this can be true so
 * we check for 3-letter peptide first and 1-letter peptide in last)
 *
 * For some lines, we can decide immediately, for some not. If we cannot decide,
 * then the peptide cannot be the target format yet - it still can be anything else.
 *
 * Then on the first empty line we decide that if the one-line peptide found is not a correct
 * 1-letter peptide:1 format, then it is necessarily 3-letter peptide:3
 */
public class PeptideRecognizer extends Recognizer{
    
    /**
     * needsMore turns false once this recognizer has decided, or after line 5.
     */
    private boolean needsMore = true;
    private String format;
    /**
     * emptylines stays true only while every line seen so far was empty.
     */
    private boolean emptylines = true;
    
    /**
     * constructor
     *
     */
    public PeptideRecognizer(String format){      
        this.format = format;
    }
    
    /**
     * tries to recognize a given structure - if possibly cannot be recognized, the the structure should be leave it in the list and decide later (after reading the whole file)
     * @param line the line to try to recognize
     * @param lineNum the number of line being processed
     * @param recognList the reconigzerList - to take out the format if it cannot be that format further (percossible, if not immediately decided)
     */
    @Override
    public void tryToRecognize(String line, int lineNum, RecognizerList recognList) {
        // Decides the peptide candidate named by format, one line at a time. A line that rules out
        // a variant removes it from the shared list, and a 3-letter line of 6 or more characters
        // removes every other format.
        boolean emptyLine = line == null || line.trim().equals("");
        //see the header file for the 4 rules
        if (format.equals("peptide")) { //1st rule
            boolean canBe1 = canBe1LetterPeptide(line);
            boolean canBe3 = canBe3LetterPeptide(line);
            if (canBe1 || canBe3) {
                if (canBe3) {
                    // The length test counts the whole line, including terminal groups and spaces.
                    if (line.length()>=6){ //a long enough 3-letter line decides the format
                        recognList.removeAllExcept("peptide:3");//all but this
                       needsMore = false; //we have found the format, do not need more for this one
                    }    
                }                
            } else {               
                // An empty line never excludes a format, but it still ends the decision for the
                // generic format.
                if (!emptyLine) {              
                    recognList.remove(format);
                    recognList.remove("peptide:1");
                    recognList.remove("peptide:3");                   
                }
                needsMore = false; //if one line cannot be recognised, no more can be recognised
            }
        } else if (format.equals("peptide:1")) {
            boolean canBe1 = canBe1LetterPeptide(line);
            if (!canBe1) { //4th rule
                if (!emptyLine) { //only non-empty lines can exclude the format
                    recognList.remove(format); //in the whole recognlist - so at each instance
                    needsMore = false;
                }
            } else {
                // On the last line, text that also fits the 3-letter form is resolved in favour of
                // the 3-letter variant.
                if ( canBe3LetterPeptide(line) && isLastLine()){
                   recognList.remove("peptide:1");// if it is the last and can be a peptide 3 then remove peptide1
                }                    
                recognList.remove("peptide"); //leave only "3-letter"  and "1-letter" format in the list 
            }
        } else if (format.equals("peptide:3")) {
            boolean canBe3 = canBe3LetterPeptide(line);
            if (!emptyLine && !canBe3) {//3rd rule
                recognList.remove(format); //in the whole recognlist - so at each instance
                needsMore = false;
            } else if (!emptyLine && line.length()>=6 ){ // a long enough 3-letter line decides the format
                recognList.removeAllExcept("peptide:3");
                needsMore = false; //we have found the format, do not need more for this one
            } else {
                if (!emptyLine) { //a short 3-letter line: only the generic peptide format is dropped
                    recognList.remove("peptide");
                }
            }
        }
        emptylines = emptylines && emptyLine;
        // If every line up to the last was empty, the 1-letter and generic variants are dropped.
        if (isLastLine() && emptylines) { //all lines read were empty
            recognList.remove("peptide:1");
            recognList.remove("peptide");
        }
        
        // No more than five lines are examined before this recognizer stops asking for input.
        if (lineNum > 5) {
        
            needsMore = false;
        }
    }
    
    /**
     * tells if this instance needs more lines to check (a decision cannot be taken now, so the structure is left in the reconignizer list)
     * @return true, if more lines are needed to process to make decision about the data record we are looking for
     */
    @Override
    public boolean needsMore(){
        return needsMore;
    }
    
    /**
     * give a string, it decides if it is corrcet 1-letter peptide format
     */
    public static boolean canBe1LetterPeptide(String line) {
        // A line is a 1-letter peptide when it has only allowed characters and valid custom X(...)
        // groups, and, after those groups are removed, contains no lowercase letters. A line
        // without brackets or X also may not contain the letters or digits listed in ls.
        boolean canBe1 = true;
        if (containsInvalidPeptideChar(line)) { //1st rules
            canBe1 = false;
        } else if (!isCustomAAPatternValid(line)) { //1st rule                  
            canBe1 = false;
        }
        if (canBe1) {
            line = removeCustomAAs(line);
            // toUpperCase on the whole line acts as the lowercase test.
            canBe1 = line.toUpperCase().equals(line);
            //2nd rule
            if (canBe1 && isNumberSequence(line)) {
                //x cannot be out of brackets or at wrong position
                int pindex1 = line.indexOf("X");
                int pindex2 = line.indexOf("(");
                int pindex3 = line.indexOf(")");
                // With no X, pindex1 is -1, so this branch only fires when X lies after a bracket.
                if ((pindex1 > pindex2 || pindex1 > pindex3)) {
                    canBe1 = false;
                }
                //X sign cannot be out of brackets but brackets are in the line
                else if ((pindex1 < 0) && (pindex2 >= 0 || pindex3 >= 0)) {
                    canBe1 = false;
                }
                //no brackets and no X in the line
                else if (pindex1 < 0 && pindex2 < 0 && pindex3 < 0) {
                    String ls = "XBJUOZxbjuoz1234567890";
                    for (int i = 0; i < line.length() && canBe1; i++) {
                        if (line.charAt(i) != '-') {
                            canBe1 = ls.indexOf(line.charAt(i)) < 0;
                        }
                    }
                }
            }
        }
        return canBe1;
    }
    
    /**
     * returns peptide 3 if the first line looks like a 3-letter peptide, otherwise returns peptide 1
     */
    public static String guessPeptideFormat(String line) {
        String pep = "peptide:1";
        // Only the first line of trimmed input counts. Input of 3 characters or fewer is always
        // treated as 1-letter.
        line = line.trim();
        //trim everything after the 1st line -> only the 1st is considered
        int rind = line.indexOf('\n');
        if (rind >= 0) {
            line = line.substring(0, rind);
        }
        if (line.length() > 3) {
            String nocus = removeCustomAAs(line); //so 1, 2, 3 etc in brackets are removed
            //length is a multiple of 3 and contains lowercase letters: 3-lettered format
            if (nocus.length() % 3 == 0 && !nocus.toUpperCase().equals(nocus)) {
                pep = "peptide:3";
            } else {
                pep = "peptide:1";
            }
        }
        return pep;
    }
    
    /**
     * checks that custom aminoacids (X followed by a bracketed name) are in a valid pattern
     */
    private static boolean isCustomAAPatternValid(String line) {
        int pind = line.indexOf('X');
        // Any lowercase x makes the pattern invalid.
        boolean ispatternvalid = line.indexOf('x') < 0;
        //brackets are only allowed if there is an X in the line
        if (ispatternvalid && pind < 0 && (line.indexOf('(') >= 0 || line.indexOf(')') >= 0)) {
            ispatternvalid = false;
        }
        if (ispatternvalid) {
            ispatternvalid = isNumberSequence(line);//don't allow number sequences
        }

        /*brackets cannot be nested and cannot be closed before opened */
        int lvl = 0;
        for (int i1 = 0; i1 < line.length() && ispatternvalid; i1++) {
            if (line.charAt(i1) == '(') {
                lvl++;
            } else if (line.charAt(i1) == ')') {
                lvl--;
            }
            // The depth must stay at 0 or 1, so a closing bracket before an opening one, or a
            // nested bracket, fails.
            ispatternvalid = lvl >= 0 && lvl < 2;
        }

        // Each X must be directly followed by "(". An X at the very end of the remaining text is
        // not checked.
        while (ispatternvalid && pind >= 0 && pind < line.length() - 1) { //every X has to followed by a bracket, otherwise it is not a custom AA
            ispatternvalid = line.charAt(pind + 1) == '(';
            line = line.substring(pind + 1);
            pind = line.indexOf('X');
        }
        return ispatternvalid;
    }
    
    /**
     checks the line - if there are only numbers in the line
     * but not in brackets then it is not a correct 1 letter peptide either, custom AA names cannot be numbers in peptide codes
     * (1, 2, ...9, 0 cannot be used anywhere in 1-letter peptides)
     */
    private static boolean isNumberSequence(String line) {
        // The check only applies when "(" or ")" is missing. Within the first 100 characters a
        // digit then returns false, meaning the line is not acceptable.
        boolean canbe1 = true;
        if ((line.indexOf('(') < 0) || (line.indexOf(')') < 0)) {
            int mline = line.length() > 100 ? 100 : line.length();
            String nums = "0123456789";

            for (int i1 = 0; i1 < mline && canbe1; i1++) {
                canbe1 = nums.indexOf(line.charAt(i1)) < 0;
            }
        }
        return canbe1;
    }
    
    /**
     * checkes the line if contains iternal or external chars that cannot make the line a peptide
     */
    private static boolean containsInvalidPeptideChar(String line) {
        boolean contains = false;
        // Only the first 100 characters are scanned, so invalid characters beyond that are not
        // seen.
        int mline = line.length() > 100 ? 100 : line.length();
        String ls = "@#$!%^&*[]+|\\/\"'`.,?~=:;";//none of these appear anywhere in peptides

        String ls2 = "()-"; //allowed non-letter characters
        for (int i1 = 0; i1 < mline && !contains; i1++) {
            char c = line.charAt(i1);
           
            // Anything that is neither a letter nor one of "()-" counts as invalid, so spaces and
            // digits are rejected too.
            contains |= (!Character.isLetter(c) && ls2.indexOf(c) < 0) | ls.indexOf(c) >= 0;
        }

        return contains;

    }
    
    /**
     * tells if the given intput string could a 3-letter format peptide
     */
    public static boolean canBe3LetterPeptide(String line) {

        // An empty or blank line is never a 3-letter peptide. This check also ensures nextToken
        // below has a token.
        if (line == null || line.trim().equals("")) {
            return false;
        }

        boolean result = true;
        if (containsInvalidPeptideChar(line)) {
            result = false;
        } else if (!isCustomAAPatternValid(line)) {
            result = false;
        } else if (!isNumberSequence(line)) {
            result = false;
        }

        // Only the first whitespace-separated token is examined.
        StringTokenizer token = new StringTokenizer(line, " \t\n");
        String firstToken = token.nextToken().trim();
        //remove terminal groups
        if (firstToken.startsWith("H-")) {
            firstToken = firstToken.substring(2);
        } else if (firstToken.startsWith("OH-")) {
            firstToken = firstToken.substring(3);
        }
        if (firstToken.endsWith("-H")) {
            firstToken = firstToken.substring(0, firstToken.length() - 2);
        } else if (firstToken.endsWith("-OH")) {
            firstToken = firstToken.substring(0, firstToken.length() - 3);
        }

        if (result && firstToken != null && firstToken.length() > 2) {
            firstToken = removeCustomAAs(firstToken);
            if (isCorrect3LetterFormat(firstToken)) {
                String[] s = AminoAcidSource.getInstance().getImportNamesWithThreeLetters();
                // The returned string is discarded, so the hyphens stay in firstToken.
                StringUtil.replaceAll(firstToken, "-", "");
                if (firstToken.length() % 3 == 0) {
                    // remove every aa code form the token
                    for (int i = 0; i < s.length; i++) {
                        if (!s[i].equals("H") && !s[i].equals("OH")) {
                            firstToken = StringUtil.replaceAll(firstToken, s[i], "");
                        }
                    }
                }
            }
            // The token matches only when removing known 3-letter codes leaves nothing. A token
            // that fails the format check or the length test keeps its letters and gives false.
            result = firstToken.equals("");
        } else if (firstToken == null || firstToken.length() <= 2) {
            result = false;
        }

        return result;
    }
    
    /**
     * checks if the string is Xaaxaaxaa etc format
     */
    private static boolean isCorrect3LetterFormat(String molecule) {
        // The scan starts from the end and finds the last uppercase character after index 0.
        // Everything before it must form Xaa triples, and the final segment is not checked.
        String rest = molecule;
        boolean result = rest.length() > 2;
        if (result) {
            int ii = 0;
            for (int i = rest.length() - 1; i > 0 && ii == 0; i--) {
                if (Character.isUpperCase(rest.charAt(i))) { //3-letter format aminoacid codes contain a capital letter at first
                    ii = i;
                }
            }
            rest = rest.substring(0, ii);
            result = rest.length() % 3 == 0;
            while (rest.length() > 2 && result) {
                String check = rest.substring(0, 3);
                result = Character.isUpperCase(check.charAt(0)) && Character.isLowerCase(check.charAt(1)) && Character.isLowerCase(check.charAt(2));
                rest = rest.substring(3);
            }
        }
        return result;
    }
    
    /**
     * removes the custom AA names from the string
     */
    private static String removeCustomAAs(String str) {
        // An unclosed trailing "(" cuts the string one character before it, dropping the X that
        // came before the bracket.
        int cind = str.lastIndexOf(')');
        int oind = str.lastIndexOf('(');
        String str2 = str;
        if (oind >= 0 && cind < oind) {
            str2 = str2.substring(0, Math.max(0, oind - 1));
        }
        int ind1 = str2.indexOf('(');
        int ind2 = str2.indexOf(')', ind1);
        //get rid of the complex custom aminoacid terms, we need only X to mark

        while (ind1 >= 0 && ind2 >= 0) {
            String left = str2.substring(0, ind1);
            String right = str2.substring(ind2 + 1);
            str2 = left + right;
            ind1 = str2.indexOf('(');
            ind2 = str2.indexOf(')', ind1);
        }
        //drop the remaining X markers
        str2 = StringUtil.replaceAll(str2, "X", "");
        return str2;

    }
}
