package beldetia.formats.recognizer;

/**
 * Recognizes the MDL formats: RDfile ("$RDFILE" first line), Rxnfile ("$RXN" first line), and
 * Molfile or SDfile (a counts line as the fourth line). A molfile followed by data fields or a
 * "$$$$" line is an SDfile, a molfile that ends the input is a Molfile. The "mol" recognizer does the work for both mol and
 * sdf; the "sdf" one only waits.
 */
public class MDLRecognizer extends Recognizer {
    private final String format;
    /**
     * The "sdf" instance starts as done because the "mol" instance makes the decision for both.
     */
    private boolean needsMore = true;
    /** The molfile of the first record has ended ("M  END" seen). */
    private boolean molEnded = false;

    public MDLRecognizer(String format) {
        this.format = format;
        if ("sdf".equals(format)) {
            needsMore = false;
        }
    }

    public boolean needsMore() {
        return needsMore;
    }

    public void tryToRecognize(String line, int lineNum, RecognizerList l) {
        if ("rdf".equals(format)) {
            if (lineNum == 1 && line.startsWith("$RDFILE")) {
                l.removeAllExcept("rdf");
            } else {
                l.remove("rdf");
            }
            needsMore = false;
            return;
        }
        if ("rxn".equals(format)) {
            if (lineNum == 1 && line.startsWith("$RXN")) {
                l.removeAllExcept("rxn");
            } else {
                l.remove("rxn");
            }
            needsMore = false;
            return;
        }
        if (!"mol".equals(format)) {
            return;
        }
        // Reaction, RD and "$MDL" files start like this, so neither mol nor sdf can apply.
        if (lineNum == 1 && (line.startsWith("$RXN") || line.startsWith("$RDFILE")
                || line.startsWith("$MDL"))) {
            reject(l);
            return;
        }
        if (lineNum < 4) {
            if (isLastLine()) {
                reject(l);
            }
            return;
        }
        if (lineNum == 4) {
            if (!isCountsLine(line)) {
                reject(l);
                return;
            }
            // A valid counts line leaves only mol and sdf as candidates.
            l.removeAllExcept("mol sdf");
            if (isLastLine()) {
                decide(l, "mol");
            }
            return;
        }
        // Still inside the first molfile. A "$$$$" line here means an SD record with no data
        // fields.
        if (!molEnded) {
            if (line.startsWith("M  END")) {
                molEnded = true;
            } else if (line.startsWith("$$$$")) {
                decide(l, "sdf");
                return;
            }
            if (isLastLine()) {
                decide(l, "mol");
            }
            return;
        }
        // After "M  END", any non-blank line makes it sdf. Blank lines wait, and a blank last line
        // makes it mol.
        if (line.startsWith("$$$$") || line.startsWith(">")) {
            decide(l, "sdf");
        } else if (line.trim().length() != 0) {
            decide(l, "sdf");
        } else if (isLastLine()) {
            decide(l, "mol");
        }
    }

    private void reject(RecognizerList l) {
        l.remove("mol");
        l.remove("sdf");
        needsMore = false;
    }

    private void decide(RecognizerList l, String f) {
        l.removeAllExcept(f);
        needsMore = false;
    }

    /**
     * Tests a molfile counts line: the atom and bond counts in the first two 3-character fields
     * and "V2000" or "V3000" at the end, or only numeric fields if the version is missing.
     */
    public static boolean isCountsLine(String line) {
        // Two 3-character fields need 6 characters; for example, in "  5  4  0 ... V2000" the
        // counts are "  5" and "  4".
        if (line.length() < 6) {
            return false;
        }
        String t = line.trim();
        if (t.endsWith("V2000") || t.endsWith("V3000")) {
            return isInt(line.substring(0, 3)) && isInt(line.substring(3, 6));
        }
        // A versionless counts line may have at most 13 fields (39 characters). A trailing partial
        // field is not checked.
        if (line.length() > 39) {
            return false;
        }
        for (int i = 0; i + 3 <= line.length(); i += 3) {
            String f = line.substring(i, i + 3);
            if (f.trim().length() != 0 && !isInt(f)) {
                return false;
            }
        }
        return isInt(line.substring(0, 3)) && isInt(line.substring(3, 6));
    }

    /**
     * Only digits after trimming, with no sign, so "-1" and "" are rejected.
     */
    private static boolean isInt(String s) {
        s = s.trim();
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
