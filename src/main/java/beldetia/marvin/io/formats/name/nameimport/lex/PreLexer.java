/*
 * Rewrites a chemical name before lexing. It normalises spacing, spelling, "n-" chain prefixes and
 * traditional triazine/triazole forms, then detects CAS-style inverted names and reorders their
 * comma-separated fragments into one IUPAC-style string. preParseName chains the static helpers in
 * a fixed order, and they share no state. addCommasToCASName must see the raw input, because
 * removeWhiteSpaces later collapses "- " into "-".
 */
package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;

public class PreLexer {

    /**
     * When strict is true, CASToIUPAC throws unless every fragment after the first scores as an
     * allowed group (ending in "-", ester, acid, alcohol, acetate, ether or "o").
     */
    static String preParseName(String name, boolean strict) {
        
        // Normalise CAS names, so that they are easier for the token selector
        name = replaceTraditionalForms(replaceCommonMisspellings(changeNormalFlagToOne(removeLanguageID(removeWhiteSpaces(addCommasToCASName(name))).replace("epoxy", "epioxy"))));

        boolean casstyle = false;
        // A trailing parenthesised tag ending in "CI)" is cut off at the last '(' and marks the
        // name as CAS-style even when it has no ", ".
        if (name.endsWith("CI)")) {
            name = name.substring(0, name.lastIndexOf('(')).trim();
            casstyle = true;
        }

        // Adds a space after a comma that precedes a bracket, so the split on ", " in CASToIUPAC
        // also breaks there.
        name = separateNameFragmentsInCAS(name);

        //  Turn CAS style names into IUPAC style ones
        if (name.indexOf(", ") > 0) {
            casstyle = true;
            name = CASToIUPAC(name, strict);
        }

        if (casstyle) {
            // Each bracket kind gets at most one closing bracket appended, and only when its last
            // opening bracket follows its last closing one.
            name = checkBrackets(checkBrackets(checkBrackets(name, '(', ')'), '[', ']'), '{', '}');
        }
        return name;
    }

    private static String replaceCommonMisspellings(String name) {
        return sulphaneToSulfane(name.replaceAll("tertbut", "tert-but").replaceAll("iso-", "iso").replaceAll("O-acetyl", "acetyl")).replaceAll("acetophenon[e]?", "acetophen");
    }

    private static String addCommasToCASName(String name) {
        // Steps through each "ide" in turn until one has a "- " before it, then inserts a comma
        // after that hyphen. For example, "ethyl- bromide" becomes "ethyl-, bromide". If no such
        // "ide" exists, startindex becomes -2 and the name is left unchanged.
        if (name.matches(".*- [a-z]*ide") && name.matches(".*- [a-z]*ide[^a-z]*.*")) { //search after the pattern "nnn- anyname ide"
            int startindex = -1;
            int endindex = 0;
            while (startindex == -1) {
                endindex = name.indexOf("ide", endindex + 1);
                if (endindex < 0) {
                    startindex = -2;
                } else {
                    startindex = name.substring(0, endindex).lastIndexOf("- ");
                }
            }
            if (startindex > 0) {
                name = name.substring(0, startindex + 1) + "," + name.substring(startindex + 1);
            }
        }
        return name;
    }

    private static String CASToIUPAC(String casname, boolean strict) {
        String[] fragments = casname.split(", ");
        String parsedname = "";
        // Holds the lowest fragment score seen so far (-1 invalid, 0 plain, 1 allowed group). It
        // starts at 1, so a single-fragment name passes strict mode.
        int isLigandLike = 1;

        for (int i = 0; i < fragments.length; i++) {
            String currentAnswer = fragments[i];

            if (currentAnswer.length() == 0) {//if separateNameFragmentsInCAS put ',' in front of the '(' or other bracket, split will create an empty token
                continue;
            }
            //check if current fragment is a simple group like alcohol, ether, ester etc. (that is allowed instead a ligand in CAS nomenclature)
            if (i > 0) {
                isLigandLike = Math.min(isFragmentValidCASLigand(currentAnswer), isLigandLike);
                if (isLigandLike < 0) {
                    throw new MolNameFormatException("Invalid CAS name.");	//pattern like "-alkanone," cannot occur in CAS names
                }

            }

            // Drops the trailing hyphen after a closing parenthesis, e.g. "bis(1-methylethyl)-"
            // becomes "bis(1-methylethyl)".
            if (currentAnswer.matches(".*[^A-Z]\\)\\-")) {		//dimethyl-N,N'-bis(1-methylethyl)-2-butendiamide
                currentAnswer = currentAnswer.substring(0, currentAnswer.length() - 1);
            }
            if ((parsedname != "") && Character.isLetter(parsedname.charAt(parsedname.length() - 1))) {
                // Trace for "benzoic acid, methyl ester": "benzoic acid" gets a leading space,
                // then "methyl ester" is prepended, giving "methyl ester benzoic acid".
                if (currentAnswer.endsWith(" ester")) { 								//groups that should be replaced by spaces
                    parsedname = " " + parsedname;
                } else {
                    parsedname = '\u200B' + parsedname; 	//the zero-width whitespace will ensure
                    //that the parsable separeted names are separated out of each other after unknown token cut.
                }
            }
            // Trace for "ethyl-, bromide": the last fragment passes isSaltFragment and is
            // appended, giving "ethyl- bromide". Other "ide"/"ate" fragments go in front with a
            // space, and the rest are prepended directly.
            if ((i == (fragments.length - 1)) && isSaltFragment(currentAnswer)) {
                parsedname = parsedname + " " + currentAnswer;
            } else if (currentAnswer.endsWith("ide") || currentAnswer.endsWith("ate")) {
                parsedname = currentAnswer + " " + parsedname;
            } else {
                parsedname = currentAnswer + parsedname;
            }
        }
        if (strict && isLigandLike < 1) {
            throw new MolNameFormatException("Invalid CAS name.");	//in strict mode every later fragment must be one of the allowed groups (ester, ether, acid, ...)
        }
        return parsedname;
    }

