package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An atom of a molecule graph: element, charge, isotope, radical,
 * coordinates, query and stereo information, and the list of its bonds.
 * Atomic numbers above 127 are special atoms: {@link #LIST}, {@link #NOTLIST},
 * {@link #LP}, {@link #ANY}, {@link #HETERO}, {@link #RGROUP},
 * {@link #SGROUP}, {@link #PSEUDO} and {@link #MULTICENTER}.
 */
public class MolAtom implements java.io.Serializable, Cloneable, StereoConstants {

    private static final long serialVersionUID = 1L;

    /** Atom list query atom. */
    public static final int LIST = 128;
    /** Negated atom list query atom. */
    public static final int NOTLIST = 129;
    /** Lone pair. */
    public static final int LP = 130;
    /** Any atom (A). */
    public static final int ANY = 131;
    /** Hetero atom (Q). */
    public static final int HETERO = 132;
    /** R-group atom. */
    public static final int RGROUP = 134;
    /** Contracted S-group (superatom) atom. */
    public static final int SGROUP = 135;
    /** Pseudo atom (label given by the alias string). */
    public static final int PSEUDO = 136;
    /** Multicenter (star) atom of a position variation bond. */
    public static final int MULTICENTER = 137;

    /** Radical values. */
    public static final int RAD_OFF = 0;
    public static final int RAD1 = 1;
    public static final int RAD2_SINGLET = 2;
    public static final int RAD2_TRIPLET = 3;
    public static final int RAD3_DOUBLET = 4;
    public static final int RAD3_QUARTET = 5;

    /** Hybridization states. */
    public static final int HS_UNKNOWN = 0;
    public static final int HS_S = 1;
    public static final int HS_SP = 2;
    public static final int HS_SP2 = 3;
    public static final int HS_SP3 = 4;

    /** Symbols of the special atoms 128..137. */
    private static final String[] SPECIAL_SYMBOLS = {
        "L", "L!", "LP", "A", "Q", "*", "R", "SA", "Pseudo", "*"
    };

    private int atno;
    private int charge;
    private int massno;
    private int radical;
    protected double xCoordinate;
    protected double yCoordinate;
    protected double zCoordinate;
    private int flags;
    private String aliasstr;
    private String extraLabel;
    private String querystr;
    private int atomMap;
    private int rgroup;
    private int attach;
    private int[] list;
    private int implicitH = -1;
    private int valenceProp = -1;
    private boolean valenceError;
    private int queryAromaticity;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private int setSeq;
    private boolean selected;
    private int hybridizationState;
    private int reactionStereo;
    private int electronProp;
    private int residueType;
    private int residueSeq;
    private int minRepetitions;
    private int maxRepetitions;
    private int[] linkNodeOuters;
    private boolean specIsotopeSymbolPreferred;
    private Map<String, Object> qprops;
    /** Screen rectangle of the atom label (x0, y0, x1, y1) set by the painter. */
    private transient double[] corners;

    private MolBond[] bonds = new MolBond[4];
    private int bondCount;
    /** The graph owning this atom. */
    transient MoleculeGraph parent;

    /** Creates an atom of the given element at the origin. */
    public MolAtom(int atno) {
        this.atno = atno;
    }

    /** Creates an atom of the given element at the given location. */
    public MolAtom(int atno, double x, double y, double z) {
        this.atno = atno;
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = z;
    }

    // ------------ element data ------------

    /** Element symbol of an atomic number (also of the special atoms). */
    public static String symbolOf(int atno) {
        if (atno >= LIST && atno <= MULTICENTER) {
            // The table has one entry for each number from 128 to 137, including 133, which has no
            // constant here. Adding or dropping an entry shifts every later symbol.
            return SPECIAL_SYMBOLS[atno - LIST];
        }
        return PeriodicSystem.getSymbol(atno);
    }

    /** Symbol of an isotope: D and T for hydrogen, else the element symbol. */
    public static String symbolOf(int atno, int massno) {
        if (atno == 1 && massno == 2) {
            return "D";
        }
        if (atno == 1 && massno == 3) {
            return "T";
        }
        return symbolOf(atno);
    }

    /** Atomic number of an element symbol (also D, T and special atom symbols), 0 if unknown. */
    public static int numOf(String sym) {
        if (sym == null || sym.length() == 0) {
            return 0;
        }
        // Both map to 1 and the mass number is lost, so numOf(symbolOf(1, 2)) gives plain
        // hydrogen.
        if ("D".equals(sym) || "T".equals(sym)) {
            return 1;
        }
        int n = PeriodicSystem.getAtomicNumber(sym);
        if (n > 0) {
            return n;
        }
        for (int i = 0; i < SPECIAL_SYMBOLS.length; i++) {
            if (SPECIAL_SYMBOLS[i].equals(sym)) {
                // The first match wins, so "*" maps to 128 + 5 = 133, never to MULTICENTER (137),
                // although both print as "*".
                return LIST + i;
            }
        }
        return 0;
    }

    /** Covalent radius of the element in Angstroms for the given bond order. */
    public static double covalentRadiusOf(int atno, int order) {
        // Non-elements use 1.5. The double bond factor is 0.87 and the triple 0.78: r = 1.0 gives
        // 0.87 and 0.78.
        double r = PeriodicSystem.isElement(atno) ? PeriodicSystem.getCovalentRadius(atno) : 1.5;
        if (order == 2) {
            return r * 0.87;
        } else if (order == 3) {
            return r * 0.78;
        }
        return r;
    }

    /**
     * Isotope type: 0 if the mass number is not a known isotope of the element,
     * 1 for a stable, 2 for a radioactive isotope.
     */
    public static int isotopeType(int atno, int massno) {
        return PeriodicSystem.getIsotopeType(atno, massno);
    }

    /** Number of valence electrons of a main group element, -1 for others. */
    static int valenceElectronsOf(int atno) {
        int n = PeriodicSystem.getValenceElectronCount(atno);
        // Zero or negative counts read as -1.
        return n > 0 ? n : -1;
    }

    /**
     * Allowed valences of an element with a given charge, lowest first; empty
     * for transition metals, group 13 metals and special atoms (no implicit
     * hydrogens).
     */
    static int[] valencesOf(int atno, int charge) {
        if (atno == 1) {
            // Hydrogen with any charge, H+ or H-, has valence 0.
            return charge == 0 ? new int[] {1} : new int[] {0};
        }
        if (!PeriodicSystem.isElement(atno)) {
            return new int[0];
        }
        int g = PeriodicSystem.getGroup(atno);
        if (g == 1 || g == 2) {
            // The valence drops by the absolute charge and never goes below 0. Na+ gives 0; Mg
            // with charge +1 gives 1; Mg with charge -3 gives 0.
            return new int[] {Math.max(0, g - Math.abs(charge))};
        }
        if (g == 18) {
            return new int[] {0};
        }
        // An empty list means no implicit hydrogens (fittingValence gives -1) and no valence
        // check. Boron, and negatively charged heavier group 13 elements, keep their valences.
        if (g < 13 || (g == 13 && PeriodicSystem.getPeriod(atno) > 2 && charge >= 0)) {
            return new int[0];
        }
        int[] v = PeriodicSystem.getValences(atno, charge);
        // If no valence is listed for this charge, the result is {0}, not empty. Any bond then
        // fails valenceCheck instead of skipping it.
        return v.length == 0 ? new int[] {0} : v;
    }

    /** Number of the oxidation states (valences) of the element. */
    public static int numoxstatesOf(int atno) {
        return PeriodicSystem.getValenceCount(atno);
    }

    /** The i-th oxidation state (valence) of the element, the default first. */
    public static int oxstateOf(int atno, int i) {
        // An out-of-range index gives 0 rather than an exception.
        return (i >= 0 && i < numoxstatesOf(atno)) ? PeriodicSystem.getValence(atno, i) : 0;
    }

    /** Whether the element can be written as an aromatic atom in SMILES. */
    public static boolean isAromaticSMILESSubset(int atno) {
        return atno == 5 || atno == 6 || atno == 7 || atno == 8 || atno == 15 || atno == 16
            || atno == 33 || atno == 34;
    }

    /**
     * Sign of the permutation of four numbers: 1 for an even, -1 for an odd
     * permutation of their sorted order, 0 if two of them are equal.
     */
    public static int paritySign(int a, int b, int c, int d) {
        // Each inverted pair flips the sign. (2,1,3,4) has one inversion and gives -1; (3,1,2,4)
        // has two and gives 1.
        int[] v = {a, b, c, d};
        int sign = 1;
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (v[i] == v[j]) {
                    return 0;
                }
                if (v[i] > v[j]) {
                    sign = -sign;
                }
            }
        }
        return sign;
    }

    // ------------ bonds ------------

    /** Adds a bond to the bond list of this atom (if not already there). */
    protected void add(MolBond b) {
        // A bond already listed is ignored, so the list never holds duplicates.
        if (indexOf(b) >= 0) {
            return;
        }
        if (bondCount == bonds.length) {
            // Grows from 4 to 9 to 19; the + 1 also lets an empty array grow.
            bonds = java.util.Arrays.copyOf(bonds, bondCount * 2 + 1);
        }
        bonds[bondCount++] = b;
    }

    /** Removes the bond at the given position of the bond list. */
    protected void removeBond(int index) {
        // index must be below bondCount. Later bonds move down one place, so their ligand
        // positions change.
        System.arraycopy(bonds, index + 1, bonds, index, bondCount - index - 1);
        // Clearing the freed slot drops the reference to the removed bond.
        bonds[--bondCount] = null;
    }

    void removeBond(MolBond b) {
        int i = indexOf(b);
        if (i >= 0) {
            removeBond(i);
        }
    }

    /** Removes all bonds from the bond list. */
    protected void removeAllBonds() {
        for (int i = 0; i < bondCount; i++) {
            // References are cleared but the array keeps its capacity.
            bonds[i] = null;
        }
        bondCount = 0;
    }

    /** Replaces the first atom of a bond. */
    protected static void setAtom1(MolBond bond, MolAtom a) {
        // Only the bond's end changes; the bond lists of the atoms are left as they are.
        bond.atom1 = a;
    }

    /** Replaces the second atom of a bond. */
    protected static void setAtom2(MolBond bond, MolAtom a) {
        bond.atom2 = a;
    }

    public int getBondCount() {
        return bondCount;
    }

    public MolBond getBond(int i) {
        // i must be below getBondCount; slots beyond it are null or out of range.
        return bonds[i];
    }

    /** Position of the bond in the bond list of this atom, or -1. */
    public int indexOf(MolBond b) {
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i] == b) {
                return i;
            }
        }
        return -1;
    }

    /** The atom at the other end of the i-th bond. */
    public MolAtom getLigand(int i) {
        return bonds[i].getOtherAtom(this);
    }

    /** Position of the ligand in the bond list, or -1. */
    public int getLigandIndex(MolAtom a) {
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i].getOtherAtom(this) == a) {
                return i;
            }
        }
        return -1;
    }

    /** The bond connecting this atom to the given one, or null. */
    public MolBond getBondTo(MolAtom a) {
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i].getOtherAtom(this) == a) {
                return bonds[i];
            }
        }
        return null;
    }

    public boolean isBoundTo(MolAtom a) {
        return getBondTo(a) != null;
    }

    public boolean isTerminalAtom() {
        return bondCount == 1;
    }

    public boolean hasAromaticBond() {
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i].getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /** Whether a wedge bond starts at this atom. */
    public boolean hasWedgedBond() {
        for (int i = 0; i < bondCount; i++) {
            MolBond b = bonds[i];
            // Only bonds whose first atom is this atom count, since a wedge starts at atom1.
            if (b.getAtom1() == this && (b.getFlags() & MolBond.STEREO1_MASK) != 0) {
                return true;
            }
        }
        return false;
    }

    /** The molecule graph the atom belongs to. */
    public MoleculeGraph getParent() {
        return parent;
    }

    /** Number of atoms this atom stands for (1; a superatom counts its group). */
    protected int countAllAtoms() {
        return 1;
    }

    // ------------ valence and hydrogens ------------

    /** Valence used by the radical. */
    private int radicalValence() {
        switch (radical) {
            case RAD1:
                return 1;
            case RAD2_SINGLET:
            case RAD2_TRIPLET:
                return 2;
            case RAD3_DOUBLET:
            case RAD3_QUARTET:
                return 3;
            default:
                return 0;
        }
    }

    /** Number of unpaired electrons. */
    public int getRadicalCount() {
        switch (radical) {
            case RAD1:
            case RAD3_DOUBLET:
                return 1;
            case RAD2_TRIPLET:
                return 2;
            case RAD3_QUARTET:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Twice the sum of the bond orders; aromatic bonds count as in a Kekule
     * structure (single, and one of them double if the atom takes a double bond
     * there), so a fused aromatic carbon gives 8 and a furan oxygen 4.
     * @param countQuery count query bonds as single bonds
     * @param countCoordinate count coordinate bonds as single bonds
     */
    public int twicesumbonds(boolean countQuery, boolean countCoordinate) {
        int s = 0;
        int k = piKind();
        // && binds tighter than ||. Without a parent, only kind 1 atoms get the extra double bond;
        // with a parent, the parent's Kekule assignment decides for kinds 1 and 2. Fused aromatic
        // carbon: 3 aromatic bonds give 6, plus 2, making 8.
        if (k == 1 && parent == null || k != 0 && parent != null && parent.isKekuleDoubleBonded(this)) {
            s += 2;
        }
        for (int i = 0; i < bondCount; i++) {
            int t = bonds[i].getType();
            if (t >= 1 && t <= 3) {
                s += 2 * t;
            } else if (t == MolBond.AROMATIC) {
                s += 2;
            } else if (t == MolBond.COORDINATION) {
                s += countCoordinate ? 2 : 0;
            } else if (t != 0) {
                // Query and other nonzero types count as single only when countQuery is set; type
                // 0 adds nothing.
                s += countQuery ? 2 : 0;
            }
        }
        return s;
    }

    /**
     * Sum of the bond orders used for the valence. Two or three aromatic bonds
     * count like alternating single and double bonds (3 or 4).
     */
    int bondOrderSum() {
        return bondOrderSum(true);
    }

    /**
     * Sum of the bond orders; aromatic bonds count 1 each, plus 1 for the
     * double bond among them if high.
     */
    private int bondOrderSum(boolean high) {
        int s = 0;
        int arom = 0;
        for (int i = 0; i < bondCount; i++) {
            MolBond b = bonds[i];
            int t = b.getType();
            // Bonds to lone pair atoms add nothing to the valence.
            if (b.getOtherAtom(this) != null && b.getOtherAtom(this).getAtno() == LP) {
                continue;
            }
            if (t >= 1 && t <= 3) {
                s += t;
            } else if (t == MolBond.AROMATIC) {
                arom++;
            } else if (t != MolBond.COORDINATION) {
                // Coordination bonds add nothing; every other non-aromatic type outside 1 to 3
                // counts as single here, whatever countQuery is.
                s += 1;
            }
        }
        if (arom > 0) {
            // The extra 1 is the double bond among the aromatic bonds. With 2 aromatic bonds, high
            // is 3 and low is 2; with 3 aromatic bonds, high is 4 and low is 3.
            s += arom + (high ? 1 : 0);
        }
        return s;
    }

    /**
     * The bond orders used for the valence: without a double bond among the
     * aromatic bonds if the atom needs none (thiophene sulfur) or takes none in
     * the Kekule structure (pyrrole nitrogen), else with it if some valence of
     * the element allows it (benzene carbon).
     */
    private int usedValence(int[] vals, int extra) {
        int k = piKind();
        // Kind 0 atoms (thiophene sulfur) and kind 2 atoms the parent leaves single-bonded use the
        // low sum: pyrrole nitrogen gives 2 + 1 H = 3.
        if (hasAromaticBond() && (k == 0 || k == 2 && parent != null && !parent.isKekuleDoubleBonded(this))) {
            return bondOrderSum(false) + extra;
        }
        int used = bondOrderSum(true) + extra;
        // When the high sum exceeds every allowed valence, the low sum is kept instead, if it
        // fits.
        if (fittingValence(vals, used) < 0 && hasAromaticBond()) {
            int low = bondOrderSum(false) + extra;
            if (fittingValence(vals, low) >= 0) {
                return low;
            }
        }
        return used;
    }

    /**
     * Part of the atom in a Kekule structure of its aromatic bonds: 1 if it needs
     * a double bond (aromatic carbon, or a free valence left by a set hydrogen
     * count), 2 if it may take one or not (an atom of valence 3 such as N, P,
     * C-, O+ with two aromatic bonds only and no set hydrogen count:
     * pyridine-like or pyrrole-like), else 0.
     */
    int piKind() {
        int na = 0, s = 0;
        for (int i = 0; i < bondCount; i++) {
            int t = bonds[i].getType();
            if (t == MolBond.AROMATIC) {
                na++;
            } else if (t >= 1 && t <= 3) {
                s += t;
            }
        }
        if (na == 0 || atno <= 0 || atno >= LIST) {
            return 0;
        }
        int[] vals = valenceProp >= 0 ? new int[] {valenceProp} : valencesOf(atno, charge);
        // Two aromatic bonds and nothing else, an automatic H count, no radical, and 3 as the
        // smallest valence of at least 2. Nitrogen gives 3 and becomes kind 2; carbon gives 4 and
        // falls through to kind 1; oxygen gives 2 and becomes kind 0.
        if (na == 2 && s == 0 && implicitH < 0 && radical == 0 && fittingValence(vals, 2) == 3) {
            return 2;
        }
        // Kind 1 when the fitting valence leaves room for another bond. Benzene carbon: used 2,
        // fitting 4, so kind 1. Pyrrole nitrogen with H count set to 1: used 3, fitting 3, so kind
        // 0.
        int used = s + na + Math.max(implicitH, 0) + radicalValence();
        return fittingValence(vals, used) > used ? 1 : 0;
    }

    /**
     * Number of implicit hydrogens: the count set with {@link #setImplicitHcount}
     * or, by default, the hydrogens needed to fill the lowest allowed valence
     * of the element with its charge and radical.
     */
    public int getImplicitHcount() {
        if (implicitH >= 0) {
            return implicitH;
        }
        return calcImplicitHcount();
    }

    private int calcImplicitHcount() {
        if (atno >= LIST || atno <= 0) {
            return 0;
        }
        if (valenceProp >= 0) {
            // A set valence replaces the element table; the count is clipped at 0 when the bonds
            // already exceed it.
            return Math.max(0, valenceProp - usedValence(new int[] {valenceProp}, radicalValence()));
        }
        int[] vals = valencesOf(atno, charge);
        int used = usedValence(vals, radicalValence());
        int v = fittingValence(vals, used);
        // If no valence fits (over-bonded, or an empty list), the count is 0, never negative.
        return v < 0 ? 0 : v - used;
    }

    /** The smallest of the valences that is at least used, or -1. */
    static int fittingValence(int[] vals, int used) {
        int best = -1;
        for (int i = 0; i < vals.length; i++) {
            // Order of vals does not matter. With vals {2,4,6}, used 3 gives 4 and used 7 gives
            // -1.
            if (vals[i] >= used && (best < 0 || vals[i] < best)) {
                best = vals[i];
            }
        }
        return best;
    }

    /** Sets the implicit hydrogen count; a negative value switches back to automatic. */
    public void setImplicitHcount(int h) {
        // Every negative value becomes -1, so the implicitH >= 0 tests mean "count set".
        implicitH = h < 0 ? -1 : h;
        changed();
    }

    /** Tells the parent graph that the atom changed. */
    private void changed() {
        if (parent != null) {
            parent.incGrinvCC();
        }
    }

    /** Number of explicit hydrogen atoms bound to this atom. */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < bondCount; i++) {
            MolAtom l = getLigand(i);
            // Deuterium and tritium count too, since only the atomic number is tested.
            if (l != null && l.getAtno() == 1) {
                n++;
            }
        }
        return n;
    }

    /** Valence of the atom: bond order sum plus implicit hydrogens. */
    public int getValence() {
        int[] vals = valenceProp >= 0 ? new int[] {valenceProp} : valencesOf(atno, charge);
        return usedValence(vals, getImplicitHcount());
    }

    /** User defined valence or -1. */
    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int v) {
        valenceProp = v;
    }

    /**
     * Checks the valence of the atom: it is wrong if the bonds (with radical
     * and explicit implicit-H count) exceed every allowed valence of the element.
     */
    public void valenceCheck() {
        valenceError = false;
        if (atno >= LIST || atno <= 0) {
            return;
        }
        // Automatic H counts are derived to fit, so only a set count can push the atom over. A set
        // count of 0 adds nothing.
        int extra = radicalValence() + (implicitH > 0 ? implicitH : 0);
        int[] vals = valenceProp >= 0 ? new int[] {valenceProp} : valencesOf(atno, charge);
        // Elements with no valence list, such as transition metals, never get a valence error.
        if (vals.length == 0) {
            return;
        }
        valenceError = fittingValence(vals, usedValence(vals, extra)) < 0;
    }

    public boolean hasValenceError() {
        return valenceError;
    }

    /**
     * Whether this (hydrogen) atom can be made implicit: a plain hydrogen with
     * one single bond to a non-hydrogen atom, no charge, isotope, radical or
     * atom map, and (unless flags bit 1 allows it) no wedge.
     */
    public boolean isImplicitizableH(int flags) {
        if (atno != 1 || charge != 0 || massno != 0 || radical != 0 || bondCount != 1) {
            return false;
        }
        // Flag value 4 also lets mapped hydrogens go.
        if (atomMap != 0 && (flags & 4) == 0) {
            return false;
        }
        MolBond b = bonds[0];
        if (b.getType() != MolBond.SINGLE) {
            return false;
        }
        MolAtom other = b.getOtherAtom(this);
        // H-H bonds and hydrogens on special atoms stay explicit.
        if (other == null || other.getAtno() == 1 || other.getAtno() >= LIST) {
            return false;
        }
        if ((b.getFlags() & MolBond.STEREO1_MASK) != 0 && (flags & 2) == 0) {
            return false;
        }
        return true;
    }

    // ------------ properties ------------

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
        changed();
    }

    /** Element symbol, the alias of a pseudo atom or the special atom symbol. */
    public String getSymbol() {
        if (atno == PSEUDO && aliasstr != null) {
            return aliasstr;
        }
        if (atno == RGROUP) {
            // An R-group atom without a number shows as "R".
            return "R" + (rgroup > 0 ? Integer.toString(rgroup) : "");
        }
        // D and T appear only when the isotope symbol is preferred.
        return symbolOf(atno, specIsotopeSymbolPreferred ? massno : 0);
    }

    /**
     * The written symbol of the atom.
     * With flag bit 1 (SMILES) or 16 (SMARTS) and {@code bits >= 0} it is the whole
     * bracket atom: {@code [} mass, symbol (lower case if aromatic), {@code @}/{@code @@}
     * for {@code bits & 3} = 1/2, H count, charge, {@code :map} {@code ]}; SMARTS also
     * writes the query string, atom lists and the SMARTS query properties. Flag 64
     * (extended SMILES) writes labelled atoms (pseudo, alias, R-group) as {@code *},
     * their labels going to the extension. Otherwise it is the display label: the alias
     * or symbol, with the mass number if flag bit 1 is set and the hydrogens if
     * {@code bits} is not 0 (e.g. -1).
     * @param flags 1 SMILES, 16 SMARTS (with 1), 64 extended SMILES
     * @param bits parity (bits 0-1) and other atom flag bits for SMILES; for a label,
     *        nonzero to append the implicit hydrogens
     */
    public String getAtomSymbol(int flags, int bits, int[] neighborsHCounts, CTransform3D ct) {
        StringBuilder sb = new StringBuilder();
        boolean smarts = (flags & 16) != 0;
        // Neither the SMILES bit nor the SMARTS bit is set, or bits is negative, so a display
        // label is written. The SMARTS bit alone still gives the bracket form.
        if ((flags & 17) == 0 || bits < 0) {
            if ((flags & 1) != 0 && massno > 0) {
                sb.append(massno);
            }
            sb.append(aliasstr != null ? aliasstr : getSymbol());
            if (bits != 0) {
                appendH(sb, getImplicitHcount());
            }
            return sb.toString();
        }
        sb.append('[');
        if (smarts && querystr != null) {
            sb.append(querystr);
            // The query string is written as is; mass, H, charge and query properties are skipped
            // and only the map is added. "C,N" with map 3 becomes "[C,N:3]".
            return (atomMap > 0 ? sb.append(':').append(atomMap) : sb).append(']').toString();
        } else {
            if (massno > 0) {
                sb.append(massno);
            }
            // queryAromaticity 1 forces aromatic and 0 follows the bonds; any other value writes
            // the aliphatic form.
            boolean arom = queryAromaticity == 1 || (queryAromaticity == 0 && hasAromaticBond());
            if (atno == LIST || atno == NOTLIST) {
                for (int i = 0; list != null && i < list.length; i++) {
                    // LIST joins with ","; NOTLIST negates each element and joins with ";". Carbon
                    // and nitrogen give "[C,N]" and "[!C;!N]".
                    sb.append(i == 0 ? "" : (atno == LIST ? "," : ";")).append(atno == LIST ? "" : "!");
                    sb.append(smilesSymbol(list[i], arom, smarts));
                }
            } else if (atno == HETERO) {
                sb.append(smarts ? "!#6;!#1" : "*");
            } else if (atno <= 0 || atno >= LIST) {
                sb.append(smarts && queryAromaticity == 1 ? "a" : smarts && queryAromaticity == 2 ? "A" : "*");
            } else if (smarts && queryAromaticity == 3) {
                sb.append('#').append(atno);
            } else {
                sb.append(smilesSymbol(atno, arom, smarts));
            }
        }
        // Parity values 0 and 3 write no chirality mark.
        if ((bits & 3) == 1 || (bits & 3) == 2) {
            sb.append((bits & 3) == 1 ? "@" : "@@");
        }
        // Special atoms never write hydrogens.
        int h = atno >= LIST ? 0 : getImplicitHcount();
        // A SMARTS H property is always written with its number, "H0" or "H1", whereas appendH
        // omits 0 and writes 1 as a bare "H".
        if (smarts && getQPropAsInt("H") >= 0) {
            h = getQPropAsInt("H");
            sb.append('H').append(h);
        } else {
            appendH(sb, h);
        }
        if (charge != 0) {
            // Charge +2 is written "+2", charge -1 just "-".
            sb.append(charge > 0 ? '+' : '-');
            if (Math.abs(charge) > 1) {
                sb.append(Math.abs(charge));
            }
        }
        if (smarts) {
            // Written in this fixed order, each as ";" key value, e.g. ";D3". The remaining SMARTS
            // keys such as "a" or "rb" are not written here.
            for (String k : new String[] {"h", "D", "X", "R", "r", "v", "x"}) {
                int v = getQPropAsInt(k);
                if (v >= 0) {
                    sb.append(';').append(k).append(v);
                }
            }
        }
        if (atomMap > 0) {
            sb.append(':').append(atomMap);
        }
        return sb.append(']').toString();
    }

    /** Appends "H" and the count if more than one; nothing for no hydrogens. */
    private static void appendH(StringBuilder sb, int h) {
        // A count of 0 or less writes nothing; 1 writes "H", 3 writes "H3".
        if (h > 0) {
            sb.append('H');
            if (h > 1) {
                sb.append(h);
            }
        }
    }

    /**
     * SMILES symbol of an element: lower case if aromatic (SMARTS: {@code #n&a} for an
     * aromatic element outside the aromatic SMILES subset but boron).
     */
    private static String smilesSymbol(int z, boolean arom, boolean smarts) {
        String s = symbolOf(z);
        if (!arom) {
            return s;
        }
        // Boron keeps the lower-case form "b"; in SMARTS, aromatic silicon (14) is written
        // "#14&a", and in SMILES "si".
        if (smarts && !isAromaticSMILESSubset(z) && z != 5) {
            return "#" + z + "&a";
        }
        return s.toLowerCase();
    }

    /**
     * Preferred direction of the atom label: 1 (left) if the bonds point to the
     * right on the screen, else 0 (right).
     */
    public int getPreferredLabelDir(CTransform3D ct, int def) {
        if (bondCount == 0) {
            return def;
        }
        DPoint3 p = getLocation();
        if (ct != null) {
            // Only the copy from getLocation is transformed; the atom's coordinates stay
            // unchanged.
            ct.transform(p);
        }
        double sx = 0;
        for (int i = 0; i < bondCount; i++) {
            MolAtom l = getLigand(i);
            if (l == null) {
                continue;
            }
            DPoint3 q = l.getLocation();
            if (ct != null) {
                ct.transform(q);
            }
            sx += q.x - p.x;
        }
        // Sums within 1e-6 of zero (symmetric or vertical bonds) leave the choice to def.
        return sx > 1e-6 ? 1 : (sx < -1e-6 ? 0 : def);
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int c) {
        charge = c;
        changed();
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(int m) {
        massno = m;
        changed();
    }

    /** Mass of the atom: the mass number if given, else the average mass of the element. */
    public double getMass() {
        return PeriodicSystem.getMass(atno, massno);
    }

    public int getRadical() {
        return radical;
    }

    public void setRadical(int r) {
        radical = r;
        changed();
    }

    /** Flag bits 18-27 that show the atom map (see {@link #getFlags()}). */
    public static final int MAP_MASK = 0xffc0000;

    /**
     * The atom flags: parity in bits 0-2, other marks, and in bits 18-27
     * ({@link #MAP_MASK}) the atom map (1023 for a greater one); the map bits are
     * set through {@link #setAtomMap(int)} only.
     */
    public int getFlags() {
        // The map occupies 10 bits starting at bit 18 and is capped at 1023. Map 5 adds 5 << 18 =
        // 0x140000.
        return flags | (atomMap > 0 ? Math.min(atomMap, 1023) << 18 : 0);
    }

    public void setFlags(int f) {
        // Map bits in the argument are dropped; the map changes only through setAtomMap.
        flags = f & ~MAP_MASK;
        changed();
    }

    /** Sets the flag bits selected by mask. */
    public void setFlags(int f, int mask) {
        // Bits outside mask are kept, and map bits are ignored even when the mask covers them.
        flags = (flags & ~mask) | (f & mask & ~MAP_MASK);
        changed();
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String s) {
        aliasstr = s;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String s) {
        extraLabel = s;
    }

    public void clearExtraLabel() {
        extraLabel = null;
    }

    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String s) {
        querystr = s;
    }

    /** Label of a query atom: the query string, the atom list or the special symbol. */
    public String getQueryLabel() {
        if (querystr != null) {
            return querystr;
        }
        if ((atno == LIST || atno == NOTLIST) && list != null) {
            StringBuilder sb = new StringBuilder(atno == NOTLIST ? "!" : "");
            sb.append('[');
            for (int i = 0; i < list.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(symbolOf(list[i]));
            }
            return sb.append(']').toString();
        }
        if (atno >= LIST) {
            return symbolOf(atno);
        }
        return null;
    }

    public int getQueryAromaticity() {
        return queryAromaticity;
    }

    public void setQueryAromaticity(int a) {
        queryAromaticity = a;
    }

    public boolean isQuery() {
        // Atom numbers 128 to 134 count as query atoms, which includes LP but not SGROUP, PSEUDO
        // or MULTICENTER.
        return (atno >= LIST && atno <= RGROUP) || querystr != null || hasSMARTSPropsExcluding(null);
    }

    public boolean isPseudo() {
        return atno == PSEUDO;
    }

    /** Whether an atom map can be given to the atom. */
    public boolean isMappable() {
        // Atom numbers 0 and below cannot be mapped either.
        return atno > 0 && atno != LP && atno != SGROUP && atno != MULTICENTER;
    }

    public int[] getList() {
        return list;
    }

    public void setList(int[] l) {
        list = l;
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int m) {
        atomMap = m;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int r) {
        rgroup = r;
    }

    /** Attachment point value (1 first, 2 second, 3 both). */
    public int getAttach() {
        return attach;
    }

    public void setAttach(int a) {
        attach = a;
    }

    /**
     * Sets the attachment point and, for a superatom S-group, registers this
     * atom as an attachment atom of the group.
     */
    public void setAttach(int a, Sgroup sg) {
        attach = a;
    }

    public int getStereoGroupType() {
        return stereoGroupType;
    }

    public void setStereoGroupType(int t) {
        stereoGroupType = t;
    }

    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public void setStereoGroupNumber(int n) {
        stereoGroupNumber = n;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    public int getHybridizationState() {
        return hybridizationState;
    }

    public void setHybridizationState(int h) {
        hybridizationState = h;
    }

    public int getReactionStereo() {
        return reactionStereo;
    }

    public void setReactionStereo(int r) {
        reactionStereo = r;
    }

    public int getElectronProp() {
        return electronProp;
    }

    public void setElectronProp(int e) {
        electronProp = e;
    }

    public int getResidueType() {
        return residueType;
    }

    public int getResidueSeq() {
        return residueSeq;
    }

    public boolean isSpecIsotopeSymbolPreferred() {
        return specIsotopeSymbolPreferred;
    }

    public void setSpecIsotopeSymbolPreferred(boolean b) {
        specIsotopeSymbolPreferred = b;
    }

    // ------------ link nodes ------------

    public int getMinRepetitions() {
        return minRepetitions;
    }

    public void setMinRepetitions(int n) {
        minRepetitions = n;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int n) {
        maxRepetitions = n;
    }

    /** A link node is an atom repeated between its two outer atoms. */
    public boolean isLinkNode() {
        return maxRepetitions > 0;
    }

    /**
     * Position (in the bond list) of the i-th outer atom of the link node,
     * or -1.
     */
    public int getLinkNodeOuterAtom(int i) {
        if (linkNodeOuters == null) {
            return -1;
        }
        // i must be 0 or 1.
        return linkNodeOuters[i];
    }

    public void setLinkNodeOuterAtom(int i, int pos) {
        if (linkNodeOuters == null) {
            // Both positions start at -1, so an unset one reads as none.
            linkNodeOuters = new int[] {-1, -1};
        }
        linkNodeOuters[i] = pos;
    }

    /** Uses the first two ligands as the outer atoms of the link node. */
    public void setLinkNodeDefaultOuters() {
        // With fewer than two bonds, the missing positions stay -1.
        linkNodeOuters = new int[] {bondCount > 0 ? 0 : -1, bondCount > 1 ? 1 : -1};
    }

    // ------------ query properties ------------

    public Object getQProp(String key) {
        return qprops == null ? null : qprops.get(key);
    }

    /** Integer value of a query property, -1 if not set. */
    public int getQPropAsInt(String key) {
        Object o = getQProp(key);
        // Non-Integer values read as -1, the same as unset, and so do stored negative integers.
        return (o instanceof Integer) ? ((Integer) o).intValue() : -1;
    }

    /** Sets a query property; null value removes it. */
    public void setQProp(String key, Object value) {
        if (value == null) {
            if (qprops != null) {
                qprops.remove(key);
            }
            return;
        }
        if (qprops == null) {
            qprops = new LinkedHashMap<String, Object>();
        }
        qprops.put(key, value);
    }

    public void setQProp(String key, int value) {
        setQProp(key, Integer.valueOf(value));
    }

    public Set<String> getQPropNames() {
        // When qprops is null the empty set is a fresh one, so adding to it stores nothing.
        // Otherwise it is the live key view, and removals from it delete properties.
        return qprops == null ? new java.util.HashSet<String>() : qprops.keySet();
    }

    public Set<String> getQPropNameSet() {
        return getQPropNames();
    }

    public boolean hasQProps() {
        return qprops != null && !qprops.isEmpty();
    }

    public boolean isQProp() {
        return hasQProps();
    }

    public void clearQProps() {
        qprops = null;
    }

    /**
     * Keys of the SMARTS query properties (aromatic, aliphatic, H count,
     * implicit H count, degree, connectivity, ring count, smallest ring size,
     * ring bond count, substitution count, unsaturation, valence, ring
     * connectivity). Other keys are marks of the programs.
     */
    private static final Set<String> SMARTS_PROPS = new java.util.HashSet<String>(java.util.Arrays.asList(
        "a", "A", "H", "h", "D", "X", "R", "r", "rb", "s", "u", "v", "x"));

    /**
     * Whether the atom has a SMARTS query property other than the excluded
     * ones (comma separated keys, or null).
     */
    public boolean hasSMARTSPropsExcluding(String excluded) {
        if (qprops == null) {
            return false;
        }
        Set<String> ex = new java.util.HashSet<String>();
        if (excluded != null) {
            // Keys are not trimmed, so "H, D" excludes "H" and " D" but not "D".
            ex.addAll(java.util.Arrays.asList(excluded.split(",")));
        }
        for (String k : qprops.keySet()) {
            // Keys outside SMARTS_PROPS never count.
            if (SMARTS_PROPS.contains(k) && !ex.contains(k)) {
                return true;
            }
        }
        return false;
    }

    /** Resets charge, isotope, radical, labels, query, map and stereo information. */
    public void clear() {
        // Atom number, coordinates, bonds, selection, hybridization and link node data are kept.
        charge = 0;
        massno = 0;
        radical = 0;
        flags = 0;
        aliasstr = null;
        extraLabel = null;
        querystr = null;
        atomMap = 0;
        rgroup = 0;
        attach = 0;
        list = null;
        implicitH = -1;
        valenceProp = -1;
        queryAromaticity = 0;
        stereoGroupType = 0;
        stereoGroupNumber = 0;
        qprops = null;
    }

    // ------------ coordinates ------------

    public double getX() {
        return xCoordinate;
    }

    public double getY() {
        return yCoordinate;
    }

    public double getZ() {
        return zCoordinate;
    }

    public void setX(double x) {
        xCoordinate = x;
        moved();
    }

    public void setY(double y) {
        yCoordinate = y;
        moved();
    }

    public void setZ(double z) {
        zCoordinate = z;
        moved();
    }

    public void setXY(double x, double y) {
        xCoordinate = x;
        yCoordinate = y;
        moved();
    }

    public void setXYZ(double x, double y, double z) {
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = z;
        moved();
    }

    /** A new point holding the location of the atom. */
    public DPoint3 getLocation() {
        return new DPoint3(xCoordinate, yCoordinate, zCoordinate);
    }

    /** Copies the location of the atom into p. */
    public void getLocation(DPoint3 p) {
        p.x = xCoordinate;
        p.y = yCoordinate;
        p.z = zCoordinate;
    }

    public void setLocation(DPoint3 p) {
        xCoordinate = p.x;
        yCoordinate = p.y;
        zCoordinate = p.z;
        moved();
    }

    /** Tells the parent graph that the coordinates changed (stereo depends on them). */
    private void moved() {
        if (parent != null) {
            parent.incGrinvCCOnly();
        }
    }

    /**
     * Transforms the location of the atom.
     * @param use3D if false, the z coordinate is left unchanged
     */
    public void transform(CTransform3D t, boolean use3D) {
        DPoint3 p = getLocation();
        // The copy is transformed, and its z is discarded when use3D is false.
        t.transform(p);
        xCoordinate = p.x;
        yCoordinate = p.y;
        if (use3D) {
            zCoordinate = p.z;
        }
        moved();
    }

    /** Sets the screen rectangle of the atom label; all zero clears it. */
    public void setCorners(int x0, int y0, int x1, int y1) {
        // All zero means no rectangle. Values are kept as doubles so moveCorners can shift by
        // fractions.
        corners = (x0 == 0 && y0 == 0 && x1 == 0 && y1 == 0) ? null : new double[] {x0, y0, x1, y1};
    }

    /** Moves the screen rectangle of the atom label. */
    public void moveCorners(double dx, double dy) {
        if (corners != null) {
            corners[0] += dx;
            corners[1] += dy;
            corners[2] += dx;
            corners[3] += dy;
        }
    }

    // ------------ copying ------------

    /** Copies every property of the other atom (not its coordinates, bonds and parent). */
    public void set(MolAtom a) {
        atno = a.atno;
        charge = a.charge;
        massno = a.massno;
        radical = a.radical;
        flags = a.flags;
        aliasstr = a.aliasstr;
        extraLabel = a.extraLabel;
        querystr = a.querystr;
        atomMap = a.atomMap;
        rgroup = a.rgroup;
        attach = a.attach;
        // Arrays and the map are copied so the two atoms never share them.
        list = a.list == null ? null : a.list.clone();
        implicitH = a.implicitH;
        valenceProp = a.valenceProp;
        // The valence error flag is copied, not recomputed.
        valenceError = a.valenceError;
        queryAromaticity = a.queryAromaticity;
        stereoGroupType = a.stereoGroupType;
        stereoGroupNumber = a.stereoGroupNumber;
        setSeq = a.setSeq;
        selected = a.selected;
        hybridizationState = a.hybridizationState;
        reactionStereo = a.reactionStereo;
        electronProp = a.electronProp;
        residueType = a.residueType;
        residueSeq = a.residueSeq;
        minRepetitions = a.minRepetitions;
        maxRepetitions = a.maxRepetitions;
        linkNodeOuters = a.linkNodeOuters == null ? null : a.linkNodeOuters.clone();
        specIsotopeSymbolPreferred = a.specIsotopeSymbolPreferred;
        qprops = a.qprops == null ? null : new LinkedHashMap<String, Object>(a.qprops);
    }

    /** A copy of the atom without bonds and parent. */
    public Object clone() {
        MolAtom a = new MolAtom(atno);
        a.xCoordinate = xCoordinate;
        a.yCoordinate = yCoordinate;
        a.zCoordinate = zCoordinate;
        // set leaves coordinates alone, so the copied coordinates survive; the label rectangle is
        // not copied.
        a.set(this);
        return a;
    }

    /** Smallest ring size containing the atom, Integer.MAX_VALUE if it is in no ring. */
    public int sringsize() {
        int idx = parent == null ? -1 : parent.indexOf(this);
        int size = idx < 0 ? 0 : parent.getSmallestRingSizeForIdx()[idx];
        // No parent, not in the graph, and no ring all give Integer.MAX_VALUE, so a test such as
        // size <= 6 fails for these atoms.
        return size == 0 ? Integer.MAX_VALUE : size;
    }

    public String toString() {
        return getSymbol();
    }
}
