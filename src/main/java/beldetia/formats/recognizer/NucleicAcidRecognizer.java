package beldetia.formats.recognizer;

/**
 * Recognizes DNA and RNA sequences given with one-letter nucleotide codes (A, C, G, T or U; N
 * for any), in either case, optionally with blanks, dashes and position numbers.
 */
public class NucleicAcidRecognizer extends Recognizer {
    private final String format;
    private boolean needsMore = true;

    public NucleicAcidRecognizer(String format) {
        this.format = format;
    }

    public void tryToRecognize(String line, int lineNum, RecognizerList l) {
        if (line.trim().length() == 0) {
            return;
        }
        // Any format other than "rna" is tested as DNA. Text such as "ACGN" passes both.
        boolean ok = "rna".equals(format) ? canBeRNASequence(line) : canBeDNASequence(line);
        if (!ok) {
            l.remove(format);
            needsMore = false;
        } else if (lineNum > 5) {
            needsMore = false;
        }
    }

    public boolean needsMore() {
        return needsMore;
    }

    /** Tells whether the text can be a DNA sequence (A, C, G, T, N). */
    public static boolean canBeDNASequence(String s) {
        return canBeSequence(s, "ACGTN");
    }

    /** Tells whether the text can be an RNA sequence (A, C, G, U, N). */
    public static boolean canBeRNASequence(String s) {
        return canBeSequence(s, "ACGUN");
    }

    private static boolean canBeSequence(String s, String codes) {
        if (s == null) {
            return false;
        }
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Codes are matched case-insensitively.
            if (codes.indexOf(Character.toUpperCase(c)) >= 0) {
                n++;
            } else if (!(c == ' ' || c == '\t' || c == '-' || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        // At least one code is required, so "12 - 34" is rejected.
        return n > 0;
    }
}
