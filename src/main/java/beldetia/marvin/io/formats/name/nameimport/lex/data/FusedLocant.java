package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A fusion descriptor such as the "1,2-a" of "[1,2-a]": the attached component's atoms and the
 * letter of the base component's bond.
 */
public class FusedLocant extends Locant {

    private final int first;
    private final int second;
    private final char letter;

    public FusedLocant(int first, int second, char letter) {
        this.first = first;
        this.second = second;
        this.letter = letter;
        // value is the first atom; parent is not set here.
        value = first;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    public char getLetter() {
        return letter;
    }

    /** The bond of the base component: 'a' is bond 1-2, 'b' is bond 2-3, ... */
    public int getBond() {
        // For example, 'c' gives 3. The letter is not checked, so anything before 'a' gives zero
        // or less.
        return letter - 'a' + 1;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof FusedLocant)) {
            return false;
        }
        FusedLocant f = (FusedLocant)obj;
        return first == f.first && second == f.second && letter == f.letter;
    }

    public int hashCode() {
        return (first * 100 + second) * 31 + letter;
    }

    public String toString() {
        // For example, (1, 2, 'a') prints "1,2-a".
        return first + "," + second + "-" + letter;
    }
}
