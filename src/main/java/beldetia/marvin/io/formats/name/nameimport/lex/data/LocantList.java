package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;

import java.util.ArrayList;

/**
 * a list of locants such as a multiplier name or regular locants (e.g. 2,3). A
 * list of locants will have the same type.
 *
 */
public class LocantList extends Token {

    public final static int NOT_SET = -1,
                            RING_NUMBERING = 0,
                            BOND_NUMBERING = 1,
                            SIMPLE_LOCANTS = 2,
                            COMPLEX_LOCANTS = 3,
                            ION_NUMBERING = 4,
                            FUSED_LOCANTS = 5,
                            ATOM_LOCANT = 6;
    private int type = NOT_SET;
    private ArrayList<Locant> locantList;
    boolean isOrthoMetaPara = false;

    public boolean isOrthoMetaPara() {
        return isOrthoMetaPara;
    }
    
    public LocantList() {
        name = "";
        type = NOT_SET;
        locantList = new ArrayList<>();
    }

    public boolean hasLocant() {
        return locantList.size() > 0;
    }

    public int getType() {
        return type;
    }

    public ArrayList<Locant> getLocantsList() {
        return locantList;
    }

    /**
     * returns the locant at the specified index if possible, otherwise null
     *
     * @param index
     */
    public Locant getLocant(int index) {
        if (locantList.size() > index) {
            return locantList.get(index);
        }
        return null;
    }

    public Locant removeLocant(int index) {
        if (locantList.size() > index) {
            // Removing the last locant resets the type, so the next add can choose a new one.
            if (locantList.size() == 1)
                type = NOT_SET;
            return locantList.remove(index);
        }
        return null;
    }

    /**
     * same as tryAddLocant, but throw a MolNameFormatException if the operation
     * fails
     *
     * @param loc
     * @throws MolNameFormatException If loc can't be used
     */
    public void addLocant(Locant loc) {
        // The ortho/meta/para flag is taken only from the first SimpleLocant added to an empty
        // list.
        setOrthoMetaPara(loc);
        // if the list is bonds and we add a simple locant, convert to bond
        if (getType() == BOND_NUMBERING && loc instanceof SimpleLocant)
            loc = new BondNumber((SimpleLocant) loc);
        // similarly, if we add bond locant to list originally simple, convert
        if (getType() == SIMPLE_LOCANTS && loc instanceof BondNumber) {
            type = BOND_NUMBERING;
            ArrayList<Locant> bonds = locantList;
            locantList = new ArrayList<>();
            for(Locant lbond: bonds) {
                locantList.add(new BondNumber((SimpleLocant) lbond));
            }
        }
        // if we're adding a stereo locant, and our first locant is a simple
        // locant (e.g., plain integer), both are merged into a single stereo
        // locant on a complex locant
        if (locantList.size() == 1 && loc instanceof StereoNumber &&
            locantList.get(0) instanceof SimpleLocant) {
            StereoNumber sn = (StereoNumber) loc;
            SimpleLocant existing = (SimpleLocant) locantList.get(0);
            ComplexLocant complex = new ComplexLocant(existing, 
                    (SimpleLocant) sn.getLocant());
            locantList.clear();
            loc = new StereoNumber(complex, sn.getStereoData());
        }
        if (!tryAddLocant(loc))
            throw new MolNameFormatException("Invalid locant: " + loc);
    }

    /**
     * attempts to add a locant to the list. The locant will only be added if
     * the list is empty (type not set) or of the same type.
     *
     * @param loc
     * @return boolean success
     */
    public boolean tryAddLocant(Locant loc) {
        int type = getLocantType(loc);
        setOrthoMetaPara(loc);
        // The first locant fixes the list's type, and later locants must match it.
        if (this.type == NOT_SET) {
            this.type = type;
        }
        if (this.type != NOT_SET && this.type == type) {
            locantList.add(loc);
            return true;
        }
        return false;
    }

    /**
     * A null list counts as success. Merging also requires equal types, and an empty list takes on
     * the other list's type and ortho flag.
     */
    public boolean tryAddLocant(LocantList loc) {
        if (loc == null)
            return true;
        if (locantList.isEmpty())
            isOrthoMetaPara = loc.isOrthoMetaPara;
        if (this.type == NOT_SET) {
            this.type = loc.type;
        }
        if (this.type != loc.type) {
            return false;
        }
        locantList.addAll(loc.locantList);
        return true;
    }

    private void setOrthoMetaPara(Locant loc) {
        if (locantList.isEmpty() && loc instanceof SimpleLocant) {
            isOrthoMetaPara = ((SimpleLocant) loc).isOrthoMetaPara();
        }
    }

