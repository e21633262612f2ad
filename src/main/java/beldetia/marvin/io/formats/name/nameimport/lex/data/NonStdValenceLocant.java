/*
 * Holds a locant together with its atom's non-standard valence. Equality and hashing add the
 * valence to the inherited check. The text form writes the number, one prime per parent level,
 * then lambda and valence, so value 1, parent 1, valence 4 gives 1'λ4.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A lambda locant: the atom at the locant has the non-standard valence given, e.g. "1λ4".
 */
public class NonStdValenceLocant extends Locant {

    private final int valence;

    public NonStdValenceLocant(int value, int parent, int valence) {
        this.value = value;
        this.parent = parent;
        this.valence = valence;
    }

    public int getValence() {
        return valence;
    }

    public boolean equals(Object obj) {
        return super.equals(obj) && ((NonStdValenceLocant)obj).valence == valence;
    }

    public int hashCode() {
        return super.hashCode() * 31 + valence;
    }

    public String toString() {
        String s = Integer.toString(value);
        for (int i = 0; i < parent; ++i) {
            s += "'";
        }
        return s + "λ" + valence;
    }
}
