package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A pair of locants written with a colon, e.g. the "1,2" of "1,2:3,4": the first locant belongs to
 * one component and the second to the other.
 */
public class ComplexLocant extends Locant {

    private final SimpleLocant first;
    private final SimpleLocant second;

    /**
     * second must not be null, because getMaxParent, equals and hashCode use it without a check.
     */
    public ComplexLocant(SimpleLocant first, SimpleLocant second) {
        this.first = first;
        this.second = second;
        // value and parent come from the first locant only, so code reading them sees just one
        // component.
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
        return Math.max(first.getParent(), second.getParent());
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ComplexLocant)) {
            return false;
        }
        ComplexLocant c = (ComplexLocant)obj;
        return first.equals(c.first) && second.equals(c.second);
    }

    public int hashCode() {
        return first.hashCode() * 31 + second.hashCode();
    }

    public String toString() {
        return first + "," + second;
    }
}