    /**
     * for use with large substituents, loop over all locants to find the highest
     * parent index needed
     * 
     * @return maximum parent index within the locant list
     */
    public int getMaxParentIndex() {
        int n = 0;
        for(int i = 0; i < locantList.size(); ++i) {
            n = Math.max(n, locantList.get(i).getMaxParent());
        }
        return n;
    }
    
    /** set the parent index for every locant in the list.
     * 
     * @param n the new parent index
     */
    public void setParentIndex(int n) {
        for(int i = 0; i < locantList.size(); ++i) {
            locantList.get(i).setParent(n);
        }                
    }
    
    /**
     * returns one of the type constants defined in this class based on a given
     * locant.
     *
     * @param loc
     */
    private static int getLocantType(Locant loc) {
        if (loc.getClass() == FusedLocant.class) {
            return FUSED_LOCANTS;
        }
        if (loc.getClass() == RingNumber.class) {
            return RING_NUMBERING;
        }
        if (loc.getClass() == BondNumber.class) {
            return BOND_NUMBERING;
        }
        if (loc instanceof SimpleLocant || loc instanceof AzaLocant
            || loc instanceof StereoNumber) {
            return SIMPLE_LOCANTS;
        }
        if (loc.getClass() == ComplexLocant.class) {
            return COMPLEX_LOCANTS;
        }
        if (loc.getClass() == IonNumber.class) {
            return ION_NUMBERING;
        }
        if (loc instanceof AtomLocant) {
            return ATOM_LOCANT;
        }
        return NOT_SET;
    }

    public int size() {
        return locantList == null ? 0 : locantList.size();
    }

    @Override
    public String toString() {
        // Ring numbering uses '.' and is wrapped in brackets; complex locants use ':'; all other
        // types use ','. A stereo first locant adds parentheses.
        String ret = "";
        char sep = ',';
        switch (type) {
            case NOT_SET:
                return "";
            case RING_NUMBERING:
                sep = '.';
                break;
            case BOND_NUMBERING:
            case SIMPLE_LOCANTS:
                sep = ',';
                break;
            case COMPLEX_LOCANTS:
                sep = ':';
                break;
            default:
                break;
        }
        for (int i = 0; i < locantList.size(); i++) {
            if (i > 0)
                ret += sep;
            ret += locantList.get(i).toString();
        }
        if (sep == '.')
            ret = "[" + ret + "]";
        if (size() > 0 && getLocant(0) instanceof StereoNumber)
            ret = "(" + ret + ")";
        return ret;
    }

    /**
     * {@inheritDoc }
     */
    public String getValue() {
        return toString();
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getName() {
        return toString();
    }

    public String getTypeInString() {
        switch (type) {
            case NOT_SET:
                return "NOT_SET";
            case RING_NUMBERING:
                return "RING_NUMBERING";
            case BOND_NUMBERING:
                return "BOND_NUMBERING";
            case SIMPLE_LOCANTS:
                return "SIMPLE_LOCANTS";
            case COMPLEX_LOCANTS:
                return "COMPLEX_LOCANTS";
            case ION_NUMBERING:
                return "ION_NUMBERING";
            case FUSED_LOCANTS:
                return "FUSED_LOCANTS";
            case ATOM_LOCANT:
                return "ATOM_LOCANT";
            default:
                return "ERROR " + type;
        }
    }

    public boolean contains(Locant loc) {
        return locantList.contains(loc);
    }

    public boolean containsAll(LocantList locants) {
        return locantList.containsAll(locants.locantList);
    }

    
    public boolean isCis() {
        if (type == SIMPLE_LOCANTS && size() == 1)
            return getLocant(0).isCis();
        
        return false;
    }

    public boolean isTrans() {
        if (type == SIMPLE_LOCANTS && size() == 1)
            return getLocant(0).isTrans();        
        
        return false;
    }

    public boolean isSingleLocant() {
        // A single ortho/meta/para locant does not count as a single plain locant.
        return locantList.size() == 1 && !isOrthoMetaPara;
    }

    public SimpleLocant getSimpleLocant() {
        if (locantList.size() != 1)
            return null;
        Locant loc = locantList.get(0);
        if (loc instanceof SimpleLocant )
            return (SimpleLocant) loc;
        
        return null;
    }

    /**
     * Both adds succeed because each is a SimpleLocant, so the list becomes SIMPLE_LOCANTS.
     */
    public static LocantList simpleList(int i, int j) {
        LocantList ll = new LocantList();
        ll.tryAddLocant(new SimpleLocant(i));
        ll.tryAddLocant(new SimpleLocant(j));
        return ll;
    }
}
