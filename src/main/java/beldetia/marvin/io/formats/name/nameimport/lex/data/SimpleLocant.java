/*
 * A numbered locant with an optional prime count, Greek-letter tag and ortho/meta/para flag, whose
 * toString turns the packed int value back into locant text.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

public class SimpleLocant extends Locant {

    public char greekLetter = '\0';
    private boolean isOrthoMetaPara = false;

    public SimpleLocant(int val) {
        value = val;
    }

    public SimpleLocant(int val, char psiLetter) {
        value = val;
        greekLetter = psiLetter;
    }

    public SimpleLocant(int val, int parv) {
        value = val;
        parent = parv;
    }

    public SimpleLocant(int val, boolean isOrthoMetaPara) {
        value = val;
        this.isOrthoMetaPara = isOrthoMetaPara;
    }

    public boolean isOrthoMetaPara() {
        return isOrthoMetaPara;
    }

    /**
     * The three highest int values are reserved for alpha, beta and omega.
     */
    public boolean isGreekLetter() {
        return (value == Integer.MAX_VALUE || value == Integer.MAX_VALUE - 1 || value == Integer.MAX_VALUE - 2);
    }

    public String toString() {
        if (value == Integer.MAX_VALUE) {
            return "alpha";
        }
        if (value == Integer.MAX_VALUE - 1) {
            return "beta";
        }
        if (value == Integer.MAX_VALUE - 2) {
            return "omega";
        }
        int val = value;

        char suffix = '.';
        // Values above 100 hold number*100 plus a letter index, as Locant.stringToInt packs them.
        // For example, 305 gives 3 and 'e' and prints as 3e, and with parent 2 it would print
        // 3e''.
        if (val > 100) {
            suffix = (char) (val % 100 + 96);
            val /= 100;
        }
        String ret = Integer.toString(val);
        if (suffix != '.') {
            ret += suffix;
        }
        for (int i = 0; i < parent; ++i)
            ret += "'";
        if (greekLetter != '\0')
            ret += " greek(" + greekLetter + ")";
        return ret;
    }
}
