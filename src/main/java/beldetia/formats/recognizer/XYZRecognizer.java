/*
 * Recognizes xyz records made of a positive atom-count line, a comment line, and then atom lines,
 * each holding an element symbol and three numbers. tryToRecognize uses firstLineInRecord to turn
 * the file line number into a position within the current record; a leading '#' line shifts
 * records down by one. The first atom line at position 3 or later decides: a valid one keeps only
 * xyz, and anything else removes it.
 */
package beldetia.formats.recognizer;

import beldetia.struc.MolAtom;

public class XYZRecognizer extends Recognizer {

    private boolean needsMore = true;
    private int atomCount;
    private boolean line1Comment = false;
    private int firstLineInRecord = 1;

    public XYZRecognizer(String subformat) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList l) {
        if (isLastLine()  &&  linenum<2) {
            l.remove("xyz");
        }
        if (linenum == 1  &&  line.startsWith("#")) {
            // the first line is a comment line, records start one line later
            line1Comment = true;
            firstLineInRecord++;
            return;
        }
        int actLine = (linenum - (firstLineInRecord-1));
        if (actLine == atomCount+3) {
            firstLineInRecord += atomCount+2;
            actLine -= atomCount+2;
        }
        if (actLine == 1) {
            // At position 1, an atom line without a count is tolerated; any other line rules xyz
            // out.
            if (isXYZCountLine(line)) {
                atomCount = Integer.parseInt(line.trim());
            } else if (!isXYZAtomLine(line)) {
                l.remove("xyz");
                needsMore = false;
            }
        } else if (actLine >= 3) {
            if (isXYZAtomLine(line)) {
                l.removeAllExcept("xyz");
            } else {
                l.remove("xyz");
            }
            needsMore = false;
        }
    }

    public boolean needsMore() {
        return needsMore;
    }

    /////////////////////////////// Primitivek ////////////////////////////////

    public static boolean isXYZCountLine(String line) {
        try {
            return Integer.parseInt(line.trim()) > 0;
        } catch (NumberFormatException nfe) {}
        return false;
    }

    public static boolean isXYZAtomLine(String line) {
        int i;
        if ((i=findNonWS(line, 0)) < 0) {
            return false;
        }
        int ilatoma = i;
        // The symbol is the first non-blank character in upper case plus the lowercase letters
        // after it, so "cl" and "Cl" both give "Cl"; a 0 from MolAtom.numOf rejects the line.
        int iatom = i+1;
        for (; iatom<line.length(); iatom++) {
            char ch = line.charAt(iatom);
            if (!(ch >= 'a'  &&  ch <= 'z')) {
                break;
            }
        }
        if (i < line.length()) {
            String latoma = line.substring(ilatoma, ilatoma+1).toUpperCase() +
                            line.substring(ilatoma+1, iatom);
            if (MolAtom.numOf(latoma) == 0) {
                return false;
            }
        } else {
            return false;
        }
        // Characters after the symbol up to the next blank are skipped, and then three numbers
        // must follow: "C 0.0 1.5 -2.0" passes, "C 1 2" fails, and extra tokens are ignored.
        if ((i = findReals(line, findWS(line, iatom), 3)) < 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns the index just after the n-th number, or -1 when a token is missing or
     * Double.valueOf rejects it.
     */
    protected static int findReals(String line, int i, int n) {
        int nreal = 0;
        int ii=i;
        for (; nreal<n;) {
            int i1, i2;
            if ((i1=findNonWS(line, ii)) < 0) {
                return -1;
            }
            i2=findWS(line, i1);
            ii=i2;
            String s = line.substring(i1, i2);
            try {
                Double d = Double.valueOf(s);
                nreal++;
            } catch (NumberFormatException nfe) {
                return -1;
            }
        }
        return ii;
    }

    protected static int findWS(String line, int i) {
        int ii=i;
        for (; ii<line.length(); ii++) {
            char ch = line.charAt(ii);
            if (ch == ' '  ||  ch == '\t' ||  ch == '\r'  ||  ch == '\n') {
                break;
            }
        }
        return ii;
    }

    protected static int findNonWS(String line, int i) {
        int ii=i;
        for (; ii<line.length(); ii++) {
            char ch = line.charAt(ii);
            if (ch != ' '  &&  ch != '\t') {
                return ii;
            }
        }
        return -1;
    }

}
