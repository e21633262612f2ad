package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * An amine named with the substituents on the nitrogen (e.g. "triethylamine", "N-methylaniline"
 * style): the substituents bond to the nitrogen(s), the multiplicity tells how many nitrogens the
 * amine has (diamine: 2).
 */
public class Amine extends SimpleStructure {

    /**
     * Defaults to 1, a single nitrogen. The constructor always overwrites it.
     */
    private int multiplicity = 1;

    public Amine(String value, String name, int multiplicity) {
        super(value, name);
        this.multiplicity = multiplicity;
    }

    public int getMultiplicity() {
        return multiplicity;
    }

    public void setMultiplicity(int multiplicity) {
        this.multiplicity = multiplicity;
    }

    /**
     * The multiplicity is carried through the constructor, then the shared properties and the type
     * are copied.
     */
    public Structure cloneStructure() {
        Amine result = new Amine(value, name, multiplicity);
        cloneProperties(result);
        result.setType(type);
        return result;
    }
}