    private static boolean isSaltFragment(String currentAnswer) {
        // A salt fragment ends in "ide" and contains no hyphen after a letter or closing bracket,
        // no "yl" and no space.
        return currentAnswer.endsWith("ide") && !currentAnswer.matches(".*[a-z\\)\\]\\}]-.*") && (currentAnswer.indexOf("yl") < 0) && (currentAnswer.indexOf(" ") < 0);
    }

    private static String changeNormalFlagToOne(String name) {
        return replaceWord(replaceWord(replaceWord(replaceWord(replaceWord(replaceWord(replaceWord(replaceWord(name, "n-prop", "prop"), "n-but", "but"), "n-pent", "pent"), "n-hex", "hex"), "n-hept", "hept"), "n-oct", "oct"), "n-non", "non"), "n-amyl", "amyl");
    }

    private static String replaceWord(String name, String find, String replace) {
        // A match is replaced only when it is not preceded by a letter. So in "di-n-propyl" the
        // "n-prop" becomes "prop", but inside "tin-propyl" it stays.
        int i = 0;
        while ((i = name.indexOf(find, i)) > -1) {
            if (i == 0 || !Character.isLetter(name.charAt(i - 1))) {		//only replace at the start of a word
                name = name.substring(0, i) + replace + name.substring(i + find.length());
            }
            i++;
        }
        return name;
    }

    private static String removeWhiteSpaces(String name) {
        // Also joins a number to what follows with a hyphen ("2 methyl" becomes "2-methyl",
        // "2propanol" becomes "2-propanol"). It removes the space after a comma that follows a
        // capital or a digit 1-9, so locant lists like "1, 2" are not split as CAS fragments.
        return name.trim().replaceAll("[ \\t\\n\\x0B\\f\\r]+", " ").replaceAll("[ ]*-[ ]*", "-").replaceAll("\\( ", "(").replaceAll("\\[ ", "[").replaceAll("\\{ ", "{").replaceAll(" \\)", ")").replaceAll(" \\]", "]").replaceAll(" \\}", "}").replaceAll("(\\d+)( |([a-zA-Z]{3,}))", "$1-$3").replaceAll("([A-Z]|[1-9]), ", "$1,");
    }

    private static int isFragmentValidCASLigand(String curr) {
        // Fragments ending in ane, ene or yne get -1, which makes CASToIUPAC throw regardless of
        // strict mode.
        if (curr.endsWith("ane") || curr.endsWith("ene") || curr.endsWith("yne")) {
            return -1;
        } else if (curr.endsWith("-") || curr.endsWith("ester") || curr.endsWith("acid") || curr.endsWith("alcohol") || curr.endsWith("acetate") || curr.endsWith("ether") || curr.endsWith("o")) {
            return 1;
        }

        return 0;
    }

    private static String checkBrackets(String name, char opening, char closing) {
        if (name.lastIndexOf(opening) > name.lastIndexOf(closing)) {
            name = name + closing;
        }
        return name;
    }

    private static String removeLanguageID(String name) {
        String opre = "[\\(|\\[]";
        String cpost = "[\\]|\\)]";
        String[] languageIDs = new String[]{"german", "van"};
        for (int i = 0; i < languageIDs.length; i++) {
            // The language tag is only removed when a bracketed "german" or "van" closes the name.
            if (name.matches(".*" + opre + languageIDs[i] + cpost)) {
                return name.replaceAll(opre + languageIDs[i] + cpost, "").trim();
            }
        }
        return name;
    }

    private static String separateNameFragmentsInCAS(String name) {
        return name.replace(",[", ", [").replace(",(", ", (").replace(",{", ", {");
    }

    private static String sulphaneToSulfane(String name) {
        // A sulfide preceded by two words not ending in commas becomes a thioether, e.g. "methyl
        // phenyl sulfide" becomes "methyl phenyl thioether".
        return name.replace("sulph", "sulf").replaceAll("(.+[^,] .+[^,]) sulfide", "$1 thioether");
    }

    private static String replaceTraditionalForms(String name) {
        // "as-triazin" is replaced before "s-triazin", because the latter is a substring of the
        // former.
        return name.replace("as-triazin", "1,2,4-triazin").replace("s-triazin", "1,3,5-triazin").replace("s-triazol", "1,2,4-triazol");
    }

    public static void main(String[] args) {
        // Needs at least one argument and prints the non-strict preparse of it.
        String originalName = args[0];

        System.out.println();
        System.out.println("Original name : " + originalName);
        System.out.println();
        System.out.println("Preparsed name: " + PreLexer.preParseName(originalName, false));
        System.out.println();
    }
}
