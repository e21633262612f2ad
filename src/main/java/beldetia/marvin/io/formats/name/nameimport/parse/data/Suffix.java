package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;

/**
 * An inner element of the parse-tree.
 *  Every suffix has a type that is used for the union-list of the
 *  structure it is attached to, and its locant.
 */
public class Suffix {
    /**
     * Type codes; NOT_SET is -1 so that every real type is zero or more.
     */
    public final static int NOT_SET       =-1;
    public final static int ACID          =0;
    public final static int AMINE         =1;
    public final static int RADICAL       =2;
    public final static int SALT          =3;
    public final static int ACETATE       =4;
    public final static int AMIDE         =5;
    public final static int POLYRINGSYSTEM=6;
    public final static int ION           =7;
    public final static int FROMSTRUCTURE =8;

    protected int type;
    protected String value;
    protected LocantList locant = new LocantList();
    protected int multiplicity;
    protected int tokenCount;
    protected boolean locantCalculated = false;

    /**
     * Only meaningful for structure suffixes; toString prints it for every type except
     * FROMSTRUCTURE.
     */
    protected String name; //only needed for structures
    protected Structure structure = null;
    protected int radical = 1;

    protected boolean spaceSeparated = false;

    /**
     * Creates a new suffix, acording to the parameters received.
     *
     * @param _value The atom symbol to add/remove, or the ionity.
     * @param l The locant's(list's) value.
     * @param mult The number of the same suffixes.
     * @param _type The type.
     * @param _tokenCount The token count.
     */
    public Suffix(String _value, LocantList l, int mult, int _type, int _tokenCount) {
        super();
        value = _value;
        if (l != null) {
            // The given list's locants are added to a fresh list rather than keeping the argument,
            // so later changes to l do not reach this suffix.
            locant.tryAddLocant(l);
        }
        multiplicity = mult;
        type = _type;
        tokenCount = _tokenCount;
    }

    public Suffix(String _value, LocantList l, int _multiplicity, int _type, int _tokenCount, int _radical) {
        this(_value, l, _multiplicity, _type, _tokenCount);
        radical = _radical;
    }

    /**
     * Returns the type, which defines which list it can be added-into and
     *  also defines how to handle it with the chemical graph.
     *
     * @return The type.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the character value of the object.
     *
     * @return The atom's symbol.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the locant-list of the suffix.
     *
     * @return The locant-list.
     */
    public LocantList getLocant() {
        return locant;
    }

    /**
     * Sets the locants.
     *
     * @param locant The locants.
     */
    public void setLocant(LocantList locant) {
        // Unlike the constructor, this stores the given list itself and may store null; hasLocant
        // and getLocantCount therefore check for null.
        this.locant = locant;
    }

    public void setLocant(Locant loc) {
        locant = new LocantList();
        locant.addLocant(loc);
    }

    public void addLocant(Locant loc) {
        locant.tryAddLocant(loc);
    }

    /**
     * Returns number of same suffixes on the structure.
     *
     * @return The multiplicity.
     */
    public int getMultiplicity() {
        return multiplicity;
    }

    public void setMultiplicity(int multiplicity) {
        this.multiplicity = multiplicity;
    }
    /**
     * Indicates if the position of the {@code Suffix} is already calculated.
     */
    public boolean isLocantCalculated() {
        return locantCalculated;
    }

    public void setLocantCalculated(boolean calculated) {
        locantCalculated = calculated;
    }

    /**
     * The name is needed only for the Suffix-structures.
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int tokenCount() {
        return tokenCount;
    }

    public int getRadical() {
        return radical;
    }

    public void setRadical(int radical) {
        this.radical = radical;
    }

    public boolean isSpaceSeparated() {
        return spaceSeparated;
    }

    public void setSpaceSeparated(boolean sepa) {
        this.spaceSeparated = sepa;
    }

    /**
     * Clones and returns the object.
     *
     * @return The clone.
     */
    public Suffix cloneSuffix() {
        // The clone gets a fresh locant list through the constructor, but structure and
        // spaceSeparated are not carried over.
        Suffix s = new Suffix(value, locant, multiplicity, type, tokenCount, radical);
        s.setName(getName());
        return s;
    }

    /**
     * Indicates if the suffix has a locant.
     *
     * @return True if yes, false otherwise.
     */
    public boolean hasLocant() {
        return getLocant() != null && getLocant().size() != 0;
    }

    public int getLocantCount() {
        if (getLocant() == null ) {
            return 0;
        }
        return getLocant().size();
    }

    /**
     * Returns the locants and the name (or the structure) of the suffix.
     *
     * @return The text.
     */
    public String toString() {
        if (type == FROMSTRUCTURE) {
            return locant + " " + structure;
        } else {
            return locant + " " + name;
        }
    }

    /**Returns the multiplicity of the radical parsed from the suffix value*/
    protected int getRadicalMultiplicity() {
        // A bond prefix overrides the stored radical: '=' gives 2, '#' gives 3 and '&' (spiro)
        // gives 0. With no prefix, ION gives -1.
        int mult = getRadical();
        if  (value.startsWith("=") || value.startsWith("|=")) {
            mult = 2;
        } else if  (value.startsWith("#") || value.startsWith("|#") ) {
            mult = 3;
        } else if (value.startsWith("&")) {
            mult = 0;
        } else if (type == ION) {
            mult = -1;
        }
        return mult;
    }

    public Structure getStructure() {
        return structure;
    }

    public void setStructure(Structure structure) {
        this.structure = structure;
    }

}
