package beldetia.formats.recognizer;

/**
 * Recognizes chemical names, one per line: a line made of letters, digits, spaces and the
 * punctuation of names (locants, brackets, primes), with a run of at least three letters.
 */
public class NameRecognizer extends Recognizer {

    /**
     * Includes tab, prime and double prime, as used in locants.
     */
    private static final String NAME_PUNCTUATION = "-,'()[]{}+.:; \t\u2032\u2033";

    private boolean needsMore = true;
    /**
     * Counts only non-blank lines that passed; after five, no more are needed.
     */
    private int lines = 0;

    public NameRecognizer(String subformat) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList l) {
        // Blank lines neither confirm nor reject.
        if (line.trim().length() == 0) {
            return;
        }
        if (!canBeName(line)) {
            l.remove("name");
            needsMore = false;
        } else if (++lines >= 5) {
            needsMore = false;
        }
    }

    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Tells whether a line can be a chemical name.
     */
    public static boolean canBeName(String line) {
        int run = 0;
        int maxRun = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (Character.isLetter(c)) {
                // Tracks the longest run of consecutive letters; for "2-methyl" it is 6.
                maxRun = Math.max(maxRun, ++run);
                continue;
            }
            run = 0;
            if (!Character.isDigit(c) && NAME_PUNCTUATION.indexOf(c) < 0) {
                return false;
            }
        }
        // For example "H2O" has a longest run of 1 and is not a name.
        return maxRun >= 3;
    }
}
