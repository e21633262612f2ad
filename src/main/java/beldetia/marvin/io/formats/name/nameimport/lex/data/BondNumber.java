/*
 * Represents a bond locant as a first atom locant plus an optional second one. The first locant's
 * value and prime count are copied into the inherited fields, so elsewhere it reads as the first
 * atom's locant, while equality, hashing and text use both parts.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A bond given by its first atom and, optionally, the atom it leads to, e.g. "2(3)".
 */
public class BondNumber extends Locant {

    private final SimpleLocant first;
    private final SimpleLocant second;

    public BondNumber(SimpleLocant first) {
        this(first, null);
    }

    public BondNumber(SimpleLocant first, SimpleLocant second) {
        this.first = first;
        this.second = second;
        value = first.getValue();
        parent = first.getParent();
    }

    public SimpleLocant getFirstLocant() {
        return first;
    }

    public SimpleLocant getSecondLocant() {
        return second;
    }

    public int getMaxParent() {
        // Gives the higher prime count of the two atoms, e.g. 2'(3'') gives 2; with no second
        // locant only the first counts.
        return second == null ? first.getParent() : Math.max(first.getParent(), second.getParent());
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof BondNumber)) {
            return false;
        }
        BondNumber b = (BondNumber)obj;
        // A missing second locant equals only another missing one.
        return first.equals(b.first) && (second == null ? b.second == null : second.equals(b.second));
    }

    public int hashCode() {
        return first.hashCode() * 31 + (second == null ? 0 : second.hashCode());
    }

    public String toString() {
        return second == null ? first.toString() : first + "(" + second + ")";
    }
}
